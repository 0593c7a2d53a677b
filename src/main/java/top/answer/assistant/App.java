/*
 * Sets up the application for every process, and does extra work only in the main process, found
 * by comparing the process name with the package name. In the main process it observes several
 * live data sources, creates the default notification channel and arranges a version check. It
 * observes the pending item list itself: each change takes the leading run of consecutive ids and
 * reports it with subCount. When the parsed reply code is 100, it deletes those rows. In all
 * processes it configures crash reporting and loads shared preferences into the Prefs singleton.
 */
package top.answer.assistant;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.answer.assistant.config.Prefs;
import top.answer.assistant.net.ResponseParser;
import top.answer.assistant.service.CheckVersionService;
import top.answer.assistant.remote.AppConfig;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.Checkin;
import top.answer.assistant.user.Count;
import top.answer.assistant.user.PendingItem;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.ConnectivityReceiver;
import top.answer.assistant.util.ForceUpdater;
import top.answer.assistant.util.ServiceFactory;

public class App extends Application implements Observer<List<PendingItem>> {

	@SuppressLint("StaticFieldLeak")
	public static volatile App instance;
	public static String channel;

	/**
	 * Reads the first line of /proc/<pid>/cmdline as the process name. On any failure it prints
	 * the stack trace and returns null.
	 */
	private static String readProcessName(int pid) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
			String processName = in.readLine();
			// trim() strips leading and trailing characters up to U+0020, which includes the NUL
			// bytes that end cmdline entries, so the result can be compared with getPackageName().
			if (!TextUtils.isEmpty(processName)) processName = processName.trim();
			return processName;
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A null result makes both getPackageName().equals checks in onCreate false, so the
		// process is handled as a secondary one.
		return null;
	}

	/**
	 * These empty callbacks are registered with observeForever in onCreate, so each still counts
	 * as an active observer of its LiveData.
	 */
	@SuppressWarnings("UnusedParameters")
	private static void onListChanged(@Nullable List list) {

	}

	@SuppressWarnings("UnusedParameters")
	private static void onAnswerChanged(@Nullable Checkin answer) {

	}

	@SuppressWarnings("UnusedParameters")
	private static void onUserChanged(@Nullable User user) {

	}

	@Override
	public void onChanged(@Nullable List<PendingItem> list) {
		if (list == null || list.isEmpty()) return;
		// 从第一项起取出 id 连续的一批
		List<PendingItem> batch = new ArrayList<>();
		int batchSize = 1;
		batch.add(list.get(0));
		// Stops at the first gap in ids. For example, ids 5, 6, 7, 9 give a batch of 5, 6, 7 with
		// batchSize 3, and 9 waits for a later change.
		for (int i = 1; i < list.size(); i ++) {
			if (list.get(i).id != list.get(i - 1).id + 1)
				break;
			batch.add(list.get(i));
			batchSize ++;
		}
		// Logs an event when more than twice the configured batch size of items are waiting.
		if (list.size() > AppConfig.batchSize() * 2)
			Answers.getInstance().logCustom(new CustomEvent("BatchNotReported").putCustomAttribute("Size", list.size()));
		// 批次未满且仍有计数时暂不上报
		if (batchSize < AppConfig.batchSize() && Count.sumBits(Count.liveCounts.getValue()) > 0) return;
		// The server gets only the first id and the count, which is enough because the batch is
		// contiguous.
		ServiceFactory.create(ApiService.class)
		              .subCount(batch.get(0).id, batchSize)
		              .enqueue(new Callback<okhttp3.ResponseBody>() {
			              @Override
			              public void onFailure(@NonNull Call<okhttp3.ResponseBody> call, @Nullable Throwable t) {
				              // onResponse also calls this with a null Throwable, so the message
				              // and class attributes are added only when one exists.
				              CustomEvent e = new CustomEvent("SubCountFailed");
				              if (t != null) {
					              e.putCustomAttribute("Message", t.getMessage());
					              if (t.getClass() != null && !TextUtils.isEmpty(t.getClass().getSimpleName()))
					              	e.putCustomAttribute("Throwable", t.getClass().getSimpleName());
				              }
				              Answers.getInstance().logCustom(e);
			              }
			
			              @Override
			              public void onResponse(@NonNull Call<okhttp3.ResponseBody> call, @NonNull Response<okhttp3.ResponseBody> response) {
				              if (response.raw().isSuccessful() && response.body() != null) {
					              try {
						              // Only reply code 100 counts as success. A failed HTTP
						              // status, an empty body, a parse exception or any other code
						              // falls through to onFailure, and the items stay stored.
						              if (ResponseParser.parse(java.nio.ByteBuffer.wrap(response.body().bytes())).code() == 100) {
							              // Retrofit delivers this callback on the Android main
							              // thread, so the delete of the captured batch runs on a
							              // new thread.
							              new Thread(() -> AnswerDatabase.INSTANCE.pendingDao().deleteAll(batch)).start();
							              return;
						              }
					              }
					              catch (Exception e) {e.printStackTrace();}
				              }
				              onFailure(call, null);
			              }
		              });
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that anything started below can already reach the application through
		// instance.
		instance = this;
		String myProcName = readProcessName(android.os.Process.myPid());
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
		boolean main = getPackageName().equals(myProcName);
		if (main) {
			User.liveUser.observeForever(App::onUserChanged);
			Checkin.liveCheckin.observeForever(App::onAnswerChanged);
			PendingItem.allItems.observeForever(this);
			Count.liveCounts.observeForever(App::onListChanged);
			// NotificationChannel exists only from API 26. The channel is created only when no
			// channel with that id is registered yet.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				//noinspection ConstantConditions
				if (manager.getNotificationChannel(getString(R.string.default_channel_id)) == null)
					manager.createNotificationChannel(new NotificationChannel(
							getString(R.string.default_channel_id),
							getString(R.string.channel_default),
							NotificationManager.IMPORTANCE_DEFAULT
					));
			}
		}
		// Only the main process uploads crash reports. Native and ANR monitoring are turned off in
		// every process.
		strategy.setUploadProcess(main);
		strategy.setEnableNativeCrashMonitor(false);
		strategy.setEnableANRCrashMonitor(false);
		try {
			// The channel comes from the manifest meta-data. If the package lookup fails, channel
			// stays null and the strategy gets no channel.
			channel = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("top.answer.assistant.Channel");
			strategy.setAppChannel(channel);
		}
		catch (PackageManager.NameNotFoundException ignored) {}
		Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
		CrashReport.closeCrashReport();
		Fabric.with(this, new Crashlytics());
		if (getPackageName().equals(myProcName)) {
			// From API 21 a job with id 1 runs CheckVersionService once any network is available.
			// Scheduling the same id again replaces the pending job.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
				((android.app.job.JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE))
						.schedule(new JobInfo.Builder(
								1,
								new ComponentName(this, CheckVersionService.class)
						).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
			else {
				// Before API 21 the minimum version is fetched at once when a network is connected
				// or connecting. Otherwise a ConnectivityReceiver is registered for connectivity
				// broadcasts.
				NetworkInfo netInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnectedOrConnecting())
					ForceUpdater.fetchMinVersion();
				else
					registerReceiver(
							new ConnectivityReceiver(),
							new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
					);
			}
		}
		// Runs in every process. Missing keys fall back to 0 or false.
		Prefs prefs = Prefs.PREF;
		prefs.prefs = getSharedPreferences("answer_assistant", MODE_PRIVATE);
		prefs.netType = prefs.prefs.getInt("already_answer", 0);
		prefs.enabled = prefs.prefs.getBoolean("guide_shown", false);
		prefs.floatWindowHeight = prefs.prefs.getInt("float_window_height", 0);
	}
}
