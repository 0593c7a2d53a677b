/*
 * Runs a floating overlay that shows search progress, the recognized question, two columns of
 * results and recommended answers, and can shrink to a small icon with speech bubbles. bindApp
 * builds window parameters, restoring a saved rectangle for the bound app's key, and adds the view
 * to the WindowManager. The touch handlers then edit those same windowParams and push them with
 * updateViewLayout. AnswerListener callbacks fill ResultAdapter and the recommendation texts, and
 * a MainHandler delivers delayed messages for restoring, cooldown, bubble hiding and icon hints.
 * windowParams is only set by bindApp, so dragging, resizing and menu toggling need bindApp to
 * have run first.
 */
package top.answer.assistant.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import top.answer.assistant.App;
import top.answer.assistant.R;
import top.answer.assistant.app.SavedApp;
import top.answer.assistant.config.Prefs;
import top.answer.assistant.model.TextPayload;
import top.answer.assistant.search.AnswerProvider;
import top.answer.assistant.search.AnswerProviderFactory.ProviderType;
import top.answer.assistant.util.DisplayUtil;
import top.answer.assistant.util.DrawableUtil;
import top.answer.assistant.util.MainHandler;

/**
 * Acts as the click listener for the icons registered with this, as the receiver of answer
 * callbacks, and as the callback for its own MainHandler.
 */
public final class FloatWindowView
    extends RelativeLayout
    implements View.OnClickListener, AnswerProvider.AnswerListener, MainHandler.MessageCallback {

    /**
     * Height in pixels of the menu strip, 40 dp. It is added to the window height when the menu is
     * shown and removed when it is hidden.
     */
    public int menuHeight;
    /**
     * Starts at 22% of the screen height. createLayoutParams replaces it with the height it
     * chooses, and each resize drag replaces it with the current height.
     */
    private int defaultHeight;
    /**
     * Full-view height captured by showSmallView and put back by restoreFullView.
     */
    private int savedHeight;
    private ResultAdapter resultAdapter;
    private int screenWidth;
    private int screenHeight;
    /**
     * Together with maxHeight, bounds a resize drag to between 10% and 90% of the screen height,
     * for example 200 and 1800 px on a 2000 px tall screen.
     */
    private int minHeight;
    private int maxHeight;
    
    private PopupWindow productPopup;
    private TextView labelText;
    public TextView waitHintText;
    public View hintContainer;
    public RecyclerView resultRecycler;
    private ImageView screenShotIcon;
    private TextView welcomeText;
    public TextView answerOptionText;
    public View menuLayout;
    
    private ImageView settingsIcon;
    private ImageView recommendSwitchIcon;
    public TextView modeSwitchText;
    
    private TextView iconView;
    private TextView leftBubbleText, rightBubbleText;
    private View smallView;
    private ImageView heightChangeIcon;
    private ImageView closeIcon;
    private TextView leftRecommendText;
    private TextView rightRecommendText;
    /**
     * Collects every non-empty named or titled recommendation, one per line, for the small-view
     * bubble. resetResults clears it.
     */
    SpannableStringBuilder recommendBuffer = new SpannableStringBuilder();
    public View mainView;
    
    /**
     * The press and release positions are shared by both touch handlers, which use them to tell a
     * tap from a drag.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    
    /**
     * In milliseconds. It is both the gap within which a second tap counts as a double tap and the
     * delay before a single tap restores the full view.
     */
    private static long clickInterval = 200;
    
    /**
     * When false, onTouchEvent consumes touches without moving the window.
     */
    private boolean movable = true;
    /**
     * Drag bounds: x from 0 to the screen width, y from the status bar height (or 80) to the
     * screen height minus the view height.
     */
    private int minX = 0;
    private int maxX = 0;
    private int minY = 0;
    private int maxY = 0;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    /**
     * Starts at -1 so that the first tap is always treated as a single tap.
     */
    private long lastClickTime;
    private MainHandler handler;
    private long touchDownTime;
    /**
     * True while an edge-snap animation runs. onTouchEvent ignores every touch until the animation
     * ends.
     */
    private boolean animating;
    private int highlightColor;
    private int pointColor;
    /**
     * True between windowManager.addView in bindApp and removeFromWindow. It guards the view swaps
     * and the animator updates, since both call updateViewLayout.
     */
    public boolean attached;
    /**
     * Its key selects the saved window rectangle, and a language of 1 forces BINGI mode.
     */
    public SavedApp appInfo;
    
    public interface OnFloatViewClickListener {

    }

    /**
     * Callbacks to the owner when a search starts, when the window hides or closes, when an app is
     * picked and when the mode changes.
     */
    public interface OnFloatActionListener {

        void onSearchStarted();

        /**
         * Receives the argument given to showWaiting: true from the close icon, false from picking
         * an app.
         */
        void onHidden(boolean show);

        void onClose();

        void onAppSelected(SavedApp app);

        void onModeChanged(String mode);
    }

    private OnFloatViewClickListener clickListener;
    private OnFloatActionListener floatListener;
    
    /**
     * Sets the recommend heading and shows the answer, a placeholder when the answer is empty, or
     * the switch-off text when recommendations are off. Whatever the switch says, it then forwards
     * the answer to the bubble, which is only shown when the small view is up.
     */
    public final void showAnswer(SpannableString answer) {
        welcomeText.setText(R.string.recommend_answer);
        answerOptionText.setVisibility(View.VISIBLE);
        if (Prefs.PREF.isRecommendSwitch()) {
            if (!TextUtils.isEmpty(answer)) {
                answerOptionText.setText(answer);
            } else {
                answerOptionText.setText(R.string.recommend_switch_off3);
            }
        } else {
            answerOptionText.setText(R.string.recommend_switch_off2);
        }
        showRecommend(answer);
    }

    /**
     * Measures the screen and derives the drag and size bounds, then wires up both layouts. Only
     * mainView is added here; smallView stays detached until showSmallView. windowParams remains
     * null until bindApp.
     */
    public FloatWindowView(Context context) {
        super(context);
        this.lastClickTime = -1L;
        highlightColor = App.instance.getResources().getColor(R.color.orange_light);
        pointColor = App.instance.getResources().getColor(R.color.possible_result_points);
        handler = new MainHandler(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = DisplayUtil.getScreenWidth(windowManager);
        screenHeight = DisplayUtil.getScreenHeight(windowManager);
        maxX = screenWidth;
        maxY = screenHeight;
        minY = DisplayUtil.getStatusBarHeight(context);
        // On a 2000 px tall screen this gives a minHeight of 200, a maxHeight of 1800 and, below,
        // a defaultHeight of 440.
        minHeight = (int) (screenHeight * 0.1f);
        maxHeight = (int) (screenHeight * 0.9f);

        menuHeight = (int) DisplayUtil.dpToPx(context, 40);
        // If no status bar height is reported, a fixed 80 px keeps the window from being dragged
        // to the very top.
        if (minY <= 0) {
            minY = 80;
        }
        defaultHeight = (int) (screenHeight * 0.22f);

        // Inflated without attaching, so that addView below can attach it with MATCH_PARENT
        // parameters.
        mainView = LayoutInflater.from(context).inflate(R.layout.float_view_layout, this, false);
        resultRecycler = mainView.findViewById(R.id.search_result_recycler);
        resultAdapter = new ResultAdapter();
        resultRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        resultRecycler.setAdapter(resultAdapter);
        ImageView sizeChangeIcon = mainView.findViewById(R.id.change_size_iv);
        answerOptionText = mainView.findViewById(R.id.answer_option_tv);
        welcomeText = mainView.findViewById(R.id.welcome_tv);
        labelText = mainView.findViewById(R.id.label_tv);
        sizeChangeIcon.setOnClickListener(this);
        labelText.setOnClickListener(this);
        ImageView menuIcon = mainView.findViewById(R.id.menu_iv);
        menuLayout = mainView.findViewById(R.id.menu_layout);
        menuIcon.setOnClickListener(v -> onMenuClick(v));
        screenShotIcon = mainView.findViewById(R.id.screen_shot_big_iv);
        screenShotIcon.setOnClickListener(searchClickListener);
        settingsIcon = mainView.findViewById(R.id.settings_iv);
        settingsIcon.setImageDrawable(DrawableUtil.getTintedDrawable(getContext(), R.drawable.ic_settings_black_24dp, Color.WHITE));
        settingsIcon.setOnClickListener(v -> onSettingsClick(v));
        settingsIcon.setVisibility(VISIBLE);
        recommendSwitchIcon = mainView.findViewById(R.id.recommend_switch_iv);
        boolean recommendSwitch = Prefs.PREF.isRecommendSwitch();
        recommendSwitchIcon.setImageDrawable(DrawableUtil.getTintedDrawable(getContext(), 
                recommendSwitch ? R.drawable.ic_visibility_black_24dp : R.drawable.ic_visibility_off_black_24dp,
                Color.WHITE));
        recommendSwitchIcon.setOnClickListener(this);
        modeSwitchText = mainView.findViewById(R.id.mode_switch_iv);
        refreshModeLabel();
        modeSwitchText.setOnClickListener(this);
        ImageView dragIcon = mainView.findViewById(R.id.drag_iv);
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mainView, params);

        // Inflated with no parent. showSmallView later adds it in place of mainView.
        smallView = LayoutInflater.from(context).inflate(R.layout.small_sized_float, null);
        iconView = smallView.findViewById(R.id.icon_view);
        leftBubbleText = smallView.findViewById(R.id.left_bubble_tv);
        rightBubbleText = smallView.findViewById(R.id.right_bubble_tv);

        waitHintText = mainView.findViewById(R.id.wait_hint_tv);
        hintContainer = mainView.findViewById(R.id.hint_container);
        // Assigned here. applyMode returns early while this field is still null.
        hebingRecommendLayout = mainView.findViewById(R.id.hebing_recommend_layout);
        leftRecommendText = mainView.findViewById(R.id.left_recommend_tv);
        rightRecommendText = mainView.findViewById(R.id.right_recommend_tv);
        closeIcon = mainView.findViewById(R.id.close_iv);
        closeIcon.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_close_white_24dp));
        closeIcon.setOnClickListener(v -> onCloseClick(v));
        heightChangeIcon = mainView.findViewById(R.id.height_change_iv);
        // The listener always returns true, so drags on this handle resize the window and never
        // reach onTouchEvent, which would move it.
        heightChangeIcon.setOnTouchListener((v, event) -> onHeightDrag(v, event));
    }

    // Dragging the handle resizes the window height and persists it
    private boolean onHeightDrag(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press position is kept for the tap check on release. lastX and lastY are the
                // base for the per-move deltas.
                downX = event.getRawX();
                downY = event.getRawY();
                lastX = event.getRawX();
                lastY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                float offsetY = rawY - lastY;
                // Dragging up gives a negative offsetY, which raises the height and lowers y by
                // the same amount, so the bottom edge stays put. For example, height 400 and y
                // 1200 dragged up 50 px become 450 and 1150. A move that would bring the height to
                // minHeight or below, above maxHeight, or the top above minY is ignored.
                int height = (int) (windowParams.height - offsetY);
                if (height > minHeight && height <= maxHeight && windowParams.y + offsetY >= minY) {
                    windowParams.height = height;
                    windowParams.y = (int) (windowParams.y + offsetY);
                }
                // Follows the current height even when the move was rejected, so it always matches
                // the window.
                defaultHeight = windowParams.height;
                lastX = rawX;
                lastY = rawY;
                windowManager.updateViewLayout(this, windowParams);
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                upY = event.getRawY();
                // A release within touch slop of the press is a tap, not a drag. It only shows a
                // toast telling the user to drag the handle.
                if (Math.abs(downX - upX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(downY - upY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    Toast.makeText(getContext(), R.string.touch_drag, Toast.LENGTH_SHORT).show();
                }
                // The per-app rectangle is stored first. The height is then also stored globally,
                // both in the in-memory field and under a fixed preference key.
                saveWindowRect();
                Prefs prefs = Prefs.PREF;
                int windowHeight = prefs.floatWindowHeight = windowParams.height;
                SharedPreferences.Editor editor = prefs.prefs.edit();
                editor.putInt("float_window_height", windowHeight);
                editor.apply();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The close icon hides through showWaiting(true), which detaches the window and reports
     * onHidden(true).
     */
    private void onCloseClick(View v) {
        showWaiting(true);
    }

    private View hebingRecommendLayout;
    
    public final void resetResults(boolean showHint) {
        // Recommendations pile up in this buffer for the bubble until the next reset, so each
        // search starts with it and the result columns empty.
        recommendBuffer.clear();
        resultAdapter.setLeftItems(null);
        resultAdapter.setRightItems(null);
        if (isSmallViewShown()) {
            TextView bubbleView = getBubbleView();
            if (bubbleView != null) {
                bubbleView.setText(R.string.start_search);
            }
        }
        hintContainer.setVisibility(View.VISIBLE);
        CharSequence currentWaitHint = waitHintText.getText();
        // With showHint set and a hint already showing, the start-search text is appended to that
        // hint. For example, the question and options written by showRecognizeResult stay visible
        // above it.
        String hint = (!TextUtils.isEmpty(currentWaitHint) && showHint)
                ? currentWaitHint + getContext().getString(R.string.start_search)
                : getContext().getString(R.string.start_search);
        waitHintText.setText(hint);
        resultRecycler.setVisibility(View.GONE);
        answerOptionText.setVisibility(INVISIBLE);
        // valueOf throws IllegalArgumentException if the stored method name matches no constant.
        // In ADVANCED mode both panes get their labelled start text; other modes blank the panes.
        if (ProviderType.valueOf(Prefs.PREF.getSearchMethod())
                == ProviderType.ADVANCED) {
            setLabeledText(ProviderType.SIMPLE.label, leftRecommendText,
                    getResources().getString(R.string.start_recommend));
            setLabeledText(ProviderType.SOGOU.label, rightRecommendText,
                    getResources().getString(R.string.start_recommend));
        } else {
            leftRecommendText.setText("");
            rightRecommendText.setText("");
        }
    }

    /**
     * Puts a labelled placeholder answer into a pane.
     */
    private void setRecommendText(String method, TextView view) {
        setLabeledText(method, view,
                getContext().getString(R.string.recommend_answer1));
    }

    /**
     * Writes "label:text" with only the text part coloured. For a label "A" and text "xyz" the
     * string is "A:xyz" and the span runs from index 2 to 5.
     */
    private void setLabeledText(String method, TextView view, String text) {
        String title = method + ":";
        SpannableString ss = new SpannableString(title + text);
        ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);
        ss.setSpan(span, title.length(), ss.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        view.setText(ss);
    }

    /**
     * ADVANCED shows the combined pane and moves the search button down to a 51 dp top margin. The
     * single-provider modes hide the pane and use 29 dp. Any mode then replaces the results with a
     * mode-switch hint.
     */
    private void applyMode(ProviderType mode) {
        if (hebingRecommendLayout == null) {
            return;
        }
        RelativeLayout.LayoutParams paramsBigButton
                = (RelativeLayout.LayoutParams) screenShotIcon.getLayoutParams();
        switch (mode) {
            case ADVANCED:
                hebingRecommendLayout.setVisibility(View.VISIBLE);
                // Placeholders are written only into empty panes, so labelled text already set by
                // resetResults or a result is kept.
                if (TextUtils.isEmpty(leftRecommendText.getText())) {
                    setRecommendText(ProviderType.SIMPLE.label, leftRecommendText);
                }
                if (TextUtils.isEmpty(rightRecommendText.getText())) {
                    setRecommendText(ProviderType.SOGOU.label, rightRecommendText);
                }
                welcomeText.setText(R.string.welcome_msg);
                answerOptionText.setVisibility(INVISIBLE);
                paramsBigButton.topMargin = (int) DisplayUtil
                        .dpToPx(getContext(), 51f);
                screenShotIcon.setLayoutParams(paramsBigButton);
                break;
            case SIMPLE:
            case SOGOU:
            case BINGI:
                hebingRecommendLayout.setVisibility(View.GONE);
                paramsBigButton.topMargin = (int) DisplayUtil
                        .dpToPx(getContext(), 29f);
                screenShotIcon.setLayoutParams(paramsBigButton);
                break;
            default:
                break;
        }
        hintContainer.setVisibility(View.VISIBLE);
        resultRecycler.setVisibility(View.GONE);
        waitHintText.setText(getContext().getString(R.string.mode_switch_hint, mode.label));
    }

    /**
     * Time of the last accepted search click. Rejected clicks don't update it.
     */
    long lastSearchTime;
    /**
     * After a double tap starts recognition, further double taps do nothing until this many
     * milliseconds pass.
     */
    private static long recognizeCooldown = 1000L;
    
    /**
     * Allows one search per second. An earlier click turns the button background red and restores
     * it once the second is up. For example, a click 300 ms after the last one schedules the reset
     * in 700 ms.
     */
    private void onSearchClick(View v) {
        if (System.currentTimeMillis() - lastSearchTime < 1000L) {
            screenShotIcon.setBackgroundResource(R.drawable.big_search_bg_err);
            handler.postDelayed(() -> resetSearchBackground(),
                    1000L - (System.currentTimeMillis() - lastSearchTime));
            return;
        }
        lastSearchTime = System.currentTimeMillis();
        // The result list is scrolled back to the top before the start text is shown and
        // onSearchStarted is reported.
        resultRecycler.getLayoutManager().scrollToPosition(0);
        dismissProductPopup();
        showStartSearch();
    }

    public ProductAdapter productAdapter;
    private RecyclerView productRecycler;

    /**
     * Previous raw touch position. Each move applies only the difference from it, then stores rawX
     * and rawY here.
     */
    private float lastX;
    private float lastY;
    private float rawX;
    private float rawY;

    /**
     * Set by a double tap on the small icon and cleared by MSG_RECOGNIZE_END after
     * recognizeCooldown.
     */
    private boolean recognizing;

    /**
     * Public so other code can attach the same throttled search action. The constructor sets it on
     * the big search button.
     */
    public View.OnClickListener searchClickListener = v -> onSearchClick(v);

    
    /**
     * Also requires attached, so a detached window reports false even if smallView is still its
     * child.
     */
    public final boolean isSmallViewShown() {
        return smallView != null && smallView.getParent() != null && this.attached;
    }

    /**
     * Stores the rectangle with the width and height in the right and bottom slots, not as
     * corners. createLayoutParams reads top, right and bottom back the same way. For example, x 0,
     * y 1500, width 1080 and height 400 are stored as Rect(0, 1500, 1080, 400).
     */
    private void saveWindowRect() {
        // Nothing is saved without a bound app with a non-empty key.
        if (appInfo == null || TextUtils.isEmpty(appInfo.getKey())) {
            return;
        }
        Rect rect = new Rect(windowParams.x, windowParams.y,
                windowParams.width, windowParams.height);
        Prefs.PREF.setSizePosition(appInfo.getKey(), rect);
    }
    
    /**
     * The settings icon detaches the window and then reports onClose.
     */
    private void onSettingsClick(View v) {
        removeFromWindow();
        if (floatListener != null) {
            floatListener.onClose();
        }
    }

    /**
     * The views are swapped back only when mainView is out and the window is attached; width
     * returns to the screen width and height to savedHeight. The pending icon hint is cancelled
     * and the icon label reset in any case.
     */
    public final void restoreFullView() {
        if (mainView.getParent() == null && attached) {
            windowParams.width = screenWidth;
            windowParams.height = savedHeight;
            removeView(smallView);
            addView(mainView);
            windowManager.updateViewLayout(this, windowParams);
            saveWindowRect();
        }
        handler.removeMessages(MSG_TOUCH);
        iconView.setText(R.string.app_name_lines);
    }

    /**
     * Only acts on a showing popup. It flips the label arrow back to pointing right.
     */
    private void dismissProductPopup() {
        if (productPopup != null && productPopup.isShowing()) {
            labelText.setCompoundDrawablesWithIntrinsicBounds(
                DrawableUtil.getTintedDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp, Color.WHITE),
                    null, null, null);
            productPopup.dismiss();
        }
    }

    /**
     * Same mode choice as ResultAdapter.onBindViewHolder: the stored method, or BINGI when the
     * app's language is 1.
     */
    private void refreshMode() {
        ProviderType providerType = ProviderType
                .valueOf(Prefs.PREF.getSearchMethod());
        if (appInfo != null && appInfo.language == 1) {
            providerType = ProviderType.BINGI;
        }
        applyMode(providerType);
    }

    /**
     * Bubble output only happens while the small view is shown; the full view is updated by the
     * caller.
     */
    private void showRecommend(SpannableString recommend) {
        if (isSmallViewShown()) {
            showBubbleSpan(recommend);
        }
    }

    /**
     * Shows only the first character of the mode label.
     */
    public final void refreshModeLabel() {
        ProviderType providerType = ProviderType
                .valueOf(Prefs.PREF.getSearchMethod());
        modeSwitchText.setText(providerType.label.substring(0, 1));
    }

    /**
     * createLayoutParams sets RIGHT gravity, so x counts from the right screen edge. Side 0 aims
     * at screenWidth minus the view width, which puts the window at the left edge, and side 1 aims
     * at x 0, the right edge. On a 1080 px screen with a 200 px wide view, side 0 animates x to
     * 880.
     */
    private void animateToEdge(int side) {
        int viewWidth = getMeasuredWidth();
        int targetX = (side == 0) ? screenWidth - viewWidth : 0;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(windowParams.x, targetX);
        valueAnimator.setTarget(windowParams);
        // A short 100 ms bounce, so touches are blocked only briefly while animating.
        valueAnimator.setDuration(100);
        valueAnimator.setInterpolator(new BounceInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Skipping frames after detachment avoids calling updateViewLayout on a view the
                // WindowManager no longer holds.
                if (FloatWindowView.this.attached) {
                    windowParams.x = (int) valueAnimator.getAnimatedValue();
                    windowManager.updateViewLayout(FloatWindowView.this, windowParams);
                }
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                // Cleared only when the animation ends, so onTouchEvent ignores touches for the
                // whole snap.
                animating = false;
            }
        });
        valueAnimator.start();
    }

    /**
     * Removes the view synchronously and clears attached. A second call does nothing.
     */
    public final void removeFromWindow() {
        if (windowManager != null && attached) {
            windowManager.removeViewImmediate(this);
            attached = false;
        }
    }
    
    /**
     * Uses the saved width, height and y for the bound app if any exist. Otherwise the window is
     * full width, max(minHeight, defaultHeight) tall and sits at the bottom. For example, a 2000
     * px screen with a height of 440 gives y 1560. x stays 0, which with RIGHT gravity means the
     * right edge.
     */
    public final WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.packageName = getContext().getPackageName();
        Rect rect = null;
        if (appInfo != null && !TextUtils.isEmpty(appInfo.getKey())) {
            rect = Prefs.PREF.getSizePosition(appInfo.getKey());
        }
        if (rect != null) {
            layoutParams.width = rect.right;
            layoutParams.height = rect.bottom;
            layoutParams.y = rect.top;
        } else {
            layoutParams.width = screenWidth;
            layoutParams.height = Math.max(minHeight, defaultHeight);
            layoutParams.y = screenHeight - layoutParams.height;
        }
        // Keeps defaultHeight equal to the height actually used.
        defaultHeight = layoutParams.height;
        // Not touch-modal, so touches outside the window reach the app below. Not focusable, so
        // the window never takes key focus.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        // TYPE_APPLICATION_OVERLAY is used on Android O and later, TYPE_PHONE before that.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.alpha = Prefs.PREF.getFloatAlpha();
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        return layoutParams;
    }

    /**
     * What codes for handleMessage, all posted to the same MainHandler.
     */
    private static final int MSG_RESTORE_FULL = 100;
    private static final int MSG_RECOGNIZE_END = 101;
    private static final int MSG_BUBBLE = 102;
    private static final int MSG_TOUCH = 103;

    /**
     * Toggles the menu between GONE and VISIBLE; any other visibility is left as is.
     */
    private void onMenuClick(View view) {
        dismissProductPopup();
        if (menuLayout.getVisibility() == View.GONE) {
            setMenuLayoutVisibility(VISIBLE);
        } else if (menuLayout.getVisibility() == View.VISIBLE) {
            setMenuLayoutVisibility(GONE);
        }
    }

    /**
     * Showing the menu adds menuHeight to the height and subtracts it from y, so the bottom edge
     * stays put. y is clamped at minY. For example, height 400 and y 1500 with a 120 px menu
     * become 520 and 1380. Hiding reverses this. Each branch acts only on a real state change, so
     * repeated calls don't keep growing or shrinking the window.
     */
    private void setMenuLayoutVisibility(int visibility) {
        if (visibility == View.GONE) {
            if (menuLayout.getVisibility() == View.VISIBLE) {
                windowParams.height = windowParams.height - menuHeight;
                windowParams.y += menuHeight;
                windowManager.updateViewLayout(this, windowParams);
                menuLayout.setVisibility(visibility);
                saveWindowRect();
            }
        } else if (visibility == View.VISIBLE) {
            if (menuLayout.getVisibility() == View.GONE) {
                windowParams.height = windowParams.height + menuHeight;
                windowParams.y = Math.max(windowParams.y - menuHeight, minY);
                windowManager.updateViewLayout(this, windowParams);
                menuLayout.setVisibility(visibility);
                saveWindowRect();
            }
        }
    }

    /**
     * Runs the delayed actions posted by the touch, bubble and small-view code.
     */
    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == MSG_RESTORE_FULL) {
            restoreFullView();
        } else if (msg.what == MSG_RECOGNIZE_END) {
            recognizing = false;
        } else if (msg.what == MSG_BUBBLE) {
            leftBubbleText.setVisibility(View.GONE);
            rightBubbleText.setVisibility(View.GONE);
        } else if (msg.what == MSG_TOUCH) {
            // Alternates the icon text. Showing the hint schedules a switch back to the app name 8
            // s later, but the switch back schedules nothing. So showSmallView gives one cycle:
            // the name for 3 s, the hint for 8 s, then the name again.
            if (String.valueOf(iconView.getText())
                .equals(getResources().getString(R.string.app_name_lines))) {
                iconView.setText(R.string.double_click_to_search_hint);
                handler.sendEmptyMessageDelayed(MSG_TOUCH, 8000);
            } else {
                iconView.setText(R.string.app_name_lines);
            }
        }
    }

    /**
     * Fills the bubble from a plain string, with a placeholder for an empty one. The colour span
     * runs from after the first "[" to just before the last character, so "Answer [B]" colours
     * only "B". If there is no "[", indexOf gives -1 and the span starts at 0.
     */
    private void showRecommendBubble(String recommend) {
        TextView tv = getBubbleView();
        if (tv != null) {
            String str = recommend;
            if (TextUtils.isEmpty(recommend)) {
                str = getContext().getString(R.string.recommend_switch_off3);
            }
            String ts = getContext().getString(R.string.recommand, str);
            SpannableString ss = new SpannableString(ts);
            int errorColor = getResources()
                    .getColor(R.color.design_textinput_error_color_dark);
            ForegroundColorSpan fcs = new ForegroundColorSpan(errorColor);
            ss.setSpan(fcs, ts.indexOf("[") + 1, ts.length() - 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv.setText(ss);
        }
    }

    /**
     * Same formatting as showRecommendBubble. toString drops any spans the answer carried.
     */
    private void showBubbleSpan(SpannableString recommend) {
        TextView tv = getBubbleView();
        if (tv != null) {
            String str;
            if (TextUtils.isEmpty(recommend)) {
                str = getContext().getString(R.string.recommend_switch_off3);
            } else {
                str = recommend.toString();
            }
            String ts = getContext().getString(R.string.recommand, str);
            SpannableString ss = new SpannableString(ts);
            int errorColor = getResources()
                    .getColor(R.color.design_textinput_error_color_dark);
            ForegroundColorSpan fcs = new ForegroundColorSpan(errorColor);
            ss.setSpan(fcs, ts.indexOf("[") + 1, ts.length() - 1,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tv.setText(ss);
        }
    }

    /**
     * The bubble is updated only in small view, while the full-view hint is always reset. The
     * listener is then told to start.
     */
    private void showStartSearch() {
        if (isSmallViewShown()) {
            TextView tv = getBubbleView();
            if (tv != null) {
                tv.setText(R.string.start_ocr);
            }
        }
        hintContainer.setVisibility(View.VISIBLE);
        waitHintText.setText(R.string.start_ocr);
        resultRecycler.setVisibility(View.GONE);
        answerOptionText.setVisibility(View.INVISIBLE);
        if (floatListener != null) {
            floatListener.onSearchStarted();
        }
    }

    /**
     * Drags the window, handles single and double taps on the small icon, and snaps quick drags to
     * an edge. It always returns true, so every touch is consumed.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!movable || animating) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                lastX = event.getRawX();
                lastY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
                dismissProductPopup();
                break;
            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                // Under RIGHT gravity x grows leftward, so the finger delta is negated. For
                // example, moving from 500 to 520 lowers x by 20.
                if ((windowParams.gravity & Gravity.LEFT) == Gravity.LEFT) {
                    windowParams.x = (int) (windowParams.x + rawX - lastX);
                } else if ((windowParams.gravity
                        & Gravity.RIGHT) == Gravity.RIGHT) {
                    windowParams.x = (int) (windowParams.x + lastX - rawX);
                }
                // minX is 0, so resetting to 0 and clamping to minX are the same here.
                if (windowParams.x < minX) {
                    windowParams.x = 0;
                } else if (windowParams.x > maxX) {
                    windowParams.x = maxX;
                }
                if ((windowParams.gravity & Gravity.TOP) == Gravity.TOP) {
                    windowParams.y = (int) (windowParams.y + rawY - lastY);
                } else if ((windowParams.gravity & Gravity.CENTER_VERTICAL) == 
                        Gravity.CENTER_VERTICAL) {
                    windowParams.y = (int) (windowParams.y + rawY - lastY);
                } else if ((windowParams.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    windowParams.y = (int) (windowParams.y + lastY - rawY);
                }
                // Keeps the whole window on screen vertically. For example, on a 2000 px screen
                // with a 400 px tall view, y stays between the status bar height and 1600.
                if (minY >= 0 && windowParams.y < minY) {
                    windowParams.y = minY;
                }
                if (maxY >= 0 && windowParams.y > maxY - getMeasuredHeight()) {
                    windowParams.y = maxY - getMeasuredHeight();
                }
                lastX = rawX;
                lastY = rawY;
                windowManager.updateViewLayout(this, windowParams);
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                upY = event.getRawY();
                // A release within touch slop of the press on both axes counts as a tap.
                if (Math.abs(downX
                        - upX) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(downY
                        - upY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    if (smallView.getParent() != null) {
                        // single tap restores the full view, double tap starts recognition
                        if (System.currentTimeMillis()
                                - lastClickTime > clickInterval) {
                            // For example, taps at 0 ms and 150 ms: the first schedules the
                            // restore for 200 ms, and the second cancels it and starts
                            // recognition. A tap during recognizeCooldown only cancels the
                            // restore.
                            handler.sendEmptyMessageDelayed(MSG_RESTORE_FULL, clickInterval);
                        } else {
                            handler.removeMessages(MSG_RESTORE_FULL);
                            if (!recognizing) {
                                recognizing = true;
                                handler.sendEmptyMessageDelayed(MSG_RECOGNIZE_END, recognizeCooldown);
                                TextView tv = getBubbleView();
                                if (tv != null) {
                                    showStartSearch();
                                    tv.setText(R.string.start_recognise);
                                }
                            }
                        }
                        // Updated on every tap, so a third quick tap is again seen as a second
                        // tap.
                        lastClickTime = System.currentTimeMillis();
                    }
                    dismissProductPopup();
                } else if (System.currentTimeMillis() - touchDownTime <= 500) {
                    // a quick drag snaps the window to the nearest edge
                    animating = true;
                    // Compares the window centre with the screen centre. For example, on a 1080 px
                    // screen a 200 px wide window at x 500 has 600 > 540 and snaps with side 0.
                    int windowWidth = getMeasuredWidth();
                    if (windowParams.x + (windowWidth / 2) > screenWidth / 2) {
                        animateToEdge(0);
                    } else {
                        animateToEdge(1);
                    }
                }
                // Only the full view's rectangle is saved, so the small view's wrap-content size
                // never overwrites it.
                if (!isSmallViewShown()) {
                    saveWindowRect();
                }
                break;
        }
        return true;
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.change_size_iv) {
            showSmallView();

        } else if (v.getId() == R.id.icon_view) {
            restoreFullView();

        } else if (v.getId() == R.id.label_tv) {
            // The popup is built once on the first open and reused afterwards.
            if (productPopup == null || !productPopup.isShowing()) {
                labelText.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableUtil.getTintedDrawable(getContext(), R.drawable.ic_keyboard_arrow_down_black_24dp, Color.WHITE),
                        null, null, null);
                if (productPopup == null) {
                    productPopup = new PopupWindow(getContext());
                    View popView = LayoutInflater.from(getContext()).inflate(R.layout.popup_window, null);
                    productRecycler = popView.findViewById(R.id.product_recyclerview);
                    productRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
                    productAdapter = new ProductAdapter();
                    productRecycler.setAdapter(productAdapter);
                    productPopup.setContentView(popView);
                    productPopup.setWidth((int) DisplayUtil.dpToPx(getContext(), 80));
                    productPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // Allows 27 dp per app, capped at the window height minus 30 dp. For example, at
                // density 3, five apps need 405 px, and a 300 px window caps this at 210. With no
                // apps the height is 0 and nothing is shown.
                int popHeight = productAdapter.getItemCount() * (int) DisplayUtil.dpToPx(getContext(), 27);
                popHeight = Math.min(windowParams.height - (int) DisplayUtil.dpToPx(getContext(), 30), popHeight);
                if (popHeight > 0) {
                    productPopup.setHeight(popHeight);
                    productPopup.showAsDropDown(labelText);
                }
            } else {
                dismissProductPopup();
            }
        } else if (v.getId() == R.id.recommend_switch_iv) {
            // Flips the stored switch and the eye icon. Text already shown keeps its state until
            // the next answer.
            boolean recommendSwitch = !Prefs.PREF.isRecommendSwitch();
            Prefs.PREF.setRecommendSwitch(recommendSwitch);
            recommendSwitchIcon.setImageDrawable(DrawableUtil.getTintedDrawable(getContext(), 
                    recommendSwitch ? R.drawable.ic_visibility_black_24dp : R.drawable.ic_visibility_off_black_24dp,
                    Color.WHITE));
        } else if (v.getId() == R.id.mode_switch_iv) {
            ProviderType currentMode = ProviderType
                    .valueOf(Prefs.PREF.getSearchMethod());
            ProviderType nextMode;
            ProviderType[] providerArray = ProviderType.values();
            // Moves to the next constant until the second-to-last one, then wraps to the first.
            // The last constant is therefore never chosen by this cycle.
            if (currentMode.ordinal() < providerArray.length - 2) {
                nextMode = providerArray[currentMode.ordinal() + 1];
            } else {
                nextMode = providerArray[0];
            }
            applyMode(nextMode);
            // The new mode is applied on screen before it is stored, then labelled by its first
            // character and reported.
            Prefs.PREF.setSearchMethod(nextMode.name());
            modeSwitchText.setText(nextMode.label.substring(0, 1));
            if (floatListener != null) {
                floatListener.onModeChanged(nextMode.name());
            }
        }
    }

    /**
     * Fills the answer area with a no-recommendation or switch-off text, and puts errMessage in
     * the hint area in place of the results.
     */
    @Override
    public final void showError(int errCode, String errMessage) {
        welcomeText.setText(R.string.recommend_answer);
        answerOptionText.setVisibility(View.VISIBLE);
        if (Prefs.PREF.isRecommendSwitch()) {
            answerOptionText.setText(R.string.no_recommend);
        } else {
            answerOptionText.setText(R.string.recommend_switch_off2);
        }
        hintContainer.setVisibility(View.VISIBLE);
        resultRecycler.setVisibility(View.GONE);
        waitHintText.setText(errMessage);
    }

    @Override
    public final void showRecommendation(SpannableString recommendation) {
        showAnswer(recommendation);
    }

    /**
     * Acts only when the small view is not yet shown and the window is attached. It saves the full
     * height for restoreFullView, switches to wrap-content size, hides both bubbles and schedules
     * the icon hint after 3 s.
     */
    public final void showSmallView() {
        if (smallView.getParent() == null && attached) {
            dismissProductPopup();
            savedHeight = windowParams.height;
            windowParams.width = LayoutParams.WRAP_CONTENT;
            windowParams.height = LayoutParams.WRAP_CONTENT;
            removeView(mainView);
            addView(smallView);
            windowManager.updateViewLayout(this, windowParams);
            leftBubbleText.setVisibility(View.GONE);
            rightBubbleText.setVisibility(View.GONE);
            handler.sendEmptyMessageDelayed(MSG_TOUCH, 3000);
            // A visible, non-empty answer from the full view is repeated in a bubble so it isn't
            // lost in the swap.
            if (answerOptionText.getVisibility() == View.VISIBLE
                            && !TextUtils.isEmpty(answerOptionText.getText())) {
                showRecommendBubble(String.valueOf(answerOptionText.getText()));
            }
        }
    }

    @Override
    public final void showExtraResults(List<SpannableString> results) {
        hintContainer.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        resultAdapter.setRightItems(results);
    }

    /**
     * In small view the error goes to the bubble; otherwise it replaces the results in the hint
     * area.
     */
    public final void showRecognizeError() {
        if (isSmallViewShown()) {
            TextView tv = getBubbleView();
            if (tv != null) {
                tv.setText(R.string.recognise_error_flow);
            }
        } else {
            hintContainer.setVisibility(View.VISIBLE);
            waitHintText.setText(R.string.recognise_error_flow);
            resultRecycler.setVisibility(View.GONE);
        }
    }

    /**
     * A null app skips the binding but still attaches the window if needed. On a first bind with
     * an app, refreshMode runs twice, the second time after attaching.
     */
    public final void bindApp(SavedApp appInfo) {
        if (appInfo != null) {
            this.appInfo = appInfo;

            settingsIcon.setVisibility(View.VISIBLE);
            screenShotIcon.setVisibility(View.VISIBLE);
            labelText.setCompoundDrawablesWithIntrinsicBounds(
                    DrawableUtil.getTintedDrawable(getContext(), R.drawable.ic_keyboard_arrow_right_black_24dp, Color.WHITE),
                    null, null, null);
            if (productAdapter != null) {
                productAdapter.refreshItems();
            }
            // Sends a broadcast with this fixed action to whatever receivers the app registers for
            // it.
            Intent intent = new Intent("top.answer.assistant.enable.service.detact");
            getContext().sendBroadcast(intent);
            if (!TextUtils.isEmpty(appInfo.customLabel)) {
                labelText.setText(appInfo.customLabel);
                labelText.setVisibility(VISIBLE);
            } else {
                labelText.setText("");
                labelText.setVisibility(GONE);
            }
            refreshMode();
        }
        // Only a parentless view is added, so rebinding an attached window keeps its current
        // parameters.
        if (getParent() == null) {
            windowParams = createLayoutParams();
            windowManager.addView(FloatWindowView.this, windowParams);
            attached = true;
            refreshMode();
        }
        // The mode switch is shown only when the preference allows it and the bound app has
        // language 0.
        if (Prefs.PREF.isSearchMethodShown() && appInfo != null
                && appInfo.language == 0) {
            modeSwitchText.setVisibility(VISIBLE);
        } else {
            modeSwitchText.setVisibility(GONE);
        }
    }

    /**
     * Does nothing for an empty option. Shows the welcome text when there is more than one option
     * and the short text otherwise, then hides the answer.
     */
    public final void showOptionsHint(String option, List<String> options) {
        if (TextUtils.isEmpty(option)) {
            return;
        }
        if (options != null && options.size() > 1) {
            welcomeText.setText(R.string.welcome_msg);
        } else {
            welcomeText.setText(R.string.options_short);
        }
        answerOptionText.setVisibility(View.INVISIBLE);
    }

    private void showBubbleText(SpannableStringBuilder recommand) {
        TextView tv = getBubbleView();
        if (tv != null) {
            tv.setText(recommand);
        }
    }

    /**
     * Each call restarts the 15 s auto-hide timer and shows one bubble while hiding the other. For
     * example, on a 1080 px screen with a 150 px icon, x 600 gives 450 < 540, so the left bubble
     * is used.
     */
    public final TextView getBubbleView() {
        if (iconView == null) {
            return null;
        }
        handler.removeMessages(MSG_BUBBLE);
        handler.sendEmptyMessageDelayed(MSG_BUBBLE, 15000);
        if (windowParams.x - iconView.getWidth() < screenWidth / 2) {
            leftBubbleText.setVisibility(View.VISIBLE);
            rightBubbleText.setVisibility(View.GONE);
            return leftBubbleText;
        } else {
            leftBubbleText.setVisibility(View.GONE);
            rightBubbleText.setVisibility(View.VISIBLE);
            return rightBubbleText;
        }
    }

    /**
     * Writes the question on the first line, then one line per option numbered from 1. If there
     * are no options, a fixed notice line is written instead. A null payload leaves the view
     * unchanged.
     */
    public final void showRecognizeResult(TextPayload payload) {
        if (payload == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("问题:");
        sb.append(payload.text);
        sb.append("\n");
        if (payload.texts != null && !payload.texts.isEmpty()) {
            for (int i = 0; i < payload.texts.size(); i++) {
                sb.append("选项" + (i+1) + ":");
                sb.append(payload.texts.get(i));
                sb.append("\n");
            }
        } else {
            sb.append("未识别到选项，无法推荐。");
            sb.append("\n");
        }
        hintContainer.setVisibility(View.VISIBLE);
        waitHintText.setText(sb.toString());
        resultRecycler.setVisibility(View.GONE);
        answerOptionText.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the answer, both panes and both bubbles, then collapses the menu before detaching.
     * setMenuLayoutVisibility calls updateViewLayout, which needs the view to still be attached.
     */
    public final void showWaiting(boolean hide) {
        hintContainer.setVisibility(View.VISIBLE);
        waitHintText.setText(R.string.wait_hint);
        resultRecycler.setVisibility(View.GONE);
        welcomeText.setText(R.string.welcome_msg);
        answerOptionText.setVisibility(View.GONE);
        leftBubbleText.setVisibility(View.GONE);
        rightBubbleText.setVisibility(View.GONE);
        leftRecommendText.setText("");
        rightRecommendText.setText("");
        setMenuLayoutVisibility(GONE);
        removeFromWindow();
        if (floatListener != null) {
            floatListener.onHidden(hide);
        }
    }

    /**
     * Scheduled by onSearchClick once the one-second throttle is over.
     */
    private void resetSearchBackground() {
        screenShotIcon.setBackgroundResource(R.drawable.big_search_bg);
    }

    public final void setMovable(boolean b) {
        movable = b;
    }

    public final void setOnFloatListener(OnFloatActionListener l) {
        floatListener = l;
    }

    public final void setOnFloatViewClickListener(OnFloatViewClickListener l) {
        clickListener = l;
    }

    /**
     * Puts extraHint into the right pane under the SOGOU label and makes it the only right-column
     * row.
     */
    @Override
    public final void showWarning(int extraLevel, String extraHint) {
        hintContainer.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        setLabeledText(ProviderType.SOGOU.label,
                rightRecommendText, extraHint);
        List<SpannableString> results = new ArrayList<>();
        results.add(new SpannableString(extraHint));
        resultAdapter.setRightItems(results);
    }

    @Override
    public final void showAlternateResults(List<SpannableString> results) {
        hintContainer.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        resultAdapter.setLeftItems(results);
    }

    @Override
    public final void showNamedRecommendation(String recommendLabel, SpannableString recommendation) {
        if (Prefs.PREF.isRecommendSwitch()) {
            if (TextUtils.isEmpty(recommendation)) {
                leftRecommendText.setText(R.string.recommend_switch_off3);
            } else {
                leftRecommendText.setText(recommendation);
                if (recommendBuffer.length() > 0) {
                    recommendBuffer.append("\n");
                }
                recommendBuffer.append(recommendation);
                if (isSmallViewShown()) {
                    showBubbleText(recommendBuffer);
                }
            }
        } else {
            leftRecommendText.setText(R.string.recommend_switch_off2);
        }
    }

    @Override
    public final void showTitledRecommendation(String recommendLabel, SpannableString recommend) {
        if (Prefs.PREF.isRecommendSwitch()) {
            if (TextUtils.isEmpty(recommend)) {
                rightRecommendText.setText(R.string.recommend_switch_off3);
            } else {
                rightRecommendText.setText(recommend);
                // Same shared buffer as showNamedRecommendation. Which pane produced a line is not
                // recorded.
                if (recommendBuffer.length() > 0) {
                    recommendBuffer.append("\n");
                }
                recommendBuffer.append(recommend);
                if (isSmallViewShown()) {
                    showBubbleText(recommendBuffer);
                }
            }
        } else {
            rightRecommendText.setText(R.string.recommend_switch_off2);
        }
    }

    @Override
    public final void showFailure(int errCode, String warning) {
        hintContainer.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        setLabeledText(ProviderType.SIMPLE.label, leftRecommendText, warning);
        List<SpannableString> results = new ArrayList<>();
        results.add(new SpannableString(warning));
        resultAdapter.setLeftItems(results);
    }

    /**
     * Only the heading and answer area change; the hint and result areas are left as they are.
     */
    public final void showOcrFailed() {
        welcomeText.setText(R.string.ocr_failed);
        answerOptionText.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void showResults(List<SpannableString> results) {
        hintContainer.setVisibility(View.GONE);
        resultRecycler.setVisibility(View.VISIBLE);
        resultAdapter.setLeftItems(results);
    }

    /**
     * The tapped text's tag holds the SavedApp set in onBindViewHolder. A click hides the window
     * with showWaiting(false) before reporting the app.
     */
    final class ProductViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        public TextView nameText;
        public View divider;

        public ProductViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.app_item);
            divider = itemView.findViewById(R.id.divider);
            nameText.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            Object o = v.getTag();
            if (o instanceof SavedApp) {
                SavedApp app = (SavedApp) o;
                dismissProductPopup();
                FloatWindowView.this.showWaiting(false);
                if (floatListener != null) {
                    floatListener.onAppSelected(app);
                }
            }
        }
    }

    /**
     * Holds a copy of SavedApp.savedApps with null entries skipped. The copy is refreshed on
     * construction and on each bindApp.
     */
    public final class ProductAdapter extends RecyclerView.Adapter {
        private List<SavedApp> products = new ArrayList<>();

        ProductAdapter() {
            super();
            refreshItems();
        }

        public final void refreshItems() {
            products.clear();
            for (SavedApp app : SavedApp.savedApps) {
                if (app != null) {
                    products.add(app);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            return products != null ? products.size() : 0;
        }

        @Override
        @NonNull
        public final ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with no parent, so the item root's layout parameters come from the
            // RecyclerView defaults.
            View itemView = LayoutInflater.from(getContext())
                .inflate(R.layout.pop_app_item, null);
            ProductViewHolder viewHolder = new ProductViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ProductViewHolder holder = (ProductViewHolder) viewHolder;
            holder.nameText.setText(products.get(position).customLabel);
            holder.nameText.setTag(products.get(position));
        }
    }

    /**
     * Records the font size applied at creation, so rebinding can spot a changed preference.
     */
    final class ResultViewHolder extends RecyclerView.ViewHolder {
        public TextView leftText;
        public TextView rightText;
        public View divider;
        public View resultsLayout;
        int textSize;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            leftText = itemView.findViewById(R.id.search_result_left_tv);
            rightText = itemView.findViewById(R.id.search_result_right_tv);
            divider = itemView.findViewById(R.id.divider);
            resultsLayout = itemView.findViewById(R.id.results_layout);
            textSize = Prefs.PREF.getSearchFontSize();
            leftText.setTextSize(textSize);
            rightText.setTextSize(textSize);
        }
    }

    /**
     * Two parallel columns. The row count is the longer column's size, and the shorter one shows
     * "" in its extra rows. For example, three left items and one right item give three rows, with
     * rows 1 and 2 blank on the right.
     */
    final class ResultAdapter extends RecyclerView.Adapter {

        private List<SpannableString> leftItems;
        private List<SpannableString> rightItems;

        public final void setLeftItems(List<SpannableString> items) {
            this.leftItems = items;
            this.notifyDataSetChanged();
        }

        public final void setRightItems(List<SpannableString> items) {
            this.rightItems = items;
            this.notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            int leftSize = leftItems != null ? leftItems.size() : 0;
            int rightSize = rightItems != null ? rightItems.size() : 0;
            return Math.max(leftSize, rightSize);
        }

        @Override
        @NonNull
        public final ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                .inflate(R.layout.search_result_item, parent, false);
            ResultViewHolder viewHolder = new ResultViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ResultViewHolder viewHolder = (ResultViewHolder) holder;
            // The mode is re-read on every bind, so a mode change affects rows as they are
            // rebound. Only ADVANCED shows the right column and the divider.
            ProviderType providerType = ProviderType.valueOf(Prefs.PREF.getSearchMethod());
            if (appInfo != null && appInfo.language == 1) {
                providerType = ProviderType.BINGI;
            }
            switch (providerType) {
                case ADVANCED:
                    viewHolder.divider.setVisibility(VISIBLE);
                    viewHolder.rightText.setVisibility(VISIBLE);
                    break;
                case SIMPLE:
                case SOGOU:
                case BINGI:
                    viewHolder.divider.setVisibility(GONE);
                    viewHolder.rightText.setVisibility(GONE);
                    break;
                default:
                    break;
            }
            // Reapplies the font size when the preference changed after this holder was created.
            if (viewHolder.textSize != Prefs.PREF.getSearchFontSize()) {
                viewHolder.textSize = Prefs.PREF.getSearchFontSize();
                viewHolder.leftText.setTextSize(viewHolder.textSize);
                viewHolder.rightText.setTextSize(viewHolder.textSize);
            }
            viewHolder.leftText.setText((leftItems != null && position < leftItems.size())
                ? leftItems.get(position) : "");
            viewHolder.rightText.setText((rightItems != null && position < rightItems.size())
                ? rightItems.get(position) : "");
        }
    }

}
