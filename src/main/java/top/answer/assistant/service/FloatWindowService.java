/*
 * Runs as a foreground service that owns the floating answer window and handles its button events.
 * A search first cancels any running provider, then captures one frame of the whole screen through
 * a fresh media projection. It crops that frame to the bound app's region and posts it as a base64
 * JPEG for OCR, with the user's access token if one is stored. Otherwise a worker thread makes
 * sure a valid signing key exists, records one used count and sends the signed request. Recognised
 * lines are split into a question and options and handed to the provider chosen from preferences.
 */
package top.answer.assistant.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import top.answer.assistant.App;
import top.answer.assistant.R;
import top.answer.assistant.app.SavedApp;
import top.answer.assistant.config.Prefs;
import top.answer.assistant.model.OcrResult;
import top.answer.assistant.model.StateHolder;
import top.answer.assistant.model.TextPayload;
import top.answer.assistant.response.SigningKeyResponse;
import top.answer.assistant.search.AnswerProvider;
import top.answer.assistant.search.AnswerProviderFactory;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.Count;
import top.answer.assistant.user.PendingItem;
import top.answer.assistant.user.SigningKey;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.RegionHelper;
import top.answer.assistant.util.ServiceFactory;
import top.answer.assistant.util.TokenStore;
import top.answer.assistant.widget.FloatWindowView;

/**
 * Keeps the answer window over the quiz app: each search captures the screen once, reads the
 * question and its options by OCR and hands them to the chosen search provider.
 */
public class FloatWindowService extends Service implements FloatWindowView.OnFloatActionListener {
    /**
     * Shared by every instance; while it is null, each search ends at showRecognizeError.
     */
    private static Intent permissionIntent;

    private FloatWindowView view;
    private AnswerProvider provider;
    /**
     * Capture callbacks, and posts from the OCR worker thread, run on the main looper through this
     * handler, where the window may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Keeps the screen-capture grant that HomeFragment got from the user. */
    public static void setPermissionIntent(Intent intent) {
        permissionIntent = intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, getString(R.string.default_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .build();
        // Promotes the service to the foreground on each start command, always with id 1, so
        // repeated starts reuse one notification.
        startForeground(1, notification);
        StateHolder holder = intent != null ? intent.getParcelableExtra("PackageChange") : null;
        // The window is created once per service instance and kept across later start commands;
        // only an app passed in the PackageChange extra is rebound.
        if (view == null) {
            view = new FloatWindowView(this);
            view.setOnFloatListener(this);
        }
        if (holder != null && holder.payload != null) {
            view.bindApp(holder.payload);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (view != null) {
            view.removeFromWindow();
        }
        super.onDestroy();
    }

    @Override
    public void onSearchStarted() {
        cancelSearch();
        if (permissionIntent == null) {
            view.showRecognizeError();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A copy of the stored grant is handed over, leaving permissionIntent itself for later
        // searches.
        MediaProjection projection = manager.getMediaProjection(android.app.Activity.RESULT_OK, (Intent) permissionIntent.clone());
        if (projection == null) {
            view.showRecognizeError();
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // The reader matches the real display size, including system bars, and holds at most one
        // image.
        ImageReader reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 1);
        VirtualDisplay display = projection.createVirtualDisplay("answer-capture", metrics.widthPixels,
                metrics.heightPixels, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, handler);
        // Only the first frame delivered is used. The listener removes itself, then releases the
        // display, stops the projection and closes the reader, so each search opens and closes its
        // own capture.
        reader.setOnImageAvailableListener(r -> {
            Bitmap screen = null;
            // The image is closed on leaving the block, after toBitmap has copied its pixels; a
            // null image leaves screen null.
            try (Image image = r.acquireLatestImage()) {
                if (image != null) screen = toBitmap(image);
            }
            reader.setOnImageAvailableListener(null, null);
            display.release();
            projection.stop();
            reader.close();
            if (screen == null) {
                view.showRecognizeError();
            } else {
                recognize(screen);
            }
        }, handler);
    }

    /**
     * Rows in the plane may be wider than the image. Example: width 1080, pixel stride 4 and row
     * stride 4352 give 32 padding bytes, which is 8 extra pixels. A 1088-wide bitmap takes the
     * buffer as it is, and the final copy trims it back to 1080 columns.
     */
    private static Bitmap toBitmap(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        int rowPadding = plane.getRowStride() - plane.getPixelStride() * image.getWidth();
        Bitmap padded = Bitmap.createBitmap(image.getWidth() + rowPadding / plane.getPixelStride(),
                image.getHeight(), Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        return Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
    }

    /** Crops the screen to the app's question region and sends it to OCR. */
    private void recognize(Bitmap screen) {
        SavedApp app = view.appInfo;
        // The region holds fractions of the screen. Example on 1080x2340 with 0.25, 0.25, 0.75,
        // 0.5: left 270, top 585, width 810 - 270 = 540, height 1170 - 585 = 585. Math.max keeps
        // width and height at least 1.
        RectF region = RegionHelper.loadRegion(app != null ? app.getKey() : null);
        int left = (int) (region.left * screen.getWidth());
        int top = (int) (region.top * screen.getHeight());
        int width = Math.max(1, (int) (region.right * screen.getWidth()) - left);
        int height = Math.max(1, (int) (region.bottom * screen.getHeight()) - top);
        Bitmap crop = Bitmap.createBitmap(screen, left, top, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
        String image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        RequestBody body = new okhttp3.FormBody.Builder().add("image", image).build();
        ApiService service = ServiceFactory.create(ApiService.class);
        String token = TokenStore.getAccessToken();
        // With an access token stored, the request goes out directly and no count is taken.
        if (!TextUtils.isEmpty(token)) {
            ocr(service.getBaiduOcrResult(token, body));
            return;
        }
        // Without keys of the user's or from baidu.key, the request is signed with the server's
        // signing key (HeaderInterceptor) and takes one count.
        new Thread(() -> {
            User user = User.liveUser.getValue();
            SigningKey key = AnswerDatabase.INSTANCE.signingKeyDao().getFirst();
            // A new key is fetched only when the stored one is not valid and a user is logged in;
            // with no user, an invalid key goes straight to showOcrFailed.
            if (!SigningKey.isValid(key) && user != null) key = fetchSigningKey(service, user, key);
            if (!SigningKey.isValid(key)) {
                handler.post(view::showOcrFailed);
                return;
            }
            // The count is taken before the OCR call is made, whatever its outcome.
            takeCount(user);
            ocr(service.getSignedBaiduOcrResult(body));
        }).start();
    }

    /** Fetches a new signing key and stores it in place of the old one; null when it fails. */
    private static SigningKey fetchSigningKey(ApiService service, User user, SigningKey old) {
        // Blocks the calling thread with execute. An HTTP failure, empty body, ret other than 100
        // or any exception gives null.
        try {
            Response<ResponseBody> response = service.signingKey().execute();
            if (!response.isSuccessful() || response.body() == null) return null;
            SigningKeyResponse res = SigningKeyResponse.getRootAsSigningKeyResponse(ByteBuffer.wrap(response.body().bytes()));
            if (res.ret() != 100) return null;
            SigningKey key = new SigningKey();
            key.userId = user.id;
            key.authPrefix = res.authPrefix();
            key.signingKey = res.signingKey();
            key.keyTimeStamp = res.keyTimeStamp();
            key.startTime = res.startTime();
            key.expire = res.expire();
            // The old key is removed only after a response with ret 100 has been parsed.
            if (old != null) AnswerDatabase.INSTANCE.signingKeyDao().delete(old);
            AnswerDatabase.INSTANCE.signingKeyDao().insert(key);
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the first free bit of a count (bit 63 - k stands for question id stop + k, as
     * Count.countBits reads it) and keeps that id pending until App uploads it.
     */
    private static void takeCount(User user) {
        // Walks the counts in list order, looking for the first clear bit among each count's top
        // offset + 1 bits. Example: bits 63 and 62 set, offset 5, stop 1000; k = 0 and 1 are
        // taken, so k = 2 sets bit 61 and records pending id 1002. With no user, no counts or no
        // clear bit, nothing is written.
        List<Count> counts = Count.liveCounts.getValue();
        if (counts == null || user == null) return;
        for (Count count : counts) {
            for (int k = 0; k <= count.offset; k++) {
                long bit = 1L << (63 - k);
                if ((count.bitmap & bit) != 0) continue;
                count.bitmap |= bit;
                AnswerDatabase.INSTANCE.countDao().insert(count);
                PendingItem item = new PendingItem();
                item.userId = user.id;
                item.id = count.stop + k;
                AnswerDatabase.INSTANCE.pendingDao().insert(item);
                return;
            }
        }
    }

    private void ocr(Call<OcrResult> call) {
        call.enqueue(new Callback<OcrResult>() {
            @Override
            public void onResponse(Call<OcrResult> call, Response<OcrResult> response) {
                OcrResult result = response.body();
                // A failed call, empty body or non-zero errorCode shows the OCR failure. A good
                // answer with no lines shows the recognise error. Anything else is searched.
                if (!response.isSuccessful() || result == null || result.errorCode != 0) {
                    view.showOcrFailed();
                } else if (result.wordsResult == null || result.wordsResult.isEmpty()) {
                    view.showRecognizeError();
                } else {
                    search(toPayload(result));
                }
            }

            @Override
            public void onFailure(Call<OcrResult> call, Throwable t) {
                view.showOcrFailed();
            }
        });
    }

    /**
     * The first recognised lines up to the one ending the question (a question mark) make the
     * question; each later line is an option. Without a question mark, the last three lines are the
     * options.
     */
    static TextPayload toPayload(OcrResult result) {
        TextPayload payload = new TextPayload();
        List<top.answer.assistant.model.WordEntry> lines = result.wordsResult;
        int end = -1;
        // Only the first line ending in an ASCII or full-width question mark counts; any later
        // ones are read as options.
        for (int i = 0; i < lines.size(); i++) {
            String words = lines.get(i).words.trim();
            if (words.endsWith("?") || words.endsWith("？")) {
                end = i;
                break;
            }
        }
        if (end < 0) end = Math.max(0, lines.size() - 4);
        StringBuilder question = new StringBuilder();
        for (int i = 0; i <= end && i < lines.size(); i++) question.append(lines.get(i).words.trim());
        // Question lines are joined with no separator, and one leading number followed by a dot or
        // 、 is dropped from the joined text.
        payload.text = question.toString().replaceFirst("^\\d+[.、]", "");
        for (int i = end + 1; i < lines.size(); i++) {
            String option = lines.get(i).words.trim().replaceFirst("^[A-Da-d][.、:：]", "").trim();
            // A leading option letter A to D with its separator is stripped, and lines left empty
            // are skipped, so texts can hold fewer entries than there were lines.
            if (!option.isEmpty()) payload.texts.add(option);
        }
        return payload;
    }

    private void search(TextPayload payload) {
        // Each search adds one to netType and writes the new total under already_answer.
        Prefs.PREF.netType++;
        Prefs.PREF.prefs.edit().putInt("already_answer", Prefs.PREF.netType).apply();
        view.showRecognizeResult(payload);
        view.resetResults(true);
        // valueOf throws if the stored method name is not a ProviderType. A bound app with
        // language 1 uses BINGI instead.
        AnswerProviderFactory.ProviderType type = AnswerProviderFactory.ProviderType.valueOf(Prefs.PREF.getSearchMethod());
        if (view.appInfo != null && view.appInfo.language == 1) {
            type = AnswerProviderFactory.ProviderType.BINGI;
        }
        // The provider is kept so that cancelSearch can stop it on the next search, hide, close or
        // mode change.
        provider = AnswerProviderFactory.FACTORY.getProvider(type);
        provider.search(payload.text, payload.texts, view);
    }

    private void cancelSearch() {
        if (provider != null) {
            provider.cancel();
        }
    }

    @Override
    public void onHidden(boolean show) {
        // Any search in flight is cancelled on hide; the service stops itself only when show is
        // true.
        cancelSearch();
        if (show) {
            stopSelf();
        }
    }

    @Override
    public void onClose() {
        cancelSearch();
        // A service has no task of its own, so the settings screen is started in a new task.
        startActivity(new Intent(this, top.answer.assistant.ui.SettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onAppSelected(SavedApp app) {
        view.bindApp(app);
        // The app stays bound even when nothing can be launched, because it has no package name or
        // no launch intent.
        Intent launch = TextUtils.isEmpty(app.packageName) ? null
                : getPackageManager().getLaunchIntentForPackage(app.packageName);
        if (launch != null) {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onModeChanged(String mode) {
        cancelSearch();
    }
}
