/*
 * Drives the floating answer window end to end under Robolectric. Each test logs a user in over
 * the API, draws question lines into a bitmap that ScreenCapture serves as the screen, starts
 * FloatWindowService for a SavedApp, and then clicks or touches the view the service holds. The
 * static helpers are shared with other test classes: logIn and logOut reset the database, which
 * outlives each test's application, and then watch User.liveUser and Count.liveCounts. Every wait
 * goes through await, which runs main looper tasks one at a time and sleeps 10 ms when the looper
 * is idle, so background replies can post back. A condition still false after 30 seconds returns
 * quietly, and the assertion that follows reports the failure.
 */
package top.answer.assistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import top.answer.assistant.R;
import top.answer.assistant.app.SavedApp;
import top.answer.assistant.config.Prefs;
import top.answer.assistant.model.StateHolder;
import top.answer.assistant.model.TokenInfo;
import top.answer.assistant.response.AssetResponse;
import top.answer.assistant.response.LoginResponse;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.Count;
import top.answer.assistant.user.PendingItem;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;
import top.answer.assistant.util.TokenStore;
import top.answer.assistant.widget.FloatWindowView;

/**
 * The answer window from the service's start: the screen's picture is read, searched and answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp-mdpi", shadows = {ScreenCapture.Manager.class, ScreenCapture.Projection.class})
public class FloatWindowServiceTest {
    // The shared question: show draws the first entry as the question and the rest as option
    // lines, and several tests wait for option B's text to come back as the answer.
    static final String[] QUESTION = {"世界最高峰是哪座山？", "A.泰山", "B.珠穆朗玛峰", "C.黄山"};

    /** A logged-in user with the counts the server gives, the given number of them used. */
    @Before
    public void logIn() throws Exception {
        // Every test starts logged in with no counts used; a test needing another number calls
        // logIn again, which clears the tables first.
        logIn(0);
    }

    /** No user: the database outlives each test's app, so an earlier test's rows go. */
    public static void logOut() throws Exception {
        // Room's clearAllTables refuses to run on the main thread, so the work runs on a worker
        // thread that is joined before going on.
        offMain(AnswerDatabase.INSTANCE::clearAllTables);
        // LiveData updates arrive through the main looper, so await pumps it until the observed
        // user is gone.
        await(() -> User.liveUser.getValue() == null);
    }

    // Logs a fresh user in over the API, stores it as the only user, and optionally spends used
    // counts on the server. It then copies the server's counts into the local table and waits
    // until their bits sum to 10 - used, so for used = 9 the wait ends with one bit left. A failed
    // call with no body throws a NullPointerException at bytes().
    public static User logIn(int used) throws Exception {
        ApiService api = ServiceFactory.create(ApiService.class);
        LoginResponse login = LoginResponse.getRootAsLoginResponse(ByteBuffer.wrap(
                api.login("window-" + System.nanoTime()).execute().body().bytes()));
        User user = new User();
        user.id = login.id();
        user.name = login.name();
        user.token = login.token();
        // the database outlives each test's app, so an earlier test's user goes first
        offMain(() -> {
            AnswerDatabase.INSTANCE.clearAllTables();
            // Clearing and inserting run on one thread, in that order, so the new user is inserted
            // only after the earlier rows are gone.
            AnswerDatabase.INSTANCE.userDao().insert(user);
        });
        // The wait checks the id and not just non-null, because a user from before the clear could
        // still be the observed value.
        await(() -> User.liveUser.getValue() != null && User.liveUser.getValue().id == user.id);
        AssetResponse asset = asset();
        if (used > 0) {
            // subCount gets the first count's stop value and the number to spend; the asset is
            // fetched again so the local rows copy the counts as they are after spending.
            api.subCount(asset.counts(0).stop(), used).execute();
            asset = asset();
        }
        List<Count> counts = new ArrayList<>();
        for (int i = 0; i < asset.countsLength(); i++) {
            Count count = new Count();
            // start holds the user id, which ties each count row to the user just inserted.
            count.start = user.id;
            count.bitmap = asset.counts(i).bitmap();
            count.stop = asset.counts(i).stop();
            count.offset = asset.counts(i).offset();
            counts.add(count);
        }
        offMain(() -> {
            // Replaces whatever count rows exist with the server's, so sumBits reflects only this
            // login.
            AnswerDatabase.INSTANCE.countDao().clear();
            AnswerDatabase.INSTANCE.countDao().insertAll(counts);
        });
        // The server is expected to grant ten counts in all; with used = 0 the wait is for 10 set
        // bits.
        await(() -> Count.sumBits(Count.liveCounts.getValue()) == 10 - used);
        return user;
    }

    // Parses the raw body as a FlatBuffers root. Each call asks the server again, so the result
    // includes counts spent since the last call.
    public static AssetResponse asset() throws Exception {
        ApiService api = ServiceFactory.create(ApiService.class);
        return AssetResponse.getRootAsAssetResponse(ByteBuffer.wrap(api.getAsset().execute().body().bytes()));
    }

    @Test
    public void eachSearchMethodShowsResultsAndARecommendationFromThePicture() throws Exception {
        // A window is started from scratch for each of the three methods, and each must recommend
        // the right option's text.
        for (String method : new String[]{"SIMPLE", "SOGOU", "ADVANCED"}) {
            Prefs.PREF.setSearchMethod(method);
            FloatWindowView view = startWindow(app("com.quiz.app", 0), QUESTION);
            search(view);
            // The advanced method shows its recommendation in a separate text view on the main
            // view; the other two use answerOptionText.
            TextView recommended = method.equals("ADVANCED")
                    ? view.mainView.findViewById(R.id.left_recommend_tv) : view.answerOptionText;
            await(() -> recommended.getText().toString().contains("珠穆朗玛峰"));
            // The message carries the method name and the shown text, so a timeout names the
            // method that failed.
            assertTrue(method + ": " + recommended.getText(), recommended.getText().toString().contains("珠穆朗玛峰"));
            if (method.equals("ADVANCED")) {
                // every row, the last too, is as wide as the list
                int last = view.resultRecycler.getAdapter().getItemCount() - 1;
                // The last row has to be scrolled into view first, because
                // findViewHolderForAdapterPosition returns null for rows that are not laid out.
                view.resultRecycler.scrollToPosition(last);
                await(() -> view.resultRecycler.findViewHolderForAdapterPosition(last) != null);
                assertEquals(view.resultRecycler.getWidth(), view.resultRecycler.findViewHolderForAdapterPosition(last).itemView.getWidth());
            }
        }
        // An app saved with language 1 searches an English question, and the answer view must hold
        // exactly the option text without its letter prefix.
        FloatWindowView view = startWindow(app("com.quiz.english", 1),
                "Which is the largest planet in the Solar System?", "A.Mars", "B.Jupiter", "C.Venus");
        search(view);
        await(() -> view.answerOptionText.getText().toString().contains("Jupiter"));
        assertEquals("Jupiter", view.answerOptionText.getText().toString());
    }

    @Test
    public void bingSettlesAPageTieByTheCountsThatArriveAfterThePage() throws Exception {
        // one request at a time: the page's reply comes before the counts'
        okhttp3.Dispatcher dispatcher = top.answer.assistant.util.HttpClientHolder.getClient().dispatcher();
        // The dispatcher belongs to the shared client, so this limit holds for every call until
        // the finally block restores it.
        dispatcher.setMaxRequests(1);
        try {
            FloatWindowView view = startWindow(app("com.quiz.english", 1),
                    "What is the capital city of Japan?", "A.Beijing", "B.Paris", "C.Tokyo");
            search(view);
            // Waits for any answer at all, so if the wrong option is chosen the assertion below
            // shows which one.
            await(() -> view.answerOptionText.getText().length() > 0);
            assertEquals("Tokyo", view.answerOptionText.getText().toString());
        } finally {
            // 64 is OkHttp's default maxRequests; restoring it keeps later tests in the same
            // process from being serialised.
            dispatcher.setMaxRequests(64);
        }
    }

    @Test
    public void eachSearchStartsWithoutTheLastOnesBubbleLinesAndResults() throws Exception {
        Prefs.PREF.setSearchMethod("ADVANCED");
        FloatWindowView view = startWindow(app("com.quiz.app", 0), "人体最大的器官是什么？", "A.皮肤", "B.心脏");
        // Switches to the small bubble view, where the results appear as bubble text.
        view.mainView.findViewById(R.id.change_size_iv).performClick();
        TextView bubble = view.findViewById(R.id.left_bubble_tv);
        search(view);
        await(() -> bubble.getText().toString().contains("皮肤"));
        // Draws a new question into the capture; the same window is used for the second search.
        show("世界上面积最大的国家是哪个？", "A.俄罗斯", "B.加拿大", "C.中国");
        // Without this wait, the second click would fall inside the search button's one-second
        // cooldown.
        coolDown();
        search(view);
        await(() -> bubble.getText().toString().contains("中国"));
        // The bubble must not still show the first answer, so bubble lines are reset on each
        // search.
        assertFalse(bubble.getText().toString(), bubble.getText().toString().contains("皮肤"));

        Prefs.PREF.setSearchMethod("SIMPLE");
        coolDown();
        search(view);
        // leftItems is read by reflection; after the switch to the simple method, the adapter's
        // count must match that list, so no rows left over from the advanced search are still
        // counted.
        List<?> rows = ReflectionHelpers.getField(view.resultRecycler.getAdapter(), "leftItems");
        assertEquals(rows.size(), view.resultRecycler.getAdapter().getItemCount());
    }

    @Test
    public void aPictureWithoutTextOrARefusedTokenShowsTheFailure() throws Exception {
        // No lines are drawn, so the capture is a plain white bitmap with no text to recognise.
        FloatWindowView view = startWindow(app("com.quiz.app", 0));
        view.mainView.findViewById(R.id.screen_shot_big_iv).performClick();
        await(() -> view.waitHintText.getText().toString().equals(view.getContext().getString(R.string.recognise_error_flow)));
        assertEquals(view.getContext().getString(R.string.recognise_error_flow), view.waitHintText.getText().toString());

        TokenInfo expired = new TokenInfo();
        // A token value the recognition call is expected to refuse; it is saved as the user's
        // token so the next search uses it.
        expired.accessToken = "24.expired";
        TokenStore.saveUserOcrToken(expired);
        try {
            FloatWindowView refused = startWindow(app("com.quiz.app", 0), QUESTION);
            refused.mainView.findViewById(R.id.screen_shot_big_iv).performClick();
            TextView welcome = refused.mainView.findViewById(R.id.welcome_tv);
            await(() -> welcome.getText().toString().equals(refused.getContext().getString(R.string.ocr_failed)));
            assertEquals(refused.getContext().getString(R.string.ocr_failed), welcome.getText().toString());
        } finally {
            // Cleared in finally, so the saved token does not carry into later tests even when an
            // assertion fails.
            TokenStore.saveUserOcrToken(null);
        }
    }

    @Test
    public void theLastCountUsedIsUploadedAndItsPendingRowGone() throws Exception {
        // Nine of the ten counts are used, so this search spends the last one.
        logIn(9);
        search(startWindow(app("com.quiz.app", 0), QUESTION));
        // Waits for the local counts to reach zero and for the pending list to be loaded and
        // empty; null means that LiveData has not been loaded yet.
        await(() -> Count.sumBits(Count.liveCounts.getValue()) == 0 && PendingItem.allItems.getValue() != null
                && PendingItem.allItems.getValue().isEmpty());
        assertEquals(0, Count.sumBits(Count.liveCounts.getValue()));
        assertTrue(PendingItem.allItems.getValue().isEmpty());
        // Shifting the complement right by 54 keeps the top ten bits, and the result is zero only
        // when those ten bits are all set in the server's bitmap after the upload.
        assertEquals(0L, ~asset().counts(0).bitmap() >>> 54);
    }

    @Test
    public void switchingModeDropsTheRunningSearchAndTheNextUsesTheNewMode() throws Exception {
        Prefs.PREF.setSearchMethod("SIMPLE");
        FloatWindowView view = startWindow(app("com.quiz.app", 0), QUESTION);
        // Clicks the button directly instead of calling search, so the mode switch happens while
        // the search is still running, once the question shows in the hint.
        view.mainView.findViewById(R.id.screen_shot_big_iv).performClick();
        await(() -> view.waitHintText.getText().toString().startsWith("问题:"));
        view.modeSwitchText.performClick();
        // The click changes the stored preference at once, before any looper task runs.
        assertEquals("SOGOU", Prefs.PREF.getSearchMethod());
        // Runs the looper for three seconds of real time, giving any reply from the dropped search
        // the chance to show results; the list must stay hidden anyway.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        while (System.nanoTime() < end) step();
        assertEquals(View.GONE, view.resultRecycler.getVisibility());

        // Advances the main looper's clock by a second and runs whatever falls due before the next
        // search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        search(view);
        await(() -> view.answerOptionText.getText().toString().contains("珠穆朗玛峰"));
        assertTrue(view.answerOptionText.getText().toString().contains("珠穆朗玛峰"));
    }

    @Test
    public void doubleTapOnTheSmallBubbleSearchesAndShowsTheAnswerInTheBubble() throws Exception {
        Prefs.PREF.setSearchMethod("SIMPLE");
        FloatWindowView view = startWindow(app("com.quiz.app", 0), QUESTION);
        // Shrinks the window to the small bubble before tapping.
        view.mainView.findViewById(R.id.change_size_iv).performClick();
        assertTrue(view.isSmallViewShown());
        // Two down/up pairs at the same point with event time 0 make the double tap that the
        // view's touch handling answers.
        for (int i = 0; i < 2; i++) {
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        TextView bubble = view.findViewById(R.id.left_bubble_tv);
        await(() -> bubble.getText().toString().contains("珠穆朗玛峰"));
        assertTrue(bubble.getText().toString(), bubble.getText().toString().contains("珠穆朗玛峰"));
        // The search must leave the window in its small form.
        assertTrue(view.isSmallViewShown());
    }

    @Test
    public void theWindowIsDraggedAndResizedAndTheNextOneForTheAppStartsThere() throws Exception {
        FloatWindowView view = startWindow(app("com.quiz.app", 0));
        // A drag from y 900 to 700 moves the window up by 200, so from a start of y it must end at
        // y - 200.
        int y = view.windowParams.y;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 900, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 700, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 100, 700, 0));
        assertEquals(y - 200, view.windowParams.y);
        // A second window for the same package starts at the saved position and height.
        FloatWindowView next = startWindow(app("com.quiz.app", 0));
        assertEquals(y - 200, next.windowParams.y);
        assertEquals(view.windowParams.height, next.windowParams.height);
        // Another package keeps the original y, which shows the position is stored per package.
        FloatWindowView other = startWindow(app("com.quiz.other", 0));
        assertEquals(y, other.windowParams.y);

        // the height handle dragged far up stops below the status bar, at nine tenths of the screen
        View handle = other.mainView.findViewById(R.id.height_change_iv);
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 700, 0));
        // Moves in 50-pixel steps from 650 down to -1950, far above the top of the screen.
        for (int at = 650; at > -2000; at -= 50) {
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, at, 0));
        }
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 100, -2000, 0));
        // The configured screen is 1280 dp tall at mdpi, so nine tenths gives a 1152-pixel cap.
        assertTrue(other.windowParams.y > 0 && other.windowParams.height <= 1280 * 0.9);
    }

    // Builds an app labelled with its own package name; unlike HomeTabTest.saved, it is not added
    // to SavedApp.savedApps.
    static SavedApp app(String packageName, int language) {
        SavedApp app = new SavedApp();
        app.packageName = packageName;
        app.customLabel = packageName;
        app.language = language;
        return app;
    }

    /** Starts the service for the app, as HomeFragment does, with the picture on the screen. */
    static FloatWindowView startWindow(SavedApp app, String... lines) {
        show(lines);
        // An empty Intent is given as the permission result, since ScreenCapture.Manager refuses a
        // null data intent.
        FloatWindowService.setPermissionIntent(new Intent());
        // The holder carries the app in the PackageChange extra that the service is started with.
        StateHolder holder = new StateHolder(true);
        holder.payload = app;
        FloatWindowService service = Robolectric.buildService(FloatWindowService.class,
                new Intent().putExtra("PackageChange", holder)).create().startCommand(0, 1).get();
        // The window view is read from the service's private view field.
        return ReflectionHelpers.getField(service, "view");
    }

    /** Puts the lines on the screen. */
    static void show(String... lines) {
        // The bitmap matches the configured 720 by 1280 mdpi screen; ScreenCapture scales it to
        // whatever size the virtual display asks for.
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        // Lines start at x 30 with baselines 60 pixels apart from 450, so four lines sit at 450,
        // 510, 570 and 630.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 30, 450 + i * 60, paint);
        ScreenCapture.screen = screen;
    }

    /** Lets the search button's one-second cooldown, kept by the clock, pass. */
    static void coolDown() throws InterruptedException {
        // 1100 ms leaves 100 ms to spare over the cooldown, and await keeps the looper running
        // meanwhile.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1100);
        await(() -> System.nanoTime() > end);
    }

    /** Taps the window's search button and waits until the results are in. */
    static void search(FloatWindowView view) throws Exception {
        view.mainView.findViewById(R.id.screen_shot_big_iv).performClick();
        // Results count as in only when the list is visible and has at least one row.
        await(() -> view.resultRecycler.getVisibility() == View.VISIBLE
                && view.resultRecycler.getAdapter().getItemCount() > 0);
        // The message joins the hint and welcome texts, so a failure shows the window's last
        // status.
        assertTrue(view.waitHintText.getText() + " / " + ((TextView) view.mainView.findViewById(R.id.welcome_tv)).getText(), view.resultRecycler.getAdapter().getItemCount() > 0);
    }

    /** Waits out the day's last two minutes, so that a test reading today's date twice sees one day. */
    public static void clearOfMidnight() throws InterruptedException {
        // After 23:58 it sleeps to the end of the day plus one second, so what follows starts in
        // the new day.
        java.time.LocalTime now = java.time.LocalTime.now();
        if (now.isAfter(java.time.LocalTime.of(23, 58))) {
            Thread.sleep(Duration.between(now, java.time.LocalTime.MAX).toMillis() + 1000);
        }
    }

    public static void offMain(Runnable work) throws InterruptedException {
        // Runs the work on a new thread and joins it, so the caller blocks until it ends; an
        // exception in work goes to the thread's handler and is not rethrown here.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /** Runs the main looper's tasks one by one until the condition holds, for 30 seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean() && System.nanoTime() < end) step();
    }

    public static void step() throws InterruptedException {
        // An idle looper has nothing posted yet; the 10 ms sleep gives background threads time to
        // post their results instead of spinning.
        if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        else shadowOf(Looper.getMainLooper()).runOneTask();
    }
}
