/*
 * Builds the home screen: a pull-to-refresh list of today's remaining timeline slots with their
 * prize apps, followed by a three-per-row grid of the user's saved apps, plus a notice line,
 * counters and overlay-permission controls. The adapter picks a view holder from each item's code.
 * loadData fetches config and timeline, then rebuilds the item list with addAppGrid. Tapping an
 * app or prize runs one gate (installed, overlay permission, then keys or login and paid or trial
 * status), stores pendingApp and launchIntent, and asks for screen capture. onActivityResult reads
 * those two fields after consent to start FloatWindowService and open the target, so they must be
 * set before requestScreenCapture is called.
 */
package top.answer.assistant.ui;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import top.answer.assistant.App;
import top.answer.assistant.R;
import top.answer.assistant.app.SavedApp;
import top.answer.assistant.config.Prefs;
import top.answer.assistant.remote.AppConfig;
import top.answer.assistant.model.AppPrize;
import top.answer.assistant.model.DayEntry;
import top.answer.assistant.model.DayEntryList;
import top.answer.assistant.model.StateHolder;
import top.answer.assistant.model.response.BaseResult;
import top.answer.assistant.model.response.ConfigListResult;
import top.answer.assistant.model.response.PrizeResult;
import top.answer.assistant.model.response.TextResult;
import top.answer.assistant.service.FloatWindowService;
import top.answer.assistant.user.Count;
import top.answer.assistant.user.User;
import top.answer.assistant.util.ApiService;
import top.answer.assistant.util.DisplayUtil;
import top.answer.assistant.util.DrawableUtil;
import top.answer.assistant.util.ForceUpdater;
import top.answer.assistant.util.PermissionUtil;
import top.answer.assistant.util.SafeSpannableBuilder;
import top.answer.assistant.util.ServiceFactory;
import top.answer.assistant.util.TokenStore;

/**
 * The fragment itself is the user LiveData observer and the click and refresh listener; the view
 * holders are inner classes so they can reach its fields and call requestScreenCapture and
 * startActivityForResult directly.
 */
public class HomeFragment extends Fragment implements Observer,
    SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

  /**
   * Intent started once screen-capture consent returns; each click path sets it just before
   * requestScreenCapture, and it is not cleared after use.
   */
  private Intent launchIntent;
  /**
   * App handed to FloatWindowService inside the StateHolder extra when capture consent returns;
   * always set together with launchIntent.
   */
  private SavedApp pendingApp;

  /**
   * Positive-button handler of the login prompts: switches MainActivity's tab host to index 1, and
   * does nothing if the host is another activity type or the tab host is null.
   */
  private static void selectMainTab(Activity activity, DialogInterface dialog, int which) {
    if (activity instanceof MainActivity && ((MainActivity) activity).tabHost != null) {
      ((MainActivity) activity).tabHost.setCurrentTab(1);
    }
  }

  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  /**
   * Binds one row of up to three saved apps; the first cell after the last app becomes an add
   * button, and a long press on an app offers deletion.
   */
  final class ProductsViewHolder extends BaseViewHolder<BaseResult>
      implements View.OnClickListener, View.OnLongClickListener {

    /**
     * The three lists are filled in the same cell order, so index i in each refers to the same
     * cell of the row.
     */
    private List<TextView> nameViews = new ArrayList<>();
    private List<View> flashViews = new ArrayList<>();
    private List<View> cellViews = new ArrayList<>();

    public ProductsViewHolder(View itemView) {
      super(itemView);

      cellViews.add(itemView.findViewById(R.id.cell1));
      cellViews.add(itemView.findViewById(R.id.cell2));
      cellViews.add(itemView.findViewById(R.id.cell3));

      nameViews.add(itemView.findViewById(R.id.product_name_tv0));
      nameViews.add(itemView.findViewById(R.id.product_name_tv1));
      nameViews.add(itemView.findViewById(R.id.product_name_tv2));

      flashViews.add(itemView.findViewById(R.id.flash1));
      flashViews.add(itemView.findViewById(R.id.flash2));
      flashViews.add(itemView.findViewById(R.id.flash3));

      // Flash icons share this holder's onClick; they are told apart from app labels by carrying a
      // String tag instead of a SavedApp.
      for (View flashView : flashViews) {
        flashView.setOnClickListener(this);
      }
    }

    @Override
    public void bind(BaseResult item, int position) {
      if (!(item instanceof ConfigListResult)) {
        return;
      }
      // configs is null for the trailing empty row that addAppGrid adds when the app count is a
      // multiple of three, which selects the else branch below.
      List<SavedApp> data = ((ConfigListResult) item).configs;

      if (data != null && !data.isEmpty()) {
        for (int i = 0; i < nameViews.size(); i++) {
          // Cells with i < data.size() hold an app, the cell at i == data.size() becomes the add
          // button and any later cell is hidden. Example: with one app, cell 0 shows it, cell 1 is
          // the add button and cell 2 is invisible.
          if (i < data.size()) {
            cellViews.get(i).setVisibility(View.VISIBLE);

            SavedApp app = data.get(i);
            TextView textView = nameViews.get(i);
            textView.setText(app.customLabel);

            // An app without a package name gets a generic icon and no flash icon; tapping it
            // later opens the home screen instead of a specific app.
            if (TextUtils.isEmpty(app.packageName)) {
              flashViews.get(i).setVisibility(View.INVISIBLE);
              Drawable icon = AppCompatResources.getDrawable(getActivity(),
                  R.drawable.ic_android_black_36dp);
              textView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            } else {
              flashViews.get(i).setVisibility(View.VISIBLE);
              // This label tag is what onClick puts into the flash hint dialog.
              flashViews.get(i).setTag(app.customLabel);

              Drawable icon = null;
              try {
                // Uses the installed app's own icon; if the package is not found,
                // NameNotFoundException falls back to a light-gray tinted info icon.
                icon = textView.getContext().getPackageManager().getApplicationIcon(
                        app.packageName);
              } catch (PackageManager.NameNotFoundException e) {
                icon = DrawableUtil.getTintedDrawable(textView.getContext(), R.drawable.ic_info_black_24dp,
                        Color.LTGRAY);
              }

              // setCompoundDrawables draws with the drawable's current bounds, so the icon is
              // sized here to an app_icon_size square; the intrinsic-bounds variant used in the
              // other branches takes the drawable's own size instead.
              int iconSize = getResources().getDimensionPixelSize(R.dimen.app_icon_size);
              icon.setBounds(0, 0, iconSize, iconSize);

              textView.setCompoundDrawables(null, icon, null, null);
            }
            // Tags and listeners are reset on every bind because RecyclerView reuses this view for
            // other rows, including rows where it was the add button.
            textView.setTag(app);
            textView.setOnClickListener(this);
            textView.setOnLongClickListener(this);
          } else if (i == data.size()) {
            cellViews.get(i).setVisibility(View.VISIBLE);
            flashViews.get(i).setVisibility(View.INVISIBLE);

            TextView textView = nameViews.get(i);
            textView.setText(R.string.more);
            Drawable addIcon = AppCompatResources.getDrawable(textView.getContext(),
                R.drawable.ic_add_box_black_24dp);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
            // Add button in a partly filled row; both add handlers start AddAppActivity with
            // request code 102, whose OK result makes onActivityResult rebuild the grid.
            textView.setOnClickListener(this::openAddAppFooter);
            textView.setOnLongClickListener(null);
          } else {
            // INVISIBLE rather than GONE, so the unused cells still take up their space in the
            // row.
            cellViews.get(i).setVisibility(View.INVISIBLE);
          }
        }
      } else {
        for (int i = 0; i < nameViews.size(); i++) {
          // With no apps in this row only the first cell is used, as an add button.
          if (i == 0) {
            cellViews.get(i).setVisibility(View.VISIBLE);
            flashViews.get(i).setVisibility(View.INVISIBLE);

            TextView textView = nameViews.get(i);
            textView.setText(R.string.more);
            Drawable addIcon = AppCompatResources.getDrawable(textView.getContext(),
                R.drawable.ic_add_box_black_24dp);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, addIcon, null, null);
            textView.setOnClickListener(this::openAddApp);
            textView.setOnLongClickListener(null);
          } else {
            cellViews.get(i).setVisibility(View.INVISIBLE);
          }
        }
      }
    }

    private void openAddApp(View view) {
      Intent intent = new Intent(HomeFragment.this.getActivity(), AddAppActivity.class);
      startActivityForResult(intent, 102);
    }

    private void openAddAppFooter(View view) {
      Intent intent = new Intent(HomeFragment.this.getActivity(), AddAppActivity.class);
      startActivityForResult(intent, 102);
    }

    /**
     * Handles taps on app labels and flash icons; the add buttons have their own handlers.
     */
    @Override
    public void onClick(View v) {
      Activity activity = getActivity();
      if (activity == null) {
        return;
      }

      // A required update blocks every path below, the flash hint included.
      if (ForceUpdater.isForceUpdateNeeded()) {
        Toast.makeText(activity, R.string.version_too_low, Toast.LENGTH_LONG).show();
        return;
      }

      // A flash icon carries the app label as a String tag and only shows a hint naming that app.
      if (v.getTag() instanceof String) {
        new AlertDialog.Builder(v.getContext())
            .setMessage(getString(R.string.flash_hint, v.getTag()))
            .setPositiveButton(R.string.ok, null)
            .show();
        return;
      }

      // Any other view reaching here is an app label whose tag bind set to a SavedApp.
      final SavedApp app = (SavedApp) v.getTag();

      // Checks run in a fixed order: overlay permission, then TokenStore.hasKeys, which skips the
      // login and time checks, then login, then paid, valid time or free trial. Only the passing
      // branches set pendingApp and launchIntent before requesting capture.
      if (TextUtils.isEmpty(app.packageName)) {
        if (!PermissionUtil.hasOverlayPermission(HomeFragment.this.getContext())) {
          showPermissionDialog();
        } else if (TokenStore.hasKeys) {
          pendingApp = app;
          // With no package to open, the launch intent targets the home screen.
          launchIntent = new Intent(Intent.ACTION_MAIN);
          launchIntent.addCategory(Intent.CATEGORY_HOME);
          requestScreenCapture();
        } else if (!User.isLoggedIn()) {
            // Not logged in: this prompt's OK button switches to tab 1 through selectMainTab.
            new AlertDialog.Builder(activity)
                .setMessage(R.string.login_hint)
                .setPositiveButton(R.string.ok, (d, i) -> selectMainTab(activity, d, i))
                .setNegativeButton(R.string.cancel, null)
                .show();
          } else if (User.isPaid() || User.isTimeValid() || DisplayUtil.isFreeTrial()) {
            pendingApp = app;
            launchIntent = new Intent(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_HOME);
            requestScreenCapture();
          } else {
            // Logged in, but neither paid, within valid time nor on free trial.
            new AlertDialog.Builder(activity)
                .setMessage(R.string.no_time_hint)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
          }
      } else {
        // An app with a package name must also be installed, checked before the permission; the
        // toast joins a fixed prefix with the app's label.
        if (!DisplayUtil.isPackageInstalled(activity, app.packageName)) {
          Toast.makeText(activity, "请先安装" + app.customLabel, Toast.LENGTH_SHORT).show();
        } else if (!PermissionUtil.hasOverlayPermission(HomeFragment.this.getContext())) {
          showPermissionDialog();
        } else if (TokenStore.hasKeys) {
          pendingApp = app;
          // getLaunchIntentForPackage returns null for a package without a launchable activity;
          // onActivityResult then starts the service but opens no app.
          launchIntent = activity.getPackageManager().getLaunchIntentForPackage(app.packageName);
          requestScreenCapture();
        } else if (!User.isLoggedIn()) {
            new AlertDialog.Builder(activity)
                .setMessage(R.string.login_hint)
                .setPositiveButton(R.string.ok, (d, i) -> selectMainTab(activity, d, i))
                .setNegativeButton(R.string.cancel, null)
                .show();
        } else if (User.isPaid() || User.isTimeValid() || DisplayUtil.isFreeTrial()) {
            pendingApp = app;
            launchIntent = activity.getPackageManager().getLaunchIntentForPackage(app.packageName);
            requestScreenCapture();
          } else {
            new AlertDialog.Builder(activity)
                .setMessage(R.string.no_time_hint)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
          }
      }
    }

    /**
     * Removes the app from the shared saved list and persists it, then rebuilds the grid part of
     * the adapter through refreshList before closing the sheet.
     */
    private void deleteApp(SavedApp app, BottomSheetDialog dialog, View view) {
      SavedApp.savedApps.remove(app);
      SavedApp.save();
      refreshList();
      dialog.dismiss();
    }

    /**
     * Only labels tagged with a SavedApp open the menu; the add buttons had their long-click
     * listener cleared in bind, and returning false leaves the event unhandled.
     */
    @Override
    public boolean onLongClick(View v) {
      final SavedApp app = (SavedApp) v.getTag();
      if (app != null) {
        final BottomSheetDialog dialog = new BottomSheetDialog(HomeFragment.this.getActivity());
        dialog.setContentView(R.layout.app_menu);
        dialog.findViewById(R.id.delete).setOnClickListener(view ->
                ProductsViewHolder.this.deleteApp(app, dialog, view)
        );
        dialog.show();
        return true;
      }
      return false;
    }
  }

  /**
   * Binds one prize item from the timeline; a tap runs the same launch gate as saved apps, keyed
   * on the prize's package.
   */
  final class ProductViewHolder extends BaseViewHolder<BaseResult> implements View.OnClickListener {

    View root;
    TextView nameText;
    ImageView iconView;

    public ProductViewHolder(View itemView) {
      super(itemView);
      root = itemView.findViewById(R.id.root);
      root.setOnClickListener(this);
      nameText = itemView.findViewById(R.id.act_name_tv);
      iconView = itemView.findViewById(R.id.act_icon_iv);
    }

    @Override
    public void bind(BaseResult data, int position) {
      if (!(data instanceof PrizeResult)) {
        return;
      }
      PrizeResult result = (PrizeResult) data;

      // Builds text of the form "name | award", where only the award part is drawn at 12dp
      // converted to pixels.
      SafeSpannableBuilder builder = new SafeSpannableBuilder(result.prize.name)
          .append(" | ");
      String award = getString(R.string.award, result.prize.prize);
      int textSize = (int) DisplayUtil.dpToPx(HomeFragment.this.getContext(), 12.0F);
      if (!TextUtils.isEmpty(award)) {
        // start marks where the award text begins, so the size span covers just that part.
        int start = builder.length();
        builder.append(award);
        builder.setSpan(new AbsoluteSizeSpan(textSize), start, builder.length(),
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }
      nameText.setText(builder);

      // Picasso loads the prize icon asynchronously into the reused ImageView.
      Picasso.with(getActivity())
          .load(result.prize.icon)
          .into(iconView, null);

      // The whole result is stored on root so onClick can read the prize's package and name.
      root.setTag(result);
    }

    @Override
    public void onClick(View v) {
      final Activity activity = getActivity();
      if (activity == null) {
        return;
      }

      // Checks run as: installed, overlay permission, then the same keys, login and paid-or-trial
      // chain as saved apps.
      PrizeResult result = (PrizeResult) v.getTag();
      if (!DisplayUtil.isPackageInstalled(activity, result.prize.packageName)) {
        Toast.makeText(activity, "请先安装" + result.prize.name, Toast.LENGTH_SHORT).show();
        return;
      }

      if (!PermissionUtil.hasOverlayPermission(HomeFragment.this.getContext())) {
        showPermissionDialog();
        return;
      }

      // Reuses the saved entry for this package if there is one, so its custom label reaches the
      // service; otherwise a temporary SavedApp is built from the prize and is not added to
      // SavedApp.savedApps here.
      SavedApp app = SavedApp.findByPackage(result.prize.packageName);
      if (app == null) {
        app = new SavedApp();
        app.packageName = result.prize.packageName;
        app.customLabel = result.prize.name;
      }

      if (TokenStore.hasKeys) {
        pendingApp = app;
        launchIntent = activity.getPackageManager()
            .getLaunchIntentForPackage(pendingApp.packageName);
        requestScreenCapture();
      } else if (!User.isLoggedIn()) {
          new AlertDialog.Builder(activity)
              .setMessage(R.string.login_hint)
              .setPositiveButton(R.string.ok, (d, i) -> selectMainTab(activity, d, i))
              .setNegativeButton(R.string.cancel, null)
              .show();
        } else if (User.isPaid() || User.isTimeValid() || DisplayUtil.isFreeTrial()) {
          pendingApp = app;
          launchIntent = activity.getPackageManager()
              .getLaunchIntentForPackage(pendingApp.packageName);
          requestScreenCapture();
        } else {
          new AlertDialog.Builder(activity)
              .setMessage(R.string.no_time_hint)
              .setPositiveButton(R.string.ok, null)
              .setNegativeButton(R.string.cancel, null)
              .show();
        }
    }
  }

  /**
   * Binds a timeline header showing the slot's time text.
   */
  final class StartTimeViewHolder extends BaseViewHolder<BaseResult> {

    TextView startTimeText;
    View topLine;

    public StartTimeViewHolder(View itemView) {
      super(itemView);
      startTimeText = itemView.findViewById(R.id.start_time_tv);
      topLine = itemView.findViewById(R.id.top_line);
    }

    @Override
    public void bind(BaseResult data, int position) {
      if (data instanceof TextResult) {
        TextResult result = (TextResult) data;
        startTimeText.setText(result.text);
        // The top connector line is hidden only for the item at list position 0.
        if (position == 0) {
          topLine.setVisibility(View.INVISIBLE);
        } else {
          topLine.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * The end-of-timeline item (code 2) and the divider (code 3) carry no data, so their bind
   * methods are empty.
   */
  final class BottomViewHolder extends BaseViewHolder<BaseResult> {

    public BottomViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    public void bind(BaseResult data, int position) {
    }
  }

  final class DividerViewHolder extends BaseViewHolder<BaseResult> {

    public DividerViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    public void bind(BaseResult data, int position) {
    }
  }

  // View types: 0 start time, 1 prize, 2 bottom, 3 divider, otherwise a row of saved apps
  final class ProductAdapter extends RecyclerView.Adapter {

    /**
     * Shared with refreshList, which edits this list in place and then calls notifyDataSetChanged
     * itself.
     */
    private List<BaseResult> data;

    public void setData(List<BaseResult> list) {
      // A null or empty list is ignored and the previous items stay shown; loadData always passes
      // at least the divider and app rows from addAppGrid.
      if (list != null && !list.isEmpty()) {
        this.data = list;
        notifyDataSetChanged();
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Four layouts are inflated with a null parent; only the app-row layout gets the
      // RecyclerView as parent, so only its layout parameters from XML are applied.
      if (viewType == 0) {
        final View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.start_time_item, null);
        return new StartTimeViewHolder(view);
      } else if (viewType == 1) {
        final View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.product_item, null);
        return new ProductViewHolder(view);
      } else if (viewType == 2) {
        final View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.bottom_item, null);
        return new BottomViewHolder(view);
      } else if (viewType == 3) {
        final View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.divider_item, null);
        return new DividerViewHolder(view);
      } else {
        final View view = LayoutInflater.from(getActivity())
            .inflate(R.layout.products_item, parent, false);
        return new ProductsViewHolder(view);
      }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((BaseViewHolder) holder).bind(data.get(position), position);
    }

    @Override
    public int getItemViewType(int position) {
      if (data != null && !data.isEmpty()) {
        // Each item's own code is its view type, so the BaseResult decides which holder draws it.
        return data.get(position).code;
      }
      return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
      return data == null ? 0 : data.size();
    }
  }

  /**
   * Common base so onBindViewHolder can call bind without knowing the concrete holder.
   */
  abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
      super(itemView);
    }

    public abstract void bind(T data, int position);
  }

  private View rootView;
  private SwipeRefreshLayout swipeLayout;
  private RecyclerView productList;
  private ProductAdapter adapter;

  private Button startButton;
  private TextView todayCountView;
  private TextView remainCountView;
  private TextView noticeView;
  private Button tryButton;

  private View remainLayout;
  private View divider;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registered once per fragment instance; LiveData delivers to onChanged only while the
    // fragment is started, after onCreateView has set the views it touches.
    User.liveUser.observe(this, this);
  }

  @Override
  public void onChanged(@Nullable Object o) {
    // Paid users do not see the remaining-count block or the divider.
    if (User.isPaid()) {
      divider.setVisibility(View.GONE);
      remainLayout.setVisibility(View.GONE);
    } else {
      divider.setVisibility(View.VISIBLE);
      remainLayout.setVisibility(View.VISIBLE);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Logged on every onCreateView call, before the cached-view check below.
    Answers.getInstance().logContentView(new ContentViewEvent()
        .putContentName(getString(R.string.answer))
        .putContentType("Page")
        .putContentId("HomeFragment"));

    // The inflated view is kept across view recreation, so the listeners, adapter and count
    // observer below are set up only once per fragment instance.
    if (rootView != null) {
      return rootView;
    }

    rootView = inflater.inflate(R.layout.home_fragment, container, false);

    noticeView = rootView.findViewById(R.id.notice);
    // The fragment is the first click target; loadData replaces it with a link opener once a
    // notice with text arrives.
    noticeView.setSelected(true);
    noticeView.setOnClickListener(this);


    remainCountView = rootView.findViewById(R.id.remain_total_count);
    remainLayout = rootView.findViewById(R.id.remain_layout);
    divider = rootView.findViewById(R.id.divider);
    startButton = rootView.findViewById(R.id.start_btn);
    startButton.setOnClickListener(this);
    todayCountView = rootView.findViewById(R.id.today_total_count);
    productList = rootView.findViewById(R.id.product_list);
    tryButton = rootView.findViewById(R.id.try_tv);
    tryButton.setCompoundDrawablesWithIntrinsicBounds(null, null, DrawableUtil
        .getTintedDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp, Color.WHITE),
        null);
    swipeLayout = rootView.findViewById(R.id.swipe_layout);

    adapter = new ProductAdapter();
    productList.setAdapter(adapter);
    productList.setLayoutManager(new LinearLayoutManager(getActivity()));

    // Reset here; onResume, which runs after this, sets it from the live permission state.
    permissionGranted = false;

    tryButton.setOnClickListener(this);
    swipeLayout.setOnRefreshListener(this);
    swipeLayout.setColorSchemeResources(R.color.colorPrimary);
    // The spinner stays on until the timeline request succeeds or fails.
    swipeLayout.setRefreshing(true);

    // The app grid is shown right away, before any network data arrives.
    List<BaseResult> data = new ArrayList<>();
    addAppGrid(data);
    adapter.setData(data);

    // Each count update refills the remaining and today counters through updateCounts.
    Count.liveCounts.observe(HomeFragment.this, list -> updateCounts(list));
    loadData(false);

    return rootView;
  }

  private void loadData(boolean refresh) {
    // The OCR token is refreshed only when missing, while the user OCR token is refreshed on every
    // load.
    if (!TokenStore.hasOcrToken()) {
      TokenStore.refreshOcrToken();
    }
    TokenStore.refreshUserOcrToken();

    // A pull-to-refresh asks for max-age=0; the first load allows max-age=600, so a cached copy
    // can be used.
    final String cacheControl = refresh ? "max-age=0" : "max-age=600";
    ServiceFactory.create(ApiService.class).getConfig(cacheControl)
        .enqueue(new Callback<JsonObject>() {
          @Override
          public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            // The response can arrive after the fragment has detached, in which case nothing is
            // touched.
            if (getActivity() == null) {
              return;
            }

            if (response.isSuccessful()) {
              JsonObject object = response.body();
              if (object != null) {
                // A non-null body replaces the static AppConfig.config.
                AppConfig.config = object;
              }

              // The notice is shown only when notice.text is a non-empty string; a missing text, a
              // wrong type or any other parse exception hides it. link is optional and may reach
              // WebActivity as null.
              if (object != null && object.has("notice")) {
                try {
                  JsonObject notice = object.get("notice").getAsJsonObject();
                  String text = notice.get("text").getAsString();
                  String link = notice.has("link") ? notice.get("link").getAsString() : null;
                  if (!TextUtils.isEmpty(text)) {
                    noticeView.setText(text);
                    noticeView.setVisibility(View.VISIBLE);
                    noticeView.setOnClickListener(v -> openLink(link, v));
                  } else {
                    noticeView.setVisibility(View.GONE);
                  }
                } catch (Exception e) {
                  noticeView.setVisibility(View.GONE);
                }
              } else {
                noticeView.setVisibility(View.GONE);
              }
            }
          }

          private void openLink(String link, View view) {
            WebActivity.start(getActivity(), link);
          }

          // A failed config request leaves the notice and AppConfig.config as they were.
          @Override
          public void onFailure(Call<JsonObject> call, Throwable t) {
          }
        });

    ServiceFactory.create(ApiService.class).getTimeline(cacheControl)
        .enqueue(new Callback<DayEntryList>() {
          @Override
          public void onResponse(Call<DayEntryList> call, Response<DayEntryList> response) {
            // The spinner is stopped first, whatever the outcome.
            swipeLayout.setRefreshing(false);

            List<BaseResult> list;
            // On an error response or empty body a toast is shown and the adapter keeps its
            // current items.
            if (!response.isSuccessful() || response.body() == null) {
              FragmentActivity activity = getActivity();
              if (activity == null) {
                return;
              }
              Toast.makeText(activity, R.string.refresh_fail, Toast.LENGTH_SHORT).show();
              return;
            } else {
              DayEntryList entryList = response.body();
              // Timeline items are built only when the first entry's day equals today formatted as
              // yyyyMMdd with Locale.US; otherwise list stays empty and only the app grid is
              // shown.
              if (entryList != null && !entryList.isEmpty()) {
                list = new ArrayList<>();
                DayEntry first = entryList.get(0);
                if (first != null) {
                  String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                  if (today.equals(first.day)) {
                    for (DayEntry entry : entryList) {
                      // Each kept entry yields a header (code 0) with its time, followed by one
                      // prize item (code 1) per AppPrize.
                      if (!isRecent(entry)) {
                        TextResult tr = new TextResult();
                        tr.code = 0;
                        tr.text = entry.time;
                        list.add(tr);
                        if (entry.data != null && !entry.data.isEmpty()) {
                          for (AppPrize ap : entry.data) {
                            PrizeResult pr = new PrizeResult();
                            pr.code = 1;
                            pr.prize = ap;
                            pr.label = entry.time;
                            list.add(pr);
                          }
                        }
                      }
                    }
                  }
                }
              } else {
                list = null;
              }
            }

            // A non-empty timeline is closed with an end item (code 2); addAppGrid then appends
            // the divider and app rows, so setData always gets a non-empty list.
            if (list == null || list.isEmpty()) {
              list = new ArrayList<>();
            } else {
              TextResult result = new TextResult();
              result.code = 2;
              list.add(result);
            }

            addAppGrid(list);
            adapter.setData(list);
          }

          @Override
          public void onFailure(Call<DayEntryList> call, Throwable t) {
            // On a network failure the existing items stay, as with an error response.
            swipeLayout.setRefreshing(false);

            FragmentActivity activity = getActivity();
            if (activity == null) {
              return;
            }
            Toast.makeText(activity, R.string.refresh_fail, Toast.LENGTH_SHORT).show();
          }
        });
  }

  /**
   * Returns true when entry.time, read as hour:minute, is strictly earlier than the time of day
   * fifteen minutes ago; loadData drops such entries. Example: at 20:30 the cutoff is 20:15, so
   * 20:10 and 19:59 return true while 20:15 and 21:00 return false.
   */
  static boolean isRecent(DayEntry entry) {
    // 1000 * 60 * 15 is 900000 ms, fifteen minutes.
    long before = System.currentTimeMillis() - 1000 * 60 * 15;
    Date target = new Date(before);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(target);
    int minute = calendar.get(Calendar.MINUTE);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);

    boolean isRecent = false;
    try {
      // Only hour and minute are compared, never the date; at 00:05 the cutoff is 23:50, so nearly
      // every entry of the new day counts as earlier.
      String[] parts = entry.time.split(":");
      int h = Integer.valueOf(parts[0]);
      int m = Integer.valueOf(parts[1]);
      if (h < hour) {
        isRecent = true;
      } else if (h == hour) {
        isRecent = m < minute;
      }
    } catch (Exception e) {
      // A null time, or a text that is not two integers split by a colon, leaves the result false,
      // so loadData keeps the entry.
      e.printStackTrace();
    }
    return isRecent;
  }

  /**
   * Overlay-permission state as found by the last onResume; the try_tv handler also re-checks the
   * live state.
   */
  private boolean permissionGranted;
  /**
   * Built on first use and shown again on each later need.
   */
  private AlertDialog permissionDialog;

  /**
   * Shows the permission dialog only when the overlay permission is currently missing.
   */
  private void checkPermission() {
    if (!PermissionUtil.hasOverlayPermission(getContext())) {
      showPermissionDialog();
    }
  }

  /**
   * Closes the dialog before opening the system overlay settings; onResume reads the permission
   * again when the user returns.
   */
  private void openFloatSettings(DialogInterface dialog, int which) {
    dialog.dismiss();
    PermissionUtil.openOverlaySettings(getActivity());
  }

  // Appends a divider, then the saved apps three per row, plus an empty row when the last row is full
  private static void addAppGrid(List<BaseResult> data) {
    // Rows follow the order of the shared SavedApp.savedApps.
    List<SavedApp> list = SavedApp.savedApps;
    TextResult tr = new TextResult();
    tr.code = 3;
    data.add(tr);
    int i = 0;
    while (i < list.size()) {
      ConfigListResult apps = new ConfigListResult();
      apps.code = 4;
      // Java evaluates subList's arguments left to right, so the start is the old i and i then
      // grows by three before min is taken. Example: with 4 apps the rows are [0,3) and [3,4) and
      // i ends at 6.
      List<SavedApp> subList = new ArrayList<>(
          list.subList(i, Math.min(i = i + 3, list.size())));
      apps.configs = subList;
      data.add(apps);
    }
    // i equals the size only when the count is a multiple of three, zero included; a row with null
    // configs is then added so an add button still appears. With 3 apps: one full row plus this
    // row; with 4 apps the second row already has a free cell.
    if (i == list.size()) {
      ConfigListResult apps = new ConfigListResult();
      apps.code = 4;
      data.add(apps);
    }
  }

  private void showPermissionDialog() {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      return;
    }

    // Built with the current activity on first use; it cannot be cancelled by back or an outside
    // tap, only by its buttons.
    if (permissionDialog == null) {
      permissionDialog = new AlertDialog.Builder(activity)
          .setCancelable(false)
          .setMessage(R.string.check_float_window_hint)
          .setPositiveButton(R.string.open_now, (d, i) -> HomeFragment.this.openFloatSettings(d, i))
          .setNegativeButton(R.string.cancel, (d, i) -> dismissDialog(d, i))
          .create();
    }
    permissionDialog.show();
  }

  private void updateCounts(List list) {
    // The remaining count comes from Count.sumBits over the observed list; the today text is
    // refreshed from Prefs.PREF.netType at the same time.
    int remains = Count.sumBits(list);
    remainCountView.setText(getString(R.string.count1, remains));
    todayCountView.setText(getString(R.string.n_questions, Prefs.PREF.netType));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.try_tv:
        // try_tv is only visible when onResume found the permission; the live re-check covers a
        // permission revoked since then.
        if (permissionGranted) {
          if (!PermissionUtil.hasOverlayPermission(getContext())) {
            showPermissionDialog();
          } else {
            // Try-out mode opens GuideActivity in this app and gives the service a SavedApp naming
            // this app's own package.
            launchIntent = new Intent(getActivity(), GuideActivity.class);
            pendingApp = new SavedApp();
            pendingApp.packageName = App.instance.getPackageName();
            pendingApp.customLabel = getString(R.string.try_it_out);

            requestScreenCapture();
          }
        } else {
          checkPermission();
        }
        break;
      case R.id.start_btn:
        // Always prompts when the permission is missing; the manual dialog shows only if the
        // permission was held at the last onResume.
        checkPermission();
        if (permissionGranted) {
          new AlertDialog.Builder(v.getContext())
              .setTitle(R.string.manual)
              .setMessage(R.string.add_app_hint)
              .setPositiveButton(R.string.ok, null)
              .show();
        }
        break;
    }
  }

  @Override
  public void onRefresh() {
    loadData(true);
  }

  /**
   * Opens the system screen-capture consent screen under request code 101; returns silently when
   * there is no activity or no MediaProjectionManager.
   */
  protected final void requestScreenCapture() {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    MediaProjectionManager mediaProjectionManager =
        (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    if (mediaProjectionManager == null) {
      return;
    }

    startActivityForResult(
        mediaProjectionManager.createScreenCaptureIntent(), 101);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 101:
        // Only a granted consent that came with result data goes on.
        if (resultCode == Activity.RESULT_OK && data != null) {
          // The consent result is stored on FloatWindowService before the start intent is sent.
          FloatWindowService.setPermissionIntent(data);

          Activity activity = getActivity();
          if (activity != null) {
            Intent intent = new Intent(activity, FloatWindowService.class);
            // The StateHolder under the PackageChange extra carries pendingApp when one was
            // chosen; otherwise payload stays unset.
            StateHolder stateHolder = new StateHolder(true);

            if (pendingApp != null) {
              stateHolder.payload = pendingApp;
            }

            intent.putExtra("PackageChange", stateHolder);
            activity.startService(intent);
          }

          if (launchIntent != null) {
            // FLAG_ACTIVITY_NEW_TASK makes the target start in its own task.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
          }
        }
        break;
      case 102:
        // 102 comes from AddAppActivity; only an OK result rebuilds the grid.
        if (resultCode == Activity.RESULT_OK) {
          refreshList();
        }
        break;
    }
  }

  /**
   * Cuts the list at the divider item (code 3) from addAppGrid and appends a fresh divider and
   * rows, keeping the timeline items above it. Example: [header, prize, end, divider, row] becomes
   * [header, prize, end] and then gets a new divider and rows.
   */
  private void refreshList() {
    // After minusCount removes everything from i on, the size equals i, so the loop ends without
    // visiting removed items.
    for (int i = 0; i < adapter.data.size(); i++) {
      BaseResult data = adapter.data.get(i);
      if (data.code == 3) {
        minusCount(adapter, i);
      }
    }
    addAppGrid(adapter.data);
    adapter.notifyDataSetChanged();
  }

  // Drops every item from the given index to the end of the list
  private static void minusCount(ProductAdapter adapter, int i) {
    // Callers pass an index inside the list, so the do-while removes at least that item; each
    // removal shifts the next item into index i.
    do {
      adapter.data.remove(i);
    } while (i < adapter.data.size());
  }

  @Override
  public void onResume() {
    super.onResume();
    todayCountView.setText(getString(R.string.n_questions, Prefs.PREF.netType));
    // Recomputed on every resume, so a permission granted in system settings takes effect when the
    // user comes back.
    permissionGranted = false;
    if (!PermissionUtil.hasOverlayPermission(getContext())) {
      startButton.setText(R.string.request_float_permission);
    } else {
      permissionGranted = true;
      startButton.setText(R.string.permission_granted_running);
    }
    // The try button is offered only while the overlay permission is held.
    if (permissionGranted) {
      tryButton.setVisibility(View.VISIBLE);
    } else {
      tryButton.setVisibility(View.GONE);
    }
  }
}
