/*
 * Exercises MainActivity's home tab under Robolectric against ReplacementServer: the app grid, the
 * notice and timeline, adding saved apps through AddAppActivity, and the checks made before a quiz
 * app is launched with the floating window. Each test installs a quiz package, empties
 * SavedApp.savedApps and logs out through FloatWindowServiceTest's helpers. start then builds the
 * activity with overlay permission on or off and waits for the grid's more entry. Views are found
 * by exact text through a recursive search of the decor view, and dialogs and toasts are read from
 * Robolectric's shadows. After each test, every opened activity is destroyed and the server's
 * switches are reset.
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import answer.replacement.ReplacementServer;
import top.answer.assistant.R;
import top.answer.assistant.app.SavedApp;
import top.answer.assistant.model.StateHolder;
import top.answer.assistant.service.CheckVersionService;
import top.answer.assistant.service.FloatWindowService;
import top.answer.assistant.service.FloatWindowServiceTest;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ForceUpdater;

/**
 * The home tab's jobs, run from MainActivity against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class HomeTabTest {
    /**
     * The current main screen; start replaces it without destroying the last one, so a test that
     * calls start twice destroys it in between.
     */
    private ActivityController<MainActivity> controller;
    /** The other screens a test opens, closed after it. */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void installQuizApp() throws Exception {
        // Every test sees this one quiz app installed; tests add more with install.
        install("com.quiz.hero", "百万英雄");
        SavedApp.savedApps.clear();
        // Clears the database, so each test starts logged out with no counts.
        FloatWindowServiceTest.logOut();
    }

    @After
    public void serverUp() throws Exception {
        // Ends each activity's lifecycle so nothing from it keeps running into the next test.
        if (controller != null) controller.pause().stop().destroy();
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        // configDown and minVersion are set by some tests and reset here, so later tests see the
        // server in its normal state.
        ReplacementServer.start().configDown = false;
        ReplacementServer.start().minVersion = null;
    }

    /**
     * Registers the package with a label and a launcher activity, so it counts as installed and
     * has a launch intent that resolves by package.
     */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        // The resolve info matches a main/launcher intent limited to the package, the form used to
        // find an app's launch activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    private void start(boolean overlay) throws Exception {
        ShadowSettings.setCanDrawOverlays(overlay);
        // Keeps a run from crossing midnight, because the timeline is read for today's date.
        FloatWindowServiceTest.clearOfMidnight();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The grid's more entry shows that the home tab has loaded.
        FloatWindowServiceTest.await(() -> find(home(), activity.getString(R.string.more)) != null);
    }

    /** Waits for today's timeline; its 23:59 slot is never more than 15 minutes past. */
    private TextView lastPrize() throws Exception {
        FloatWindowServiceTest.await(() -> find(home(), "23:59") != null);
        // The row is found by its exact label and by the award string formatted with the amount.
        return find(home(), "芝士超人 | " + activity.getString(R.string.award, "50万"));
    }

    /** The view showing the text, or null. */
    static TextView find(View view, String text) {
        // Searches depth-first in child order; the first TextView whose whole text equals the
        // given text wins, so partial matches never count.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message view of the latest dialog shown, or gives null when there is none.
        return dialog == null ? null : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    private View home() {
        return activity.getWindow().getDecorView();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> opening = Robolectric.buildActivity(screen, intent).setup();
        // Tracked so serverUp destroys it after the test.
        opened.add(opening);
        return opening.get();
    }

    @Test
    public void gridAndTimelineFromTheServerAndTheRefreshFailure() throws Exception {
        start(true);
        assertNotNull(lastPrize());
        TextView notice = activity.findViewById(R.id.notice);
        assertEquals("答题助手新版上线，识题更快更准", notice.getText().toString());
        // The notice opens WebActivity with its link in the url extra.
        notice.performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.app-site.example/notice", web.getStringExtra("url"));
        assertNotNull(find(home(), activity.getString(R.string.more)));

        // With configDown set, the refresh below is expected to end in the refresh_fail toast.
        ReplacementServer.start().configDown = true;
        // Clears earlier toasts, so the await only sees one raised by this refresh.
        ShadowToast.reset();
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager()
                .findFragmentByTag("answer")).onRefresh();
        FloatWindowServiceTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.refresh_fail), ShadowToast.getTextOfLatestToast());
    }

    static SavedApp saved(String packageName, String label) {
        // Unlike FloatWindowServiceTest.app, this adds the app to savedApps, the list the home
        // grid shows.
        SavedApp app = new SavedApp();
        app.packageName = packageName;
        app.customLabel = label;
        SavedApp.savedApps.add(app);
        return app;
    }

    /** Grants the screen capture HomeFragment asks for and returns the service intent it starts. */
    private Intent grantCapture() {
        // The request for a result is the capture permission prompt; answering it with RESULT_OK
        // and an empty intent lets the service start.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatWindowService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void addTwoAppsAndACustomEntryThatSurviveInTheStore() throws Exception {
        install("com.quiz.cheese", "芝士超人");
        start(true);
        find(home(), activity.getString(R.string.more)).performClick();
        // The more entry starts AddAppActivity for a result, and the same intent opens it twice
        // below.
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddAppActivity adding = open(AddAppActivity.class, add);
        // Nothing is selected yet, so adding stays disabled.
        assertFalse(adding.addButton.isEnabled());
        ((View) find(adding.getWindow().getDecorView(), "百万英雄").getParent()).performClick();
        ((View) find(adding.getWindow().getDecorView(), "芝士超人").getParent()).performClick();
        // With two apps picked, the button reads add_app_n formatted with 2.
        assertEquals(adding.getString(R.string.add_app_n, 2), adding.addButton.getText().toString());
        adding.addButton.performClick();
        assertTrue(adding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(adding).getResultCode());

        AddAppActivity custom = open(AddAppActivity.class, add);
        ((View) find(custom.getWindow().getDecorView(), custom.getString(R.string.add_custom)).getParent()).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.title);
        View ok = ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
        // An empty title is refused with add_custom_error; a title equal to a listed app's label
        // is refused with add_custom_error2, and the dialog stays open.
        ok.performClick();
        assertEquals(custom.getString(R.string.add_custom_error), ShadowToast.getTextOfLatestToast());
        title.setText("百万英雄");
        ok.performClick();
        assertEquals(custom.getString(R.string.add_custom_error2), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        title.setText("我的题库");
        ok.performClick();
        assertTrue(custom.isFinishing());

        // The result is passed back to the main activity by hand, because each AddAppActivity runs
        // under its own controller.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);
        FloatWindowServiceTest.await(() -> find(home(), "我的题库") != null);
        assertNotNull(find(home(), "百万英雄"));
        assertNotNull(find(home(), "芝士超人"));
        assertNotNull(find(home(), "我的题库"));
        // SavedApp keeps its list as a string under the key list, in preferences named after its
        // class; both an installed app and the custom entry must appear in it.
        String store = activity.getSharedPreferences("top.answer.assistant.app.SavedApp", 0).getString("list", "");
        assertTrue(store, store.contains("com.quiz.cheese") && store.contains("我的题库"));
    }

    @Test
    public void aSavedAppShowsTheFlashHintAndALongPressDeletesIt() throws Exception {
        SavedApp app = saved("com.quiz.hero", "百万英雄");
        start(true);
        View flash = activity.findViewById(R.id.flash1);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        // The flash hint dialog names the saved app.
        assertEquals(activity.getString(R.string.flash_hint, "百万英雄"), dialogMessage());
        // A long press opens a dialog whose delete view removes the app from the grid and from
        // savedApps.
        find(home(), "百万英雄").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        FloatWindowServiceTest.await(() -> find(home(), "百万英雄") == null);
        assertFalse(SavedApp.savedApps.contains(app));
        assertNull(find(home(), "百万英雄"));
    }

    @Test
    public void eachLaunchGateRefusesUntilTheWindowStartsWithTheApp() throws Exception {
        // Saved but never installed, so launching it is refused with a toast that names it.
        saved("com.quiz.gone", "已卸载");
        saved("com.quiz.hero", "百万英雄");
        install("com.quiz.cheese", "芝士超人");
        start(false);
        find(home(), "已卸载").performClick();
        assertEquals("请先安装已卸载", ShadowToast.getTextOfLatestToast());
        find(home(), "百万英雄").performClick();
        // Without overlay permission, the permission dialog comes before the login check.
        assertEquals(activity.getString(R.string.check_float_window_hint), dialogMessage());

        ShadowSettings.setCanDrawOverlays(true);
        find(home(), "百万英雄").performClick();
        assertEquals(activity.getString(R.string.login_hint), dialogMessage());

        User user = FloatWindowServiceTest.logIn(0);
        find(home(), "百万英雄").performClick();
        // Logged in but with no valid time: the no_time_hint dialog shows and no capture is
        // requested.
        assertEquals(activity.getString(R.string.no_time_hint), dialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // A time one day ahead makes User.isTimeValid true once the update is observed.
        user.time = System.currentTimeMillis() + 24 * 3600 * 1000L;
        FloatWindowServiceTest.offMain(() -> AnswerDatabase.INSTANCE.userDao().update(user));
        FloatWindowServiceTest.await(User::isTimeValid);
        find(home(), "百万英雄").performClick();
        // After the grant, the service starts with the app in the PackageChange holder, and the
        // app itself is launched.
        StateHolder holder = grantCapture().getParcelableExtra("PackageChange");
        assertEquals("com.quiz.hero", holder.payload.packageName);
        assertEquals("com.quiz.hero", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // a prize on today's timeline launches its app the same way
        ((View) lastPrize().getParent()).performClick();
        holder = grantCapture().getParcelableExtra("PackageChange");
        assertEquals("com.quiz.cheese", holder.payload.packageName);
        assertEquals("芝士超人", holder.payload.customLabel);
    }

    @Test
    public void tryItOutAndTheStartButton() throws Exception {
        start(false);
        activity.findViewById(R.id.start_btn).performClick();
        assertEquals(activity.getString(R.string.check_float_window_hint), dialogMessage());
        // Destroyed before start builds a second activity with permission granted.
        controller.pause().stop().destroy();

        start(true);
        activity.findViewById(R.id.start_btn).performClick();
        assertEquals(activity.getString(R.string.add_app_hint), dialogMessage());
        // Trying it out starts the window for this package itself and opens GuideActivity.
        activity.findViewById(R.id.try_tv).performClick();
        StateHolder holder = grantCapture().getParcelableExtra("PackageChange");
        assertEquals(activity.getPackageName(), holder.payload.packageName);
        assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMinimumAboveThisVersionStopsTheLaunch() throws Exception {
        saved("com.quiz.hero", "百万英雄");
        // A minimum above this build's version, which the version check below is expected to treat
        // as too low.
        ReplacementServer.start().minVersion = "34";
        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is expected to have been scheduled for CheckVersionService when the app
        // started.
        assertEquals(CheckVersionService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        // Runs the job body directly with null parameters; the force-update flag is then awaited.
        Robolectric.buildService(CheckVersionService.class).create().get().onStartJob(null);
        FloatWindowServiceTest.await(ForceUpdater::isForceUpdateNeeded);
        start(true);
        find(home(), "百万英雄").performClick();
        // The launch is stopped with the version_too_low toast, before any capture request.
        assertEquals(activity.getString(R.string.version_too_low), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
