/*
 * Robolectric tests that open MainActivity on its second tab and walk each job there through the
 * screens it starts: WeChat login and logout, refresh, check-in, sharing, the guide, update
 * checks, settings, entering OCR keys, buying and paying, the order list and the first-purchase
 * offer. The fields hold the current MainActivity and every other screen a test builds. close()
 * destroys all of them, resets the static flags that would outlive the test, and waits a second
 * for background work to end. A test must set offer before openMe(), and must call openMe() before
 * click() or dialogTitle() can find anything.
 */
package top.answer.assistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import answer.replacement.ReplacementServer;

import top.answer.assistant.R;
import top.answer.assistant.config.Prefs;
import top.answer.assistant.remote.AppConfig;
import top.answer.assistant.service.FloatWindowServiceTest;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.Checkin;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ServiceFactory;
import top.answer.assistant.util.TokenStore;
import top.answer.assistant.widget.FloatWindowView;

/**
 * The me tab's jobs, run from MainActivity against the server replacement and the WeChat stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class MeTabTest {
    /**
     * Null until openMe() runs, which is why close() checks it; tests that never open the tab
     * leave it null.
     */
    private ActivityController<MainActivity> controller;
    /** The other screens a test opens, closed after it. */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainActivity activity;
    /**
     * Written by openMe() as the FirstSale "first" flag; JUnit builds a new instance for each
     * test, so it starts false unless the offer test sets it.
     */
    private boolean offer;

    @After
    public void close() throws Exception {
        // Each screen goes through pause, stop and destroy in lifecycle order, so observers tied
        // to a lifecycle are released before the next test.
        if (controller != null) controller.pause().stop().destroy();
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        // Both are static, so they outlive this instance; a denied auth code left behind would
        // make the next test's login fail.
        WXAPIFactory.authErrCode = BaseResp.ErrCode.ERR_OK;
        ItemListActivity.orderInProgress = false;
        // Runs after the screens are destroyed so their pending requests and database writes end
        // before the next test starts.
        settle();
    }

    /** Lets the requests and writes still running finish before the next test's database. */
    private static void settle() throws Exception {
        // The condition only turns true once a full second has passed from here, so this acts as a
        // fixed pause.
        long end = System.nanoTime() + 1_000_000_000L;
        FloatWindowServiceTest.await(() -> System.nanoTime() > end);
    }

    /** Opens the me tab, the first-purchase offer already seen unless a test asks for it. */
    private void openMe() throws Exception {
        // commit() writes synchronously, so MainActivity reads this value when it is created on
        // the next line; mode 0 is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("top.answer.assistant.FirstSale", 0)
                .edit().putBoolean("first", offer).commit();
        // setup() takes the activity through create, start, resume and visible, so its views and
        // fragments exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.tabHost.setCurrentTab(1);
        // Running the main looper's queued tasks lets the tab switch and its fragment finish
        // before a test looks up views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs whatever the listener posted, so dialogs and started intents
        // are ready to read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Throws if no dialog has been shown, so each test waits for getLatestDialog() to be
        // non-null before calling this.
        return String.valueOf(((TextView) dialog.findViewById(R.id.alertTitle)).getText());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> opening = Robolectric.buildActivity(screen, intent).setup();
        // Recorded so close() destroys it; screens built elsewhere in a test are not added here.
        opened.add(opening);
        return opening.get();
    }

    @Test
    public void loginThroughWeChatShowsTheUserAndItsAssetAndLogoutForgetsIt() throws Exception {
        // Starts logged out so the tab shows the login button.
        FloatWindowServiceTest.logOut();
        openMe();
        // With the denied code set, the login round through WXEntryActivity ends with no user.
        WXAPIFactory.authErrCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        click(R.id.login);
        // Robolectric does not run a started activity itself, so the test builds WXEntryActivity
        // from the intent the login click started.
        open(top.answer.assistant.wxapi.WXEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Gives the denied answer time to be handled before checking that no user appeared.
        settle();
        assertNull(User.liveUser.getValue());

        WXAPIFactory.authErrCode = BaseResp.ErrCode.ERR_OK;
        click(R.id.login);
        open(top.answer.assistant.wxapi.WXEntryActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Waits for the user and the count text of 10 together, as each can arrive without the
        // other.
        FloatWindowServiceTest.await(() -> User.liveUser.getValue() != null
                && ((TextView) activity.findViewById(R.id.count)).getText().toString().equals(activity.getString(R.string.count, 10)));
        TextView name = activity.findViewById(R.id.name);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertTrue(name.getText().toString().startsWith("微信用户"));
        assertEquals(activity.getString(R.string.count, 10), ((TextView) activity.findViewById(R.id.count)).getText().toString());

        // Logging out clears the live user and brings back the login button.
        click(R.id.logout);
        FloatWindowServiceTest.await(() -> User.liveUser.getValue() == null);
        assertNull(User.liveUser.getValue());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void pullToRefreshShowsTheCountsTheServerNowHas() throws Exception {
        FloatWindowServiceTest.logIn(0);
        openMe();
        TextView count = activity.findViewById(R.id.count);
        // The count starts at 10 before the server is changed.
        FloatWindowServiceTest.await(() -> count.getText().toString().equals(activity.getString(R.string.count, 10)));
        // Takes 3 off on the server through the API, outside the UI, so only a refresh can show
        // it: 10 − 3 = 7.
        ServiceFactory.create(ApiService.class).subCount(FloatWindowServiceTest.asset().counts(0).stop(), 3).execute();
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentByTag("me")).onRefresh();
        // The refresh is run by calling onRefresh() on the fragment tagged "me", which implements
        // the listener, instead of a swipe gesture.
        FloatWindowServiceTest.await(() -> count.getText().toString().equals(activity.getString(R.string.count, 7)));
        assertEquals(activity.getString(R.string.count, 7), count.getText().toString());
    }

    @Test
    public void checkInOnceADay() throws Exception {
        FloatWindowServiceTest.clearOfMidnight();
        User user = FloatWindowServiceTest.logIn(0);
        openMe();
        // Two taps with no idle in between: the second arrives while the first check-in is still
        // pending, so the latest toast is checking_in.
        activity.findViewById(R.id.checkin).performClick();
        activity.findViewById(R.id.checkin).performClick();
        assertEquals(activity.getString(R.string.checking_in), ShadowToast.getTextOfLatestToast());
        FloatWindowServiceTest.await(() -> ShadowDialog.getLatestDialog() != null
                && dialogTitle().equals(activity.getString(R.string.checkin_success)));
        assertEquals(activity.getString(R.string.checkin_success), dialogTitle());
        // Waits until the stored check-in for this user reaches the live record and
        // User.isTimeValid() holds, so the next tap is judged against it.
        FloatWindowServiceTest.await(() -> User.isTimeValid() && Checkin.liveCheckin.getValue() != null
                && Checkin.liveCheckin.getValue().userId == user.id);
        assertTrue(User.isTimeValid());
        // the framework's clock under Robolectric starts at its own epoch; on a phone it is the app's
        long gap = System.currentTimeMillis() - org.robolectric.shadows.ShadowSystem.currentTimeMillis();
        // Moving the framework clock forward by the gap makes it agree with
        // System.currentTimeMillis(), so the app compares the check-in against the same day; only
        // a positive gap is applied.
        if (gap > 0) org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(gap));
        click(R.id.checkin);
        // A second tap on the same day gives the checkin_today toast.
        assertEquals(activity.getString(R.string.checkin_today), ShadowToast.getTextOfLatestToast());

        // with the local record a day old, the server still refuses a second check-in today
        Checkin yesterday = new Checkin();
        yesterday.userId = user.id;
        // Dated exactly 24 hours before now, so the local record reads as yesterday's.
        yesterday.checkTime = System.currentTimeMillis() - 24 * 3600 * 1000L;
        // offMain runs the insert away from the main thread, as Room by default rejects database
        // work there.
        FloatWindowServiceTest.offMain(() -> AnswerDatabase.INSTANCE.checkinDao().insert(yesterday));
        // Waits until the live check-in holds the older record, so the local same-day check no
        // longer stops the tap.
        FloatWindowServiceTest.await(() -> Checkin.liveCheckin.getValue().checkTime == yesterday.checkTime);
        // Clears the earlier success dialog so the wait below sees only the dialog this tap opens.
        ShadowDialog.reset();
        click(R.id.checkin);
        FloatWindowServiceTest.await(() -> ShadowDialog.getLatestDialog() != null);
        // The server's refusal comes back as the checkin_failed dialog, its message naming today's
        // check-in.
        assertEquals(activity.getString(R.string.checkin_failed), dialogTitle());
        assertTrue(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())
                .contains("今天已经签到过了"));
    }

    @Test
    public void shareToChatAndTimeline() throws Exception {
        FloatWindowServiceTest.logIn(0);
        openMe();
        // Runs the same flow twice, once for each scene, picking the chat or timeline button in
        // the share dialog.
        for (int scene : new int[]{SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline}) {
            click(R.id.share);
            ShadowDialog.getLatestDialog().findViewById(scene == SendMessageToWX.Req.WXSceneSession ? R.id.chat : R.id.timeline).performClick();
            // lastShare holds the request the share click sent, and is read to check scene, title,
            // description, link and thumbnail.
            SendMessageToWX.Req share = WXAPIFactory.lastShare;
            assertEquals(scene, share.scene);
            assertEquals(activity.getString(R.string.app_name), share.message.title);
            assertEquals(activity.getString(R.string.share_desc), share.message.description);
            assertEquals("https://www.app-site.example/", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
            // The thumbnail has to be non-empty bytes.
            assertTrue(share.message.thumbData.length > 0);
        }
    }

    @Test
    public void guideOpensTheConfigsLinkOrTheGivenOne() throws Exception {
        openMe();
        // Waits for the remote config so the first tap uses its guide link.
        FloatWindowServiceTest.await(() -> AppConfig.config != null);
        click(R.id.guide);
        assertEquals("https://www.app-site.example/guide", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        // With no config loaded, the guide falls back to a link on mp.weixin.qq.com.
        AppConfig.config = null;
        click(R.id.guide);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("url").startsWith("https://mp.weixin.qq.com/"));
    }

    @Test
    public void checkUpdateOpensTheStoreWhenInstalledFromIt() throws Exception {
        openMe();
        click(R.id.check_update);
        // Without an installer recorded, the update check starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Marks the app as installed by the Play Store package, which makes the update check open
        // its details page.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        click(R.id.check_update);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void aSettingChangedIsReadByTheWindow() throws Exception {
        // Starts from SIMPLE so the change to SOGOU below is visible.
        Prefs.PREF.setSearchMethod("SIMPLE");
        openMe();
        click(R.id.settings_tv);
        SettingsActivity settings = open(SettingsActivity.class, shadowOf(activity).getNextStartedActivity());
        ((RadioGroup) settings.findViewById(R.id.search_method)).check(2);
        // check(2) selects the child whose view id is 2, and the settings screen stores SOGOU for
        // it.
        assertEquals("SOGOU", Prefs.PREF.getSearchMethod());
        // A window built after the change shows the mode text for the stored method.
        FloatWindowView window = new FloatWindowView(activity);
        assertEquals("知", window.modeSwitchText.getText().toString());
    }

    @Test
    public void upgradeProLeadsToTheKeysThatTheWindowThenReadsWith() throws Exception {
        FloatWindowServiceTest.logIn(0);
        openMe();
        // For a user who has not paid, upgrade_pro leads to OcrGuideActivity, then on to
        // SetKeyActivity.
        click(R.id.upgrade_pro);
        OcrGuideActivity guide = open(OcrGuideActivity.class, shadowOf(activity).getNextStartedActivity());
        guide.findViewById(R.id.set_key).performClick();
        SetKeyActivity keys = open(SetKeyActivity.class, shadowOf(guide).getNextStartedActivity());
        // Saving with both fields empty is refused with the key_empty toast.
        keys.findViewById(R.id.save).performClick();
        assertEquals(keys.getString(R.string.key_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) keys.findViewById(R.id.ak)).setText("user-ak-1");
        ((EditText) keys.findViewById(R.id.sk)).setText("user-sk-1");
        keys.findViewById(R.id.save).performClick();
        // After saving the keys, waits for an access token to appear.
        FloatWindowServiceTest.await(() -> TokenStore.getAccessToken() != null);
        assertEquals("user-ak-1", User.getAk());
        assertNotNull(TokenStore.getAccessToken());
        // Saves null as the user OCR token so later tests do not begin with one.
        TokenStore.saveUserOcrToken(null);
    }

    /** Buys the shop's product at the position: ordered, unpaid on return, then paid by the test's call. */
    private String buy(int position) throws Exception {
        // Reset so the wait on orderInProgress below waits for this order, not an earlier one.
        ItemListActivity.orderInProgress = false;
        click(R.id.buy);
        // The shop is started for a result, so the test keeps its intent to hand the result back
        // at the end.
        Intent shopIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<ItemListActivity> shopping = Robolectric.buildActivity(ItemListActivity.class, shopIntent).setup();
        opened.add(shopping);
        ItemListActivity shop = shopping.get();
        RecyclerView grid = shop.findViewById(R.id.item_grid);
        // The shop lists four products once the server answers.
        FloatWindowServiceTest.await(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.invalidateItemDecorations();
        // Measuring and laying out at a fixed 1080 by 1920 gives the cells real widths to compare.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // a middle cell laid out again alone, after the row's last one, keeps its width
        int middle = grid.findViewHolderForAdapterPosition(1).itemView.getWidth();
        // Cell 2, the row's last, is laid out again first, then cell 1 alone; the middle cell's
        // width has to stay as it was.
        for (int changed : new int[]{2, 1}) {
            grid.getAdapter().notifyItemChanged(changed);
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
        }
        assertEquals(middle, grid.findViewHolderForAdapterPosition(1).itemView.getWidth());
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shop.findViewById(R.id.buy_button).performClick();
        // The flag turns true once the order is placed and the payment page started.
        FloatWindowServiceTest.await(() -> ItemListActivity.orderInProgress);
        Intent pay = shadowOf(shop).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), pay.getComponent().getClassName());
        // The order id lives only in a private field of the shop, so it is read by reflection.
        String orderId = ReflectionHelpers.getField(shop, "orderId");

        ShadowToast.reset();
        // Pausing and resuming plays the return from the payment page; with the order unpaid the
        // shop shows order_unpaid and stays open.
        shopping.pause().resume();
        FloatWindowServiceTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(shop.getString(R.string.order_unpaid), ShadowToast.getTextOfLatestToast());
        assertFalse(shop.isFinishing());

        // Marks the order paid on the replacement server, so the next resume finds it paid.
        ReplacementServer.start().markPaid(orderId);
        shopping.pause().resume();
        // On return, the paid order closes the shop with RESULT_OK.
        FloatWindowServiceTest.await(shop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        // Robolectric does not pass the result back itself, so the test hands it to MainActivity.
        shadowOf(activity).receiveResult(shopIntent, Activity.RESULT_OK, null);
        return orderId;
    }

    @Test
    public void buyingTakesThePaymentThenAddsTimeAndTheOrderIsListed() throws Exception {
        FloatWindowServiceTest.logIn(0);
        openMe();
        String orderId = buy(1);
        TextView asset = activity.findViewById(R.id.asset);
        // Position 1 adds more than six days; the asset line shows the new end formatted as "M-d
        // HH:mm".
        FloatWindowServiceTest.await(() -> User.liveUser.getValue().time > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L
                && asset.getText().toString().equals(activity.getString(R.string.expire_hint,
                new SimpleDateFormat("M-d HH:mm", Locale.US).format(new Date(User.liveUser.getValue().time)))));
        assertTrue(User.liveUser.getValue().time > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
        // A product with an end leaves paid at 0 and the counts visible.
        assertEquals(0, User.liveUser.getValue().paid);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.count).getVisibility());

        click(R.id.order);
        OrderListActivity orders = open(OrderListActivity.class, shadowOf(activity).getNextStartedActivity());
        // Waits until the order screen holds a view with this order's order_id text.
        FloatWindowServiceTest.await(() -> HomeTabTest.find(orders.getWindow().getDecorView(),
                orders.getString(R.string.order_id, orderId)) != null);
        assertNotNull(HomeTabTest.find(orders.getWindow().getDecorView(), orders.getString(R.string.order_id, orderId)));

        // only the product with no end makes the user paid: the tab then shows pro_setting and no counts
        buy(3);
        TextView pro = activity.findViewById(R.id.upgrade_pro);
        FloatWindowServiceTest.await(() -> pro.getText().toString().equals(activity.getString(R.string.pro_setting)));
        assertEquals(activity.getString(R.string.pro_setting), pro.getText().toString());
        // With the user paid, the count is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.count).getVisibility());
    }

    @Test
    public void theOrderListSaysWhenThereAreNoOrdersOrTheRequestFails() throws Exception {
        FloatWindowServiceTest.logIn(0);
        // A logged-in user with no orders sees no_order.
        assertEquals(R.string.no_order, orderListState());
        // without a logged-in user the server refuses the list
        FloatWindowServiceTest.logOut();
        assertEquals(R.string.net_error, orderListState());
    }

    /** The state OrderListActivity shows, as a string resource. */
    private static int orderListState() throws Exception {
        // Built without an intent and destroyed here, so it is not added to opened.
        ActivityController<OrderListActivity> list = Robolectric.buildActivity(OrderListActivity.class).setup();
        TextView state = list.get().findViewById(R.id.state);
        // The state view becomes visible once the list request ends, either empty or failed.
        FloatWindowServiceTest.await(() -> state.getVisibility() == View.VISIBLE);
        String text = state.getText().toString();
        list.pause().stop().destroy();
        // Any text other than the two known messages returns 0, so the caller's assertEquals
        // fails.
        return text.equals(list.get().getString(R.string.no_order)) ? R.string.no_order
                : text.equals(list.get().getString(R.string.net_error)) ? R.string.net_error : 0;
    }

    @Test
    public void theFirstPurchaseOfferLeadsToTheShop() throws Exception {
        FloatWindowServiceTest.logIn(0);
        // Set before openMe() so the FirstSale flag is stored as true and the offer dialog opens.
        offer = true;
        openMe();
        FloatWindowServiceTest.await(() -> ShadowDialog.getLatestDialog() != null
                && dialogTitle().equals(activity.getString(R.string.first_pay)));
        assertEquals(activity.getString(R.string.first_pay), dialogTitle());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, after which the shop has been started for a
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ItemListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
