/*
 * Shows the account page: login state, remaining access time, usage count, check-in, sharing, and
 * links to purchase, settings, guide and update screens. The fragment observes User.liveUser and
 * Count.liveCounts from onCreate. onChanged switches the layout between logged-out and logged-in
 * states, and calls fetchAsset when the user has no asset time yet. fetchAsset requests the
 * account's asset data, copies it into the live User object and stores user and counts on a
 * background thread. Views are bound once in onCreateView and reused, so onChanged and the click
 * handler rely on those fields being set before they run.
 */
package top.answer.assistant.ui;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.squareup.picasso.Picasso;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.tencent.bugly.beta.Beta;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import top.answer.assistant.App;
import top.answer.assistant.R;
import top.answer.assistant.config.Prefs;
import top.answer.assistant.remote.AppConfig;
import top.answer.assistant.response.AssetResponse;
import top.answer.assistant.response.CheckInResponse;
import top.answer.assistant.user.AnswerDatabase;
import top.answer.assistant.user.Checkin;
import top.answer.assistant.user.Count;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.DisplayUtil;
import top.answer.assistant.util.DrawableUtil;
import top.answer.assistant.util.SafeSpannableBuilder;
import top.answer.assistant.util.ServiceFactory;

/**
 * The fragment is itself the user observer, the pull-to-refresh listener and the one click
 * listener for every tappable view, including the two buttons inside the share sheet.
 */
public class MeFragment extends Fragment
        implements Observer<User>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Bound in onCreateView; onChanged toggles these as a group between the logged-out and
     * logged-in layouts.
     */
    private View spaceView;
    private View loginView;
    private View logoutView;
    private ImageView avatarView;
    private TextView nameView;
    private TextView countView;
    private TextView assetView;
    private TextView guideView;
    private TextView checkinView;
    private TextView upgradeProView;
    private View anchorView;
    private View orderDividerView;
    private View upgradeProDividerView;

    /**
     * Promotional images, shown only while the user's first-purchase window is open, as
     * isSubscriptionValid decides.
     */
    private ImageView firstPayIv1;
    private ImageView firstPayIv2;

    /**
     * Inflated once and returned again on later onCreateView calls, so every view field above
     * stays bound to the same hierarchy.
     */
    private View rootView;

    @Override
    public void onRefresh() {
        // With no logged-in user there is no request to wait for, so the spinner is stopped here;
        // otherwise fetchAsset stops it in either callback.
        User user = User.liveUser.getValue();
        if (user != null) {
            fetchAsset(user);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Formats the expiry time shown in assetView, with Locale.US keeping the digits fixed; for
     * example, 5 March at 14:07 local time becomes 3-5 14:07.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("M-d HH:mm", Locale.US);
    /**
     * Created in onActivityCreated; the share and login click cases call it, so that step must
     * have run first.
     */
    private IWXAPI wxApi;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True while a check-in request is in flight; it is set before enqueuing and cleared on both
     * callback paths, so taps in between only show a toast.
     */
    private boolean checkingIn;
    private TextView orderView;
    private TextView checkUpdateView;

    /**
     * Called by the Count.liveCounts observer; the number shown is whatever Count.sumBits returns
     * for the whole list.
     */
    private void updateCount(List<Count> countList) {
        countView.setText(getString(R.string.count, Count.sumBits(countList)));
    }

    /**
     * Skipped when the fragment has no activity, since the dialog needs one. On success, code is
     * the reward; on failure, it is the server's return value or -1.
     */
    private void showCheckinResult(boolean success, int code, String message) {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(success ? R.string.checkin_success : R.string.checkin_failed)
                    .setMessage(success ? getString(R.string.checkin_success_hint, code)
                            : getString(R.string.checkin_failed_hint, code, message))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Requests asset data for the given user and stops the refresh spinner when the request ends.
     * A null user returns at once without touching the spinner, which is why onRefresh stops it
     * itself in that case.
     */
    private void fetchAsset(User user) {
        if (user == null) {
            return;
        }
        ApiService service = ServiceFactory.create(ApiService.class);
        Call<ResponseBody> assetCall = service.getAsset();
        assetCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Stopped before parsing, so the spinner ends even if the body is malformed and
                // the catch below swallows the error.
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // The body is read whole and decoded from its bytes; any read or decode
                        // error lands in the catch and leaves the user unchanged.
                        AssetResponse res = AssetResponse.fromBuffer(ByteBuffer.wrap(response.body().bytes()));
                        // Only a return value of 100 is applied; any other value is ignored
                        // without feedback.
                        if (res.ret() == 100) {
                            User userInner = User.liveUser.getValue();
                            // The live user is read again because the account may have changed
                            // while the request ran; data is applied only if the id still matches
                            // the user the request was made for.
                            if (userInner != null && userInner.id == user.id) {
                                userInner.time = res.time();
                                userInner.firstTime = res.firstTime();
                                userInner.paid = res.paid();
                                userInner.ak = res.ak();
                                userInner.sk = res.sk();
                                // Unless the network type was chosen manually, switch it to type 1
                                if (!Prefs.PREF.prefs.getBoolean("net_type_manual", false)) {
                                    Prefs.PREF.setNetType(1);
                                }
                                // Database writes run off the main thread; the in-memory user is
                                // already updated above, so code that reads it sees the new values
                                // before the save finishes.
                                new Thread(() -> saveAssetData(userInner, res)).start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs on a worker thread. Each entry of res.counts becomes a Count whose start is the
            // user's id. The old rows are cleared before the list, passed through Count.sync, is
            // inserted, so stored counts are replaced rather than merged.
            private void saveAssetData(@NonNull User user, @NonNull AssetResponse res) {
                AnswerDatabase.INSTANCE.userDao().update(user);
                List<Count> countList = new ArrayList<>();
                for (int i = 0; i < res.countsLength(); i++) {
                    Count count = new Count();
                    count.start = user.id;
                    count.bitmap = res.counts(i).bitmap();
                    count.stop = res.counts(i).stop();
                    count.offset = res.counts(i).offset();
                    countList.add(count);
                }
                AnswerDatabase.INSTANCE.countDao().clear();
                AnswerDatabase.INSTANCE.countDao().insertAll(Count.sync(countList));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                // A network failure only stops the spinner; the user's stored data stays as it
                // was.
                swipeRefresh.setRefreshing(false);
            }
        });

    }

    /**
     * Logs a content-view event on every call, then returns the cached view if there is one,
     * skipping all binding below.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ContentViewEvent contentViewEvent = new ContentViewEvent()
                .putContentName(getString(R.string.me)).putContentType("Page").putContentId("MeFragment");
        Answers.getInstance().logContentView(contentViewEvent);
        if (rootView != null) {
            return rootView;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_me, container, false);

        anchorView = rootView.findViewById(R.id.anchor);
        countView = rootView.findViewById(R.id.count);
        countView.setOnClickListener(this);
        swipeRefresh = rootView.findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        checkUpdateView = rootView.findViewById(R.id.check_update);
        checkUpdateView.setOnClickListener(this);
        rootView.findViewById(R.id.buy).setOnClickListener(this);
        assetView = rootView.findViewById(R.id.asset);
        assetView.setOnClickListener(this);

        firstPayIv1 = rootView.findViewById(R.id.first_pay_iv1);
        firstPayIv2 = rootView.findViewById(R.id.first_pay_iv2);

        // Initial state of the promotional images; onChanged sets them again on every user update.
        if (isSubscriptionValid()) {
            firstPayIv1.setVisibility(View.VISIBLE);
            firstPayIv2.setVisibility(View.VISIBLE);
        } else {
            firstPayIv1.setVisibility(View.GONE);
            firstPayIv2.setVisibility(View.GONE);
        }

        guideView = rootView.findViewById(R.id.guide);
        guideView.setOnClickListener(this);


        orderDividerView = rootView.findViewById(R.id.order_divider);
        orderView = rootView.findViewById(R.id.order);
        orderView.setOnClickListener(this);
        // Each row gets a leading icon and a trailing arrow; getContext is available here because
        // the fragment is attached while it creates its view.
        orderView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_account_balance_wallet_black_24dp), null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp), null);
        logoutView = rootView.findViewById(R.id.logout);
        logoutView.setOnClickListener(this);

        spaceView = rootView.findViewById(R.id.space);
        loginView = rootView.findViewById(R.id.login);
        loginView.setOnClickListener(this);
        nameView = rootView.findViewById(R.id.name);
        nameView.setOnClickListener(this);
        avatarView = rootView.findViewById(R.id.avatar);
        checkinView = rootView.findViewById(R.id.checkin);
        checkinView.setOnClickListener(this);
        checkinView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_bubble_chart_black_24dp), null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp), null);
        checkUpdateView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_fiber_new_black_24dp), null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp), null);
        upgradeProDividerView = rootView.findViewById(R.id.upgrade_pro_divider);
        upgradeProView = rootView.findViewById(R.id.upgrade_pro);
        upgradeProView.setOnClickListener(this);
        upgradeProView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_star_red_24dp), null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp), null);

        TextView shareView = rootView.findViewById(R.id.share);
        shareView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_share_black_24dp), null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp), null);
        shareView.setOnClickListener(this);

        TextView settingsView = rootView.findViewById(R.id.settings_tv);
        settingsView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_settings_black_24dp), null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp), null);
        settingsView.setOnClickListener(this);

        return rootView;
    }

    /**
     * Registers with WeChat under the app id before any share or login click can use wxApi. The
     * arrows on the asset and count rows are tinted white.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(getActivity(), "WECHAT_APP_ID_PLACEHOLDER", true);
        wxApi.registerApp("WECHAT_APP_ID_PLACEHOLDER");
        avatarView.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_account_circle_black_24dp));
        assetView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                DrawableUtil.getTintedDrawable(getActivity(), R.drawable.ic_keyboard_arrow_right_black_24dp, Color.WHITE), null);
        countView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                DrawableUtil.getTintedDrawable(getActivity(), R.drawable.ic_keyboard_arrow_right_black_24dp, Color.WHITE), null);
        guideView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_help_black_24dp), null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp), null);
    }

    /**
     * Request code 1 is the one used for ItemListActivity in onClick and openItemList; a
     * successful result from there triggers a fresh asset fetch.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            fetchAsset(User.liveUser.getValue());

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // ItemListActivity sets this static flag while an order is underway; resetting it here
        // means the refetch happens once per order, even without an activity result.
        if (ItemListActivity.orderInProgress) {
            ItemListActivity.orderInProgress = false;
            fetchAsset(User.liveUser.getValue());
        }
    }

    /**
     * Its signature matches DialogInterface.OnClickListener so it can serve as the first-purchase
     * dialog's positive button; both parameters are unused.
     */
    private void openItemList(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(getActivity(), ItemListActivity.class), 1);
    }

    @Override
    public void onClick(View v) {
        // Cases that share a body fall through: asset, count and buy all open the item list, and
        // chat and timeline both send the share.
        switch (v.getId()) {
            case R.id.asset:
            case R.id.count:
            case R.id.buy:
                startActivityForResult(new Intent(getActivity(), ItemListActivity.class), 1);
                break;
            case R.id.settings_tv:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            case R.id.logout:
                // clearSession does database and preference I/O, so it runs on a new thread.
                new Thread(() -> clearSession()).start();
                break;
            case R.id.share:
                // The sheet's two buttons use this fragment as their listener, so their taps
                // return to the chat and timeline cases below; the dialog is kept in shareDialog
                // so those cases can dismiss it.
                shareDialog = new BottomSheetDialog(getActivity());
                shareDialog.setContentView(R.layout.image_menu);
                shareDialog.findViewById(R.id.chat).setOnClickListener(this);
                shareDialog.findViewById(R.id.timeline).setOnClickListener(this);
                shareDialog.show();
                break;
            case R.id.chat:
            case R.id.timeline:
                if (shareDialog != null) {
                    shareDialog.dismiss();
                    shareDialog = null;
                }
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://www.app-site.example/";
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = getString(R.string.app_name);
                msg.description = getString(R.string.share_desc);
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                msg.thumbData = DisplayUtil.toByteArray(thumb);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the request's transaction string.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                boolean toChat = v.getId() == R.id.chat;
                // Chat sends to a single conversation; timeline posts to the user's WeChat Moments
                // feed.
                req.scene = toChat ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                wxApi.sendReq(req);
                String appName = getString(R.string.app_name);
                Answers.getInstance().logShare(new ShareEvent().putMethod(toChat ? "WeChat Chat" : "WeChat Timeline")
                        .putContentName(appName).putContentType("app"));
                break;
            case R.id.login:
                // Login needs the WeChat app installed and supporting the open API; the scope asks
                // for user info, and this fragment only sends the request.
                if (wxApi.isWXAppInstalled() && wxApi.isWXAppSupportAPI()) {
                    SendAuth.Req reqa = new SendAuth.Req();
                    reqa.scope = "snsapi_userinfo";
                    wxApi.sendReq(reqa);
                } else {
                    Toast.makeText(getActivity(), R.string.install_wechat_first, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.order:
                startActivity(new Intent(getActivity(), OrderListActivity.class));
                break;
            case R.id.guide:
                com.google.gson.JsonObject config = AppConfig.config;
                String link;
                // A guide_link from the remote config takes priority; with no config, or no such
                // key, the fixed article link is used.
                if (config != null && config.has("guide_link")) {
                    link = config.get("guide_link").getAsString();
                } else {
                    link = "https://mp.weixin.qq.com/s?__biz=MzU3MTYzMjgzOQ==&mid=2247483741&idx=1&sn=bec08a94db587586b9acced615179c4e&chksm=fcdc7cf5cbabf5e30211cedd20a44038a1edc1111f8899959674645a858a471a87846793bb62&token=893631666&lang=zh_CN#rd";
                }
                WebActivity.start(getActivity(), link);
                break;
            case R.id.checkin:
                Checkin checkin = Checkin.liveCheckin.getValue();
                // The checks run in order: a check-in already recorded today, then a request still
                // in flight, and only then a new request.
                if (checkin != null && DateUtils.isToday(checkin.checkTime)) {
                    Toast.makeText(getActivity(), R.string.checkin_today, Toast.LENGTH_SHORT).show();
                } else if (checkingIn) {
                    Toast.makeText(getActivity(), R.string.checking_in, Toast.LENGTH_SHORT).show();
                } else {
                    checkingIn = true;
                    ApiService service = ServiceFactory.create(ApiService.class);
                    Call<ResponseBody> checkInCall = service.checkIn();
                    checkInCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                try {
                                    CheckInResponse res = CheckInResponse.fromBuffer(ByteBuffer.wrap(response.body().bytes()));
                                    checkingIn = false;
                                    if (res.ret() == 100) {
                                        // A successful check-in changes the account's assets, so
                                        // they are fetched again.
                                        fetchAsset(User.liveUser.getValue());
                                        User user = User.liveUser.getValue();
                                        // If the user logged out meanwhile, nothing is recorded
                                        // and no dialog is shown.
                                        if (user != null) {
                                            final Checkin newCheckin = new Checkin();
                                            newCheckin.userId = user.id;
                                            newCheckin.checkTime = System.currentTimeMillis();
                                            // Stored locally so the today check above blocks a
                                            // second attempt; the insert runs off the main thread.
                                            new Thread(() -> insertCheckin(newCheckin)).start();
                                            showCheckinResult(true, res.reward(), "");
                                        }
                                        return;
                                    }
                                    // The failure dialog shows the server's return value and
                                    // message.
                                    showCheckinResult(false, res.ret(), res.message());
                                    new StringBuilder("checkInResponse.ret():").append(res.ret());
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // An unsuccessful HTTP status, an empty body or a decode error all
                            // arrive here and are reported through the failure path with code -1.
                            onFailure(call, (Throwable) null);
                        }

                        private void insertCheckin(Checkin record) {
                            AnswerDatabase.INSTANCE.checkinDao().insert(record);
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                            // Cleared here as well, so a failed request never leaves check-in
                            // blocked.
                            checkingIn = false;
                            showCheckinResult(false, -1, "签到出错了");
                        }
                    });
                }
                break;
            case R.id.upgrade_pro:
                // If either User.getAk or User.getSk is empty, OcrGuideActivity opens; only when
                // both are set does SetKeyActivity open.
                if (TextUtils.isEmpty(User.getAk()) || TextUtils.isEmpty(User.getSk())) {
                    startActivity(new Intent(getActivity(), OcrGuideActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), SetKeyActivity.class));
                }

                break;
            case R.id.check_update:
                // The installer name can be null; the literal-first equals then yields false, so
                // Bugly's upgrade check runs instead of opening the Play listing.
                String installer = getActivity().getPackageManager().getInstallerPackageName(getActivity().getPackageName());
                if ("com.android.vending".equals(installer)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                } else {
                    Beta.checkUpgrade();
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only for a logged-in user whose firstTime is still in the future. For example,
     * firstTime one hour ahead gives true, while firstTime equal to now gives false.
     */
    private static boolean isSubscriptionValid() {
        User liveUser = User.liveUser.getValue();
        return liveUser != null && !(System.currentTimeMillis() >= liveUser.firstTime);
    }

    /**
     * Runs on a worker thread. Clearing the first-sale preferences lets the discount dialog appear
     * again at the next login, and commit is synchronous, which suits a worker thread. The live
     * user's database row is then deleted.
     */
    private static void clearSession() {
        Context context = App.instance;
        SharedPreferences preferences
                = context.getSharedPreferences(FIRST_SALE_PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();
        User liveUser = User.liveUser.getValue();
        if (liveUser != null) {
            AnswerDatabase.INSTANCE.userDao().delete(liveUser);
        }
    }

    @Override
    public void onChanged(@Nullable User me) {
        // A null user means logged out, so only the login entry stays visible in this branch.
        if (me == null) {
            loginView.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            avatarView.setVisibility(View.GONE);
            logoutView.setVisibility(View.GONE);
            spaceView.setVisibility(View.GONE);
            assetView.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
            orderView.setVisibility(View.GONE);
            checkinView.setVisibility(View.GONE);
            upgradeProView.setVisibility(View.GONE);
            upgradeProDividerView.setVisibility(View.GONE);
            orderDividerView.setVisibility(View.GONE);
            anchorView.setVisibility(View.GONE);
        } else {

            orderView.setVisibility(View.VISIBLE);
            checkinView.setVisibility(View.VISIBLE);
            upgradeProView.setVisibility(View.VISIBLE);
            upgradeProDividerView.setVisibility(View.VISIBLE);
            orderDividerView.setVisibility(View.VISIBLE);
            loginView.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(me.name);
            anchorView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.VISIBLE);
            countView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(me.avatar)) {
                Picasso
                        .with(getActivity())
                        .load(me.avatar)
                        .into(avatarView, null);
            }
            logoutView.setVisibility(View.VISIBLE);
            spaceView.setVisibility(View.VISIBLE);
            // Paid users get the grey settings-style row; others get the red upgrade prompt with a
            // matching tinted arrow. The activity null check covers updates that arrive while the
            // fragment is detached.
            if (User.isPaid()) {
                upgradeProView.setText(R.string.pro_setting);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    upgradeProView.setTextColor(ContextCompat.getColor(activity, R.color.grey_text));
                    upgradeProView.setCompoundDrawablesWithIntrinsicBounds(
                            DrawableUtil.getTintedDrawable(activity, R.drawable.ic_star_grey_24dp, Color.BLACK), null,
                            AppCompatResources.getDrawable(activity, R.drawable.ic_keyboard_arrow_right_black_24dp), null);
                }
            } else {
                upgradeProView.setText(R.string.upgrade_pro_hint);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    upgradeProView.setTextColor(ContextCompat.getColor(activity, R.color.C03_ST));
                    upgradeProView.setCompoundDrawablesWithIntrinsicBounds(
                            AppCompatResources.getDrawable(activity, R.drawable.ic_star_red_24dp), null,
                            DrawableUtil.getTintedDrawable(activity, R.drawable.ic_keyboard_arrow_right_black_24dp, ContextCompat.getColor(activity, R.color.C03_ST)), null);
                }
            }


            // Paid users never see the asset row, count row or promotional images; this overrides
            // the visibility set a few lines above.
            if (User.isPaid()) {
                firstPayIv1.setVisibility(View.GONE);
                firstPayIv2.setVisibility(View.GONE);
                assetView.setVisibility(View.GONE);
                countView.setVisibility(View.GONE);
                anchorView.setVisibility(View.GONE);
            } else {
                firstPayIv1.setVisibility(View.VISIBLE);
                firstPayIv2.setVisibility(View.VISIBLE);
                assetView.setVisibility(View.VISIBLE);
                countView.setVisibility(View.VISIBLE);
                anchorView.setVisibility(View.VISIBLE);
            }

            // A time of 0 means asset data has not been loaded for this user, so it is fetched;
            // the fetch writes time into this same object, so later updates take the branches
            // below.
            if (me.time == 0) {
                fetchAsset(me);
            } else if (!User.isPaid() && System.currentTimeMillis() < me.time) {
                assetView.setText(getString(R.string.expire_hint, dateFormat.format(new Date(me.time))));
                assetView.setVisibility(View.VISIBLE);
            } else if (!User.isPaid()) {
                assetView.setText(R.string.expired);
                assetView.setVisibility(View.VISIBLE);
            }

            // Offer the first-purchase discount once while it is still valid
            if (me.firstTime >= System.currentTimeMillis()) {
                // The flag defaults to true and is set to false before the dialog shows, so the
                // dialog appears at most once until clearSession wipes these preferences.
                SharedPreferences preferences = App.instance.getSharedPreferences(FIRST_SALE_PREF_NAME, Context.MODE_PRIVATE);
                if (preferences.getBoolean(FIRST_SALE_PREF_KEY, true)) {
                    preferences.edit().putBoolean(FIRST_SALE_PREF_KEY, false).apply();
                    AlertDialog.Builder builder
                            = new AlertDialog.Builder(getActivity(), R.style.AnimDialog)
                            .setTitle(R.string.first_pay);
                    SafeSpannableBuilder spannableBuilder = new SafeSpannableBuilder("答题精灵新用户首次购买享受超值折扣，优惠将限期结束，");
                    String tip = "仅限第一笔订单";
                    if (!TextUtils.isEmpty(tip)) {
                        // offset marks where the tip starts, so the red span covers only the tip,
                        // from the end of the intro text to the end of the builder.
                        int offset = spannableBuilder.length();
                        spannableBuilder.append(tip);
                        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
                        spannableBuilder.setSpan(span, offset, spannableBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    // The dialog cannot be dismissed by back or an outside touch, so the user must
                    // choose: buy now opens the item list with request code 1, and not now just
                    // closes it.
                    AlertDialog alertDialog = builder
                            .setMessage(spannableBuilder)
                            .setPositiveButton(R.string.buy_now, (dialog, which) -> openItemList(dialog, which))
                            .setNegativeButton(R.string.not_now, null)
                            .setCancelable(false)
                            .create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            }
        }

        // Runs for both null and non-null users and has the final say on the promotional images:
        // they show only while the first-purchase window is open, with extra drawable padding on
        // the asset and count rows.
        if (isSubscriptionValid()) {
            firstPayIv1.setVisibility(View.VISIBLE);
            firstPayIv2.setVisibility(View.VISIBLE);

            assetView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding));
            countView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.padding));
        } else {
            firstPayIv1.setVisibility(View.GONE);
            firstPayIv2.setVisibility(View.GONE);

            assetView.setCompoundDrawablePadding(0);
            countView.setCompoundDrawablePadding(0);
        }
    }

    /**
     * Holds the open share sheet so the chat and timeline clicks can dismiss it; it is set to null
     * after either option is tapped.
     */
    private BottomSheetDialog shareDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both observers are tied to the fragment lifecycle, so LiveData delivers only while the
        // fragment is at least started, after onCreateView has bound the views that onChanged and
        // updateCount use.
        User.liveUser.observe(this, this);
        Count.liveCounts.observe(this, this::updateCount);
    }
    /**
     * A preferences file that holds only the first-sale flag, so clearSession can wipe it
     * entirely.
     */
    private static final String FIRST_SALE_PREF_NAME = "top.answer.assistant.FirstSale";

    /**
     * Key of the flag that stays true until the first-purchase dialog has been shown.
     */
    private static final String FIRST_SALE_PREF_KEY = "first";
}
