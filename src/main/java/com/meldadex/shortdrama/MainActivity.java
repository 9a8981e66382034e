/*
 * Builds a single-activity shell in code: a content frame, a three-tab bottom bar and a splash
 * view stacked in one FrameLayout, all gated behind a stored privacy consent. Once consent exists,
 * fetchRemoteConfig starts a background fetch whose callback sets mainReady and calls
 * showMainContent, which creates the fragments and the profile page and hands control to
 * selectTab. selectTab decides what the content frame shows: a home fragment, the theater
 * fragment, a placeholder text or the profile page. Stored preferences drive personalization and a
 * teen-mode daily time limit and night block, which onResume, onPause and a delayed Handler task
 * enforce.
 */
package com.meldadex.shortdrama;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import callbacks.ActivityWidgetProvider;
import callbacks.PolicyLinkSpan;

/**
 * Views are built in code rather than inflated; the view fields stay null until onCreate assigns
 * them, and the fragment fields stay null until showMainContent runs.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Index of the tab shown first: 0 is home, 1 theater and 2 the profile page, matching the
     * click listeners set in onCreate.
     */
    public static final int INITIAL_TAB = 0;
    /**
     * Used as the SharedPreferences file name that holds both the consent version and the
     * personalized_recommendations flag.
     */
    private static final String PRIVACY_KEY = "privacy_consent";

    public FrameLayout contentContainer;
    public TextView sdkStatusText;
    public LinearLayout tabBar;
    public TextView homeTab;
    public TextView theaterTab;
    public TextView mineTab;
    public View splashView;
    public View profileHeader;
    public TextView preparingText;

    public Fragment homeFragment;
    public Fragment theaterFragment;
    public Fragment libraryFragment;
    /**
     * Last index passed to selectTab; onResume and refreshHomeFragment read it to restore or add
     * the right fragment.
     */
    public int currentTab;
    public boolean privacyAccepted;
    public boolean personalizedEnabled;
    /**
     * Set by the config callback; showMainContent needs both this and privacyAccepted before it
     * builds anything.
     */
    public boolean mainReady;

    public AlertDialog personalizationDialog;
    public AlertDialog teenLimitDialog;
    public boolean teenMode;
    /**
     * Wall-clock start of the current foreground session in teen mode; 0 means no session is being
     * timed, which onPause and checkTeenModeLimit both test.
     */
    public long usageStartMillis;
    /**
     * Bound to the main looper so the delayed limit check runs on the UI thread, where it can show
     * a dialog.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held as one instance so removeCallbacks cancels exactly the task posted in onResume.
     */
    public final Runnable usageLimitRunnable = () -> checkTeenModeLimit();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarStyle(INITIAL_TAB);
        // Three layers stack here in insertion order: content, tab bar, then splash on top, so the
        // splash covers the rest until showMainContent sets it to GONE.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xffffffff);

        contentContainer = new FrameLayout(this);
        contentContainer.setId(View.generateViewId());
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // A bottom margin equal to the 64dp tab bar keeps content from sitting under it; the
        // insets listener below raises it further.
        contentParams.bottomMargin = dpToPx(64);
        root.addView(contentContainer, contentParams);

        sdkStatusText = new TextView(this);
        sdkStatusText.setText("穿山甲内容 SDK 初始化中…");
        sdkStatusText.setTextColor(0xffffffff);
        sdkStatusText.setTextSize(16);
        sdkStatusText.setGravity(Gravity.CENTER);
        // Placeholder text fills the content frame until a fragment is shown; selectTab reuses it
        // as the home-tab message.
        contentContainer.addView(sdkStatusText, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        tabBar = new LinearLayout(this);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        // Hidden until showMainContent, so tabs can't be tapped before consent and config are
        // done.
        tabBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(MATCH_PARENT, dpToPx(64), Gravity.BOTTOM);
        root.addView(tabBar, tabParams);

        homeTab = createTabView("首页");
        theaterTab = createTabView("剧场");
        mineTab = createTabView("我的");
        // Zero width with weight 1 splits the bar into three equal columns.
        tabBar.addView(homeTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        tabBar.addView(theaterTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        tabBar.addView(mineTab, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        homeTab.setOnClickListener(v -> selectTab(0));
        theaterTab.setOnClickListener(v -> selectTab(1));
        mineTab.setOnClickListener(v -> selectTab(2));

        LinearLayout splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(0xffffffff);
        splash.setPadding(dpToPx(32), 0, dpToPx(32), 0);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        logo.setContentDescription("西红柿免费短剧");
        splash.addView(logo, new LinearLayout.LayoutParams(dpToPx(92), dpToPx(92)));
        TextView splashTitle = createTextView("西红柿免费短剧");
        splashTitle.setTextSize(25);
        splashTitle.setTextColor(0xff1b1b1f);
        LinearLayout.LayoutParams splashTitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(44));
        splashTitleParams.topMargin = dpToPx(16);
        splash.addView(splashTitle, splashTitleParams);
        preparingText = createTextView("正在准备精彩内容…");
        preparingText.setTextSize(14);
        preparingText.setTypeface(Typeface.DEFAULT);
        preparingText.setTextColor(0xff8a8a90);
        splash.addView(preparingText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        splashView = splash;
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Reserve space for the bottom nav bar so it doesn't cover tabs.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            // Worked example: at density 3 with a 48px navigation bar inset, the content margin
            // becomes 192 + 48 = 240px and the tab bar sits 48px above the screen bottom.
            int bottom = ins.getSystemWindowInsetBottom();
            contentParams.bottomMargin = dpToPx(64) + bottom;
            contentContainer.setLayoutParams(contentParams);
            tabParams.bottomMargin = bottom;
            tabBar.setLayoutParams(tabParams);
            return ins;
        });
        // Requests a fresh dispatch so the listener also runs for the first layout, not only on
        // later inset changes.
        root.requestApplyInsets();

        setStatusBarStyle(1); // 默认深色状态栏图标
        setContentView(root);

        SharedPreferences prefs = getSharedPreferences(PRIVACY_KEY, MODE_PRIVATE);
        // Consent counts only when the stored version is exactly 10; a missing key reads as 0, and
        // any other value brings the dialog back, so raising the number asks everyone again.
        boolean savedPrivacyAccepted = prefs.getInt("version", 0) == 10;
        if (savedPrivacyAccepted) {
            privacyAccepted = true;
            // Returning here skips the dialog; the remote fetch is the only path that leads to
            // showMainContent.
            fetchRemoteConfig();
            return;
        }
        String message = "示例数字软件开发服务企业为西红柿免费短剧制定本隐私政策，更新及生效日期为2026年8月8日。\n\n"
                + "【本APP收集使用规则】在您点击“同意并继续”后，本APP为提供短剧播放、广告展示、故障诊断和安全风控，会调用内容SDK、穿山甲广告SDK及GroMore SDK。SDK会通过Android系统接口在设备端自动读取并加密传输设备品牌、型号、操作系统版本、IP地址、网络类型、AndroidID、设备MAC地址和软件安装列表（应用包名、应用名称、版本及安装状态），用于设备兼容性、广告展示与归因、投放统计、安全风控和反作弊。\n\n"
                + "【SDK收集使用规则】内容SDK会为短剧播放、设备兼容和风险控制收集上述信息；穿山甲广告SDK会为广告展示、监测归因、投放统计和反作弊收集上述信息；GroMore SDK会为广告聚合、广告请求和统计分析收集上述信息。各SDK的开发者、完整信息范围、收集方式和隐私政策链接详见《隐私政策》中的SDK清单。\n\n"
                + "当前版本已通过SDK隐私控制接口禁止获取MAC地址、软件安装列表、OAID和传感器信息，并限制个性化广告。个性化推荐默认关闭，可在“我的-个性化服务”中更改。您拒绝后，我们不会初始化上述SDK。请阅读《用户协议》和《隐私政策》后选择是否同意。";
        SpannableString spannableMessage = new SpannableString(message);
        // Span ranges are fixed character offsets into message; editing the text before or inside
        // them shifts which characters become links, so the offsets must change with the text.
        spannableMessage.setSpan(new PolicyLinkSpan(this, false), 514, 520, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableMessage.setSpan(new PolicyLinkSpan(this, true), 398, 404, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Not cancelable, so back presses and outside taps do nothing; the only exits are agreeing
        // or leaving the app through finishAffinity.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("隐私政策")
                .setMessage(spannableMessage)
                .setCancelable(false)
                .setNegativeButton("不同意并退出", (ignored, which) -> finishAffinity())
                .setPositiveButton("同意并继续", (ignored, which) -> {
                    // Writing the version before starting the fetch means a restart after agreeing
                    // skips the dialog even if the fetch never completed.
                    getSharedPreferences(PRIVACY_KEY, MODE_PRIVATE).edit()
                            .putInt("version", 10)
                            .apply();
                    privacyAccepted = true;
                    fetchRemoteConfig();
                })
                .create();
        // The message TextView exists only once the dialog is shown, so the link movement method
        // is set here; without it the spans would not react to taps.
        dialog.setOnShowListener(d -> {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null) {
                text.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        dialog.show();
    }

    public final void fetchRemoteConfig() {
        // Replaces the splash subtitle while the fetch runs.
        preparingText.setText("正在获取内容配置…");
        // Callback handed to the fetcher; it marks the config ready and calls showMainContent,
        // which returns early unless consent is also recorded.
        Runnable onConfigReady = () -> {
            mainReady = true;
            showMainContent();
        };
        SharedPreferences prefs = getApplication().getSharedPreferences("remote_config", MODE_PRIVATE);
        // The flag is loaded from the cached prefs, defaulting to true, before the thread starts,
        // so a value exists even if the fetch never finishes.
        RemoteConfig.onlyIcpNumber = prefs.getBoolean("only_icp_number", true);
        // The fetch runs on its own named thread so the UI thread is not blocked; the activity
        // keeps no reference to it.
        new Thread(new RemoteConfigFetcher(prefs, onConfigReady), "remote-config").start();
    }

    public final void showMainContent() {
        // theaterFragment doubles as a built-once marker: once it is set, later calls return at
        // once, so a repeated callback can't rebuild the fragments.
        if (!privacyAccepted || !mainReady || theaterFragment != null) {
            return;
        }
        // These static slots on WidgetHostFragment are filled before any instance is created
        // below.
        WidgetHostFragment.widgetProvider = new ActivityWidgetProvider(this);
        WidgetHostFragment.containerProvider = ContainerProvider.INSTANCE;

        Fragment home = null;
        // Home content exists only in teen mode or with personalization on; otherwise homeFragment
        // stays null and selectTab shows a placeholder instead.
        if (shouldShowHomeFragment()) {
            home = new WidgetHostFragment();
            Bundle args = new Bundle();
            args.putString("kind", "home");
            home.setArguments(args);
        }
        homeFragment = home;
        theaterFragment = new TheaterFragment();

        // Cached flags let onResume detect changes to personalization or teen mode made while the
        // activity was paused.
        personalizedEnabled = isPersonalizedEnabled();
        teenMode = TeenModeActivity.isEnabled(this);
        // Built before selectTab because selectTab touches profileHeader on every tab once
        // fragments exist.
        buildProfileHeader();
        splashView.setVisibility(View.GONE);
        tabBar.setVisibility(View.VISIBLE);
        selectTab(INITIAL_TAB);
        // Posting defers the prompt until after the current frame, over the visible main screen; a
        // stored refusal also reads as false, so the prompt returns on every launch until
        // personalization is turned on.
        if (!TeenModeActivity.isEnabled(this) && !isPersonalizedEnabled()) {
            contentContainer.post(this::showPersonalizationDialog);
        }
    }

    public final TextView createTabView(String text) {
        // Starts from createTextView's bold 12sp and overrides to normal 14sp; updateTabStyle
        // later makes the selected tab bold.
        TextView tab = createTextView(text);
        tab.setTextSize(14);
        tab.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        return tab;
    }

    public final TextView createTextView(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(12);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        // Adds 4dp of extra line spacing while font padding is off, keeping multi-line labels
        // compact.
        view.setLineSpacing(dpToPx(4), 1.0f);
        return view;
    }

    public final void updateTabStyle(TextView tab, boolean selected, boolean onMainTab) {
        // onMainTab picks the palette for the black home tab, with white for selected and grey
        // otherwise; on the other tabs the selected label is red.
        tab.setTextColor(selected ? (onMainTab ? 0xffffffff : 0xffff3d30)
                : (onMainTab ? 0xff808080 : 0xff8f8f94));
        tab.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    public final void selectTab(int tab) {
        // Styling runs first and fragment work last, so a call made before showMainContent creates
        // theaterFragment only restyles the bars.
        currentTab = tab;
        boolean mainTab = tab == 0;
        setStatusBarStyle(tab);
        // Black behind home, light grey behind the profile page, white behind theater.
        contentContainer.setBackgroundColor(mainTab ? 0xff000000 : (tab == 2 ? 0xfff6f7fa : 0xffffffff));
        GradientDrawable background = createRoundedBackground(mainTab ? 0xff000000 : 0xffffffff, 0);
        background.setStroke(dpToPx(1), mainTab ? 0xff000000 : 0xffe5e5e8);
        tabBar.setBackground(background);
        updateTabStyle(homeTab, tab == 0, mainTab);
        updateTabStyle(theaterTab, tab == 1, mainTab);
        updateTabStyle(mineTab, tab == 2, mainTab);
        // Before showMainContent no fragments exist, so selection stops after styling.
        if (theaterFragment == null) return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (tab == 2) {
            // Both fragments are hidden, not removed, so they keep their state when the user
            // returns to their tab.
            if (homeFragment != null && homeFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().hide(homeFragment).commitNowAllowingStateLoss();
            }
            if (theaterFragment != null && theaterFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().hide(theaterFragment).commitNowAllowingStateLoss();
            }
            // buildProfileHeader replaces profileHeader with a detached layout, so a fresh one has
            // no parent and is attached here on first display.
            if (profileHeader.getParent() == null) {
                contentContainer.addView(profileHeader, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
            profileHeader.setVisibility(View.VISIBLE);
            return;
        }

        profileHeader.setVisibility(View.GONE);

        // 未开启个性化推荐时首页不创建，显示占位文字
        if (tab == 0 && homeFragment == null) {
            // With no home fragment the theater fragment is hidden and the shared status text
            // shows the message asking to enable personalization.
            if (theaterFragment.isAdded()) {
                fragmentManager.beginTransaction().hide(theaterFragment).commitNowAllowingStateLoss();
            }
            sdkStatusText.setText("开启个性化推荐后观看首页内容");
            sdkStatusText.setVisibility(View.VISIBLE);
            return;
        }

        sdkStatusText.setVisibility(View.GONE);
        Fragment selectedFragment = tab == 0 ? homeFragment : theaterFragment;
        Fragment otherFragment = tab == 0 ? theaterFragment : homeFragment;
        // Fragments are added lazily on first selection; example: the first tap on theater adds
        // it, then the next branch hides home and shows theater.
        if (selectedFragment != null && !selectedFragment.isAdded()) {
            fragmentManager.beginTransaction().add(contentContainer.getId(), selectedFragment).commitNowAllowingStateLoss();
        }
        if (otherFragment != null && otherFragment.isAdded()) {
            // Hide and show go in one transaction so the switch lands together; commitNow keeps
            // isAdded accurate for the next selectTab call.
            fragmentManager.beginTransaction().hide(otherFragment).show(selectedFragment).commitNowAllowingStateLoss();
        } else if (selectedFragment != null) {
            fragmentManager.beginTransaction().show(selectedFragment).commitNowAllowingStateLoss();
        }
    }

    public final void setStatusBarStyle(int tab) {
        // Only index 0 keeps light icons for its black background; every other index sets the
        // light-status and light-navigation flags so icons draw dark.
        boolean darkMode = tab == 0;
        Window window = getWindow();
        // Drawing system bar backgrounds is needed for the transparent colors to apply; the layout
        // flags below let content draw behind both bars, which the insets listener compensates
        // for.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist from API 29, hence the check; turning them off
        // stops the system adding a scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | (darkMode ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                | (darkMode ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel; example: 64dp at density 2.75 gives 176px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final boolean isPersonalizedEnabled() {
        // Teen mode forces false regardless of the stored flag, which itself defaults to false
        // when never set.
        return !TeenModeActivity.isEnabled(this) && getSharedPreferences(PRIVACY_KEY, MODE_PRIVATE)
                .getBoolean("personalized_recommendations", false);
    }

    public final boolean shouldShowHomeFragment() {
        // Teen mode shows home even though personalization then reports off; otherwise home
        // depends on the stored choice.
        return TeenModeActivity.isEnabled(this) || isPersonalizedEnabled();
    }

    public final void showPersonalizationDialog() {
        // Prevents stacking a second prompt while one is showing; the dismiss listener clears the
        // field so a later call can build a new one.
        if (personalizationDialog != null && personalizationDialog.isShowing()) return;
        personalizationDialog = new AlertDialog.Builder(this)
                .setTitle("开启个性化推荐？")
                .setMessage("开启后，我们会根据您的浏览、搜索、点击、播放和收藏记录推荐更相关的短剧。您可随时在“我的-个性化服务”中关闭。")
                .setNegativeButton("暂不开启", (dialog, which) ->
                        setPersonalizedConsent(false))
                .setPositiveButton("允许并开启", (dialog, which) ->
                        setPersonalizedConsent(true))
                .create();
        personalizationDialog.setOnShowListener(dialog -> {
            TextView text = personalizationDialog.findViewById(android.R.id.message);
            if (text != null) {
                // Lifting the line limits lets the whole message show without truncation.
                text.setMinLines(0);
                text.setMaxLines(Integer.MAX_VALUE);
            }
        });
        personalizationDialog.setOnDismissListener(d -> personalizationDialog = null);
        personalizationDialog.show();
    }

    /** Persist the personalization choice, then rebuild the views that depend on it. */
    public final void setPersonalizedConsent(boolean enabled) {
        // apply writes to disk in the background but updates the in-memory copy at once, so
        // shouldShowHomeFragment inside refreshHomeFragment already sees the new choice.
        getSharedPreferences(PRIVACY_KEY, MODE_PRIVATE).edit()
                .putBoolean("personalized_recommendations", enabled)
                .apply();
        personalizedEnabled = enabled;
        buildProfileHeader();
        refreshHomeFragment();
        // Ends on the home tab for either choice, so the user sees the new home content or the
        // placeholder.
        selectTab(0);
    }

    public final void buildProfileHeader() {
        // Removes the old page only if it is still attached to the content frame; the replacement
        // is attached by selectTab when the profile tab is next shown.
        if (profileHeader != null && profileHeader.getParent() == contentContainer) {
            contentContainer.removeView(profileHeader);
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, dpToPx(8), 0, 0);
        layout.setBackgroundColor(0xfff6f7fa);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dpToPx(20), dpToPx(6), dpToPx(20), dpToPx(10));
        ImageView avatar = new ImageView(this);
        avatar.setImageResource(R.drawable.avatar);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        GradientDrawable avatarBg = createRoundedBackground(0xffffffff, 50);
        avatarBg.setStroke(dpToPx(2), 0xffff3d30);
        avatar.setBackground(avatarBg);
        avatar.setClipToOutline(true);
        // Clipping to an oval outline crops the square image and its ring background into a
        // circle.
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        header.addView(avatar, new LinearLayout.LayoutParams(dpToPx(80), dpToPx(80)));

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_VERTICAL);
        info.setPadding(dpToPx(16), 0, 0, 0);
        TextView name = createTextView("西红柿用户");
        name.setTextSize(21);
        name.setTextColor(0xff1b1b1f);
        name.setGravity(Gravity.START);
        // Subtitle and color are fixed at build time; a teen-mode change appears only after a
        // rebuild, which onResume triggers when it notices the change.
        TextView account = createTextView(TeenModeActivity.isEnabled(this) ? "青少年模式已开启" : "短剧观众 · 本机用户");
        account.setTextSize(13);
        account.setTextColor(TeenModeActivity.isEnabled(this) ? 0xffff3d30 : 0xff77777d);
        account.setTypeface(Typeface.DEFAULT);
        account.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        info.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(36)));
        info.addView(account, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(28)));
        header.addView(info, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));

        ImageView settings = new ImageView(this);
        settings.setImageResource(R.drawable.ic_settings);
        settings.setColorFilter(0xffff3d30);
        settings.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
        settings.setBackground(createRoundedBackground(0xffffffff, 22));
        settings.setElevation(dpToPx(1));
        settings.setTranslationY(-dpToPx(4));
        settings.setContentDescription("设置");
        // Opens the system app-details settings page for this package, not an in-app screen.
        settings.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getPackageName()))));
        header.addView(settings, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
        layout.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(104)));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBackgroundColor(0xffffffff);
        TextView history = createTextView("观看历史");
        TextView favorites = createTextView("我的收藏");
        history.setTextSize(17);
        favorites.setTextSize(17);
        tabs.addView(history, new LinearLayout.LayoutParams(0, dpToPx(64), 1));
        tabs.addView(favorites, new LinearLayout.LayoutParams(0, dpToPx(64), 1));
        layout.addView(tabs, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(64)));

        LinearLayout divider = new LinearLayout(this);
        divider.setOrientation(LinearLayout.HORIZONTAL);
        divider.setBackgroundColor(0xffffffff);
        View historyIndicator = new View(this);
        View favoritesIndicator = new View(this);
        // Each indicator takes half the width minus 42dp on both sides, so it sits centered under
        // its label.
        LinearLayout.LayoutParams historyLine = new LinearLayout.LayoutParams(0, dpToPx(4), 1);
        historyLine.leftMargin = dpToPx(42);
        historyLine.rightMargin = dpToPx(42);
        divider.addView(historyIndicator, historyLine);
        LinearLayout.LayoutParams favoritesLine = new LinearLayout.LayoutParams(0, dpToPx(4), 1);
        favoritesLine.leftMargin = dpToPx(42);
        favoritesLine.rightMargin = dpToPx(42);
        divider.addView(favoritesIndicator, favoritesLine);
        layout.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(4)));

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, dpToPx(8), 0, 0);
        // Height 0 with weight 1 gives the list all vertical space left below the header, tabs and
        // divider.
        layout.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        history.setOnClickListener(v -> switchLibraryTab(history, favorites, historyIndicator, favoritesIndicator, list, true));
        favorites.setOnClickListener(v -> switchLibraryTab(history, favorites, historyIndicator, favoritesIndicator, list, false));
        // The initial call selects history and creates the first library fragment.
        switchLibraryTab(history, favorites, historyIndicator, favoritesIndicator, list, true);
        // Assigned last; the layout is not attached to any parent here.
        profileHeader = layout;
    }

    public final void switchLibraryTab(TextView history, TextView favorites, View historyIndicator,
                                       View favoritesIndicator, LinearLayout list, boolean historySelected) {
        history.setTextColor(historySelected ? 0xffff3d30 : 0xff696970);
        favorites.setTextColor(historySelected ? 0xff696970 : 0xffff3d30);
        history.setTypeface(historySelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        favorites.setTypeface(historySelected ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
        historyIndicator.setBackgroundColor(historySelected ? 0xffff3d30 : 0x00000000);
        favoritesIndicator.setBackgroundColor(historySelected ? 0x00000000 : 0xffff3d30);
        if (libraryFragment != null) {
            // The previous library fragment is removed synchronously before its container is
            // cleared, so it isn't left on a view that no longer exists.
            getSupportFragmentManager().beginTransaction().remove(libraryFragment).commitNowAllowingStateLoss();
        }
        list.removeAllViews();
        FrameLayout fragmentContainer = new FrameLayout(this);
        // A new container with a new id on each switch means the replace below targets only this
        // page's frame.
        fragmentContainer.setId(View.generateViewId());
        list.addView(fragmentContainer, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        String library = historySelected ? "history" : "favorites";
        // Library lists reuse TheaterFragment, told which list to show through the library and
        // embedded arguments.
        Fragment fragment = new TheaterFragment();
        Bundle args = new Bundle();
        args.putString("library", library);
        args.putBoolean("embedded", true);
        fragment.setArguments(args);
        libraryFragment = fragment;
        // Posted on the container, so the commit runs only once the container is attached and the
        // fragment manager can find its id; after buildProfileHeader that happens when selectTab
        // attaches the page.
        fragmentContainer.post(() -> getSupportFragmentManager().beginTransaction()
                .replace(fragmentContainer.getId(), fragment)
                .commitNowAllowingStateLoss());
    }

    public final void refreshHomeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The old home fragment is removed rather than hidden, since a new instance takes its
        // place.
        if (homeFragment != null && homeFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(homeFragment).commitNowAllowingStateLoss();
        }
        Fragment home = null;
        if (shouldShowHomeFragment()) {
            home = new WidgetHostFragment();
            Bundle args = new Bundle();
            args.putString("kind", "home");
            home.setArguments(args);
        }
        homeFragment = home;
        // Added right away only when home is the current tab; otherwise selectTab adds it the
        // first time home is selected.
        if (currentTab == 0 && homeFragment != null) {
            fragmentManager.beginTransaction()
                    .add(contentContainer.getId(), homeFragment)
                    .commitNowAllowingStateLoss();
        }
    }

    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Radius is in dp; 0 gives square corners, as used for the tab bar.
        drawable.setCornerRadius(dpToPx(radiusDp));
        return drawable;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (TeenModeActivity.isEnabled(this)) {
            usageStartMillis = System.currentTimeMillis();
            // Daily limit in teen mode: 40 minutes
            long remaining = 2400000L - TeenModeActivity.getTodayUsageMillis(this);
            // Removing first keeps only one pending check when onResume runs again.
            handler.removeCallbacks(usageLimitRunnable);
            if (remaining > 0) {
                handler.postDelayed(usageLimitRunnable, remaining);
            }
        }
        // Runs outside teen mode as well, so a limit dialog left open is dismissed after teen mode
        // is turned off.
        checkTeenModeLimit();
        boolean enabled = isPersonalizedEnabled();
        boolean teen = TeenModeActivity.isEnabled(this);
        // Rebuilds only once main content exists and when either flag changed while paused;
        // selectTab with currentTab then reapplies the visible state.
        if (theaterFragment != null && (enabled != personalizedEnabled || teen != teenMode)) {
            personalizedEnabled = enabled;
            teenMode = teen;
            buildProfileHeader();
            refreshHomeFragment();
            selectTab(currentTab);
        }
    }

    @Override
    public void onPause() {
        // Cancels the pending check so it can't fire while the activity is in the background.
        handler.removeCallbacks(usageLimitRunnable);
        // A nonzero start means teen-mode timing ran during this resume.
        if (usageStartMillis != 0) {
            long elapsed = System.currentTimeMillis() - usageStartMillis;
            SharedPreferences prefs = getSharedPreferences("teen_mode", MODE_PRIVATE);
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
            // Stored usage carries over only for the same day; example: 20 minutes stored for
            // today plus a 5-minute session writes 25 minutes, while an earlier stored date
            // restarts from the session alone.
            long used = today.equals(prefs.getString("usage_date", "")) ? prefs.getLong("usage_millis", 0) : 0;
            // Math.max clamps a negative elapsed time, as after a clock change, to zero.
            prefs.edit().putString("usage_date", today).putLong("usage_millis", Math.max(0, elapsed) + used).apply();
            // Reset so the next resume or check does not count this session twice.
            usageStartMillis = 0;
        }
        super.onPause();
    }

    public final void checkTeenModeLimit() {
        if (!TeenModeActivity.isEnabled(this)) {
            if (teenLimitDialog != null) teenLimitDialog.dismiss();
            return;
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Adds the current session, which onPause has not yet stored, to the recorded total.
        long used = usageStartMillis == 0 ? 0 : System.currentTimeMillis() - usageStartMillis;
        // Night covers 22:00 to 05:59: hour 23 or 5 is night, hour 6 is not.
        boolean night = hour >= 22 || hour < 6;
        // Same 40-minute budget as onResume uses.
        boolean overLimit = TeenModeActivity.getTodayUsageMillis(this) + used >= 2400000L;
        if (!night && !overLimit) return;
        // A visible dialog is kept as is, so the delayed task and onResume don't stack copies.
        if (teenLimitDialog != null && teenLimitDialog.isShowing()) return;
        // When both conditions hold, night wins the title and message; the dialog can't be
        // cancelled, and the guardian button opens TeenModeActivity, after which onResume checks
        // again on return.
        teenLimitDialog = new AlertDialog.Builder(this)
                .setTitle(night ? "青少年模式夜间保护" : "今日使用时长已达上限")
                .setMessage(night ? "每日22:00至次日06:00无法使用。" : "青少年模式每日可使用40分钟，请明日再来。")
                .setCancelable(false)
                .setNegativeButton("退出应用", (dialog, which) -> finishAffinity())
                .setPositiveButton("监护人验证", (dialog, which) ->
                        startActivity(new Intent(this, TeenModeActivity.class)))
                .create();
        teenLimitDialog.setOnDismissListener(dialog -> teenLimitDialog = null);
        teenLimitDialog.show();
    }

}
