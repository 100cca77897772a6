/*
 * Hosts the academy website in three WebViews, one per bottom-bar tab, stacked in one container
 * with only the displayed tab visible. Navigation goes through route, load, navigate and
 * selectTab: load records the URL in the tab's Tab record and fails the tab at once when offline.
 * The WebView callbacks then move that record through loading, loaded or failed. updateChrome
 * reads the displayed record to show or hide the bars, lock orientation and switch the system
 * bars. Pages send JSON messages that BridgeRouter turns into actions for handleBridge, and a
 * splash overlay stays up until tab 0 has loaded and docks into the top-bar logo.
 */
package com.example.vibranium;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab records and views are touched on the main thread; network callbacks and executor jobs
 * started here post back through handler before they change either.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Minimum time the splash stays before docking, counted from splashStart; a page ready 1200 ms
     * in waits max(400, 4950 - 1200) = 3750 ms more.
     */
    private static final long MIN_SPLASH_MS = 4950L;
    /**
     * Duration handed to SplashLogoView.dock for the logo's flight into the top bar.
     */
    private static final long DOCK_MS = 850L;
    /**
     * Floor on the dock delay: if tab 0 finishes at 6000 ms, the delay is max(400, -1050) = 400
     * ms.
     */
    private static final long LOADED_DELAY_MS = 400L;
    /**
     * Matched as a whole whitespace-separated word, so appending it a second time leaves the user
     * agent unchanged.
     */
    private static final String PLATFORM_USER_AGENT_MARKER = "AtomEduApp/Android";
    static final int INK = 0xFF1B1A17;
    /**
     * Package-visible colours: BAR_GRAY backs the root, the WebViews and the refresh spinner, and
     * ORANGE fills the accents and pills.
     */
    static final int BAR_GRAY = 0xFF2A2926;
    static final int ORANGE = 0xFFE8913A;

    /**
     * Per-tab record. loaded turns true after the first internal page finishes without failing and
     * is never reset, so selectTab can show the tab at once on later visits.
     */
    private static final class Tab {
        WebView view;
        boolean loading;
        boolean loaded;
        boolean failed;
        /**
         * Set by the page through the bridge; it hides the bottom bar and is cleared on each page
         * start and when another tab is shown.
         */
        boolean quizActive;
        /**
         * Last URL asked for or started here, kept even when an offline load fails, so retry and
         * selectTab reload that page rather than the root.
         */
        String requested;
        /**
         * Incremented on each page start; the 30-second watchdog compares it to see whether a
         * newer page has begun.
         */
        int generation;
    }

    /**
     * Main-looper handler for all delayed work: banner hide, offline delay, splash dock, watchdogs
     * and name retries. onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two background threads shared by SearchPanel, SocialAuth and quiz image saving; shutdownNow
     * in onDestroy interrupts whatever is still running.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Index matches the WebsiteConfig.ROOTS entry and the bottom-bar position. After renderer loss
     * the slot gets a fresh Tab, which makes the old tab's pending watchdog do nothing.
     */
    private final Tab[] tabs = new Tab[3];

    private FrameLayout root;
    private LinearLayout content;
    private FrameLayout webContainer;
    private TextView offline;
    private LinearLayout bannerCard;
    private TextView banner;
    private Runnable bannerHide;
    /**
     * Time the banner was last shown, so a hide request keeps it visible for at least 750 ms in
     * total.
     */
    private long bannerShownAt;
    private SwipeRefreshLayout refresh;
    private FrameLayout splash;
    private SplashLogoView splashView;
    /**
     * Set once docking starts or the splash is dismissed; it blocks further dock scheduling and
     * splash retries.
     */
    private boolean splashDocked;
    /**
     * Reset on the splash view's first drawn frame, so the minimum time counts from when the
     * splash actually appears.
     */
    private long splashStart;
    private long lastSplashRetry;
    /**
     * Non-null only while a dock is pending, so repeated page finishes on tab 0 schedule a single
     * dock.
     */
    private Runnable dockTrigger;
    /**
     * Pending offline overlay; it is cancelled whenever the connection state is updated again.
     */
    private Runnable offlineDelay;

    private LinearLayout topBar;
    private ImageView logo;
    private EditText search;
    private ImageView clearSearch;
    private SearchPanel searchPanel;
    private BottomBarView bottomBar;

    private WebScripts scripts;
    private CredentialStore credentials;
    private QuizImageSaver quizImages;
    private SocialAuth socialAuth;
    private ConnectivityManager connectivity;
    /**
     * Pending file chooser callback. Each one is answered once, with null when the chooser is
     * cancelled or replaced.
     */
    private ValueCallback<Uri[]> fileSelection;
    /**
     * Custom view the page asked to show fullscreen. While set, root loses its top inset and the
     * system bars are hidden.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * selected is the tab highlighted in the bottom bar, displayed is the one actually visible.
     * They differ while a newly chosen tab loads, and onPageFinished closes the gap through
     * showTab.
     */
    private int selected;
    private int displayed;
    /**
     * True between onStart and onStop; updateConnection ignores changes while it is false.
     */
    private boolean active;
    private boolean networkRegistered;
    /**
     * Set by the bridge or a custom view. It hides the top bar and, in landscape, the bottom bar
     * and the system bars.
     */
    private boolean videoFullscreen;
    private String studentFirstName;
    /**
     * Elapsed-realtime of the last update check; zero means no check has run in this instance.
     */
    private long lastUpdateCheck;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The result is parsed into URIs for the pending chooser, and the field is
     * then cleared.
     */
    private final ActivityResultLauncher<Intent> filePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (fileSelection != null) {
                    fileSelection.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                            result.getResultCode(), result.getData()));
                    fileSelection = null;
                }
            });

    /**
     * These callbacks arrive off the main thread, so each posts a fresh isOnline check of the
     * active network instead of using the callback's network argument.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(Network network) {
            handler.post(() -> updateConnection(isOnline()));
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            handler.post(() -> updateConnection(isOnline()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Forced before super.onCreate so the dark theme is in effect when the activity is
        // created.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen recordings; the contact popup
        // sets it again for its own window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        scripts = new WebScripts(this);
        credentials = new CredentialStore(this);
        quizImages = new QuizImageSaver(this);
        // SocialAuth calls back through this host; a finished login selects and shows its origin
        // tab before loading the URL there.
        socialAuth = new SocialAuth(new SocialAuth.Host() {
            @Override
            public Activity activity() {
                return MainActivity.this;
            }

            @Override
            public void loadLoginUrl(int originTab, String url) {
                selected = originTab;
                showTab(originTab);
                load(originTab, url);
            }

            @Override
            public void showError(String message) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setPositiveButton("حسناً", null)
                        .show();
            }

            @Override
            public void openExternal(Uri uri) {
                MainActivity.this.openExternal(uri);
            }
        }, executor);
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Provisional value that the splash view's first frame overwrites.
        splashStart = SystemClock.elapsedRealtime();
        // Must run before the tabs are created, because createTab adds each WebView to
        // webContainer.
        buildInterface();
        for (int index = 0; index < tabs.length; index++) tabs[index] = createTab(index);
        // On recreation each tab with saved state reloads its restored URL, or its root when that
        // URL is missing or outside the site, and the splash is skipped.
        if (savedInstanceState != null) {
            selected = savedInstanceState.getInt("selected");
            displayed = savedInstanceState.getInt("displayed");
            for (int index = 0; index < tabs.length; index++) {
                Bundle bundle = savedInstanceState.getBundle("web" + index);
                // restoreState returns null when nothing was restored; such a tab stays unloaded
                // until it is selected.
                if (bundle != null && tabs[index].view.restoreState(bundle) != null) {
                    String restored = tabs[index].view.getUrl();
                    if (restored == null || !WebsiteConfig.isInternal(Uri.parse(restored))) {
                        restored = WebsiteConfig.ROOTS[index];
                    }
                    load(index, restored);
                }
            }
            finishSplash();
            showTab(displayed);
            // Ensures the visible tab shows a page even when restoration gave it no URL.
            if (tabs[displayed].requested == null) {
                load(displayed, WebsiteConfig.ROOTS[displayed]);
            }
        } else {
            // A fresh start loads only tab 0; the other tabs load on first selection.
            load(0, WebsiteConfig.ROOTS[0]);
        }
        updateChrome();
        // Back is handled in a fixed order: leave fullscreen, clear an open search, go back in the
        // visible tab's history, return to tab 0, and only then finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (fullscreenView != null) hideFullscreen();
                else if (searchPanel.isOpen()) search.setText("");
                else if (tabs[displayed].view.canGoBack()) tabs[displayed].view.goBack();
                else if (displayed != 0) selectTab(0, false);
                else finish();
            }
        });
        PushNotifications.initialize(this);
    }


    /**
     * Rounds to whole pixels; at density 2.75, dp(58) gives round(159.5) = 160.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The radius is in dp, so a large value such as 100 gives fully rounded ends at these heights.
     */
    private GradientDrawable pill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Bold text view used both as a button and as a label; label callers switch clickable and
     * focusable off. It falls back to default bold when the font fails to load.
     */
    private TextView button(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.noto_naskh_arabic_bold);
        view.setTypeface(typeface == null ? Typeface.DEFAULT_BOLD : typeface);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), 0, dp(6), 0);
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    private void haptic(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    /**
     * The content column holds the top bar, search panel, refresh-wrapped web container and bottom
     * bar. The banner, offline screen and splash are added to root after it, so they draw above
     * it.
     */
    private void buildInterface() {
        root = new FrameLayout(this);
        root.setBackgroundColor(BAR_GRAY);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        buildTopBar();
        // Picking a result clears the query, hides the keyboard and opens the route in the tab
        // WebsiteConfig assigns to it.
        searchPanel = new SearchPanel(this, executor, route -> {
            search.setText("");
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(search.getWindowToken(), 0);
            search.clearFocus();
            navigate(WebsiteConfig.tabFor(Uri.parse(route)), route);
        });
        content.addView(searchPanel, new LinearLayout.LayoutParams(-1, -2));

        // Floating loading pill with a spark icon, a label and an indeterminate bar; updateChrome
        // moves its bottom margin to clear the bottom bar.
        bannerCard = new LinearLayout(this);
        bannerCard.setGravity(Gravity.CENTER_VERTICAL);
        bannerCard.setPadding(dp(16), dp(13), dp(16), dp(13));
        GradientDrawable bannerDrawable = pill(0xC7000000, 100);
        bannerDrawable.setStroke(dp(1), 0x1AFFFFFF);
        bannerCard.setBackground(bannerDrawable);
        bannerCard.setElevation(dp(8));
        TextView spark = button("✦", 20, ORANGE);
        spark.setClickable(false);
        spark.setFocusable(false);
        spark.setBackground(pill(0x2EE8913A, 20));
        bannerCard.addView(spark, new LinearLayout.LayoutParams(dp(34), dp(34)));
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(dp(138), -2);
        copyParams.setMarginStart(dp(12));
        bannerCard.addView(copy, copyParams);
        banner = button("", 14, 0xffffffff);
        banner.setClickable(false);
        banner.setFocusable(false);
        banner.setPadding(0, 0, 0, 0);
        // Polite live region, so accessibility services announce label changes without
        // interrupting.
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        copy.addView(banner, new LinearLayout.LayoutParams(-1, -2));
        ProgressBar bannerProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bannerProgress.setIndeterminate(true);
        bannerProgress.setIndeterminateTintList(ColorStateList.valueOf(0x99FFFFFF));
        LinearLayout.LayoutParams bannerProgressParams = new LinearLayout.LayoutParams(-1, dp(6));
        bannerProgressParams.topMargin = dp(4);
        copy.addView(bannerProgress, bannerProgressParams);
        bannerCard.setVisibility(View.GONE);
        root.addView(bannerCard, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // Gets a supplier for the visible WebView rather than a fixed view, because the displayed
        // tab changes and tabs can be rebuilt. It yields null before the tabs exist.
        refresh = new PlatformSwipeRefreshLayout(this, () -> tabs[displayed] == null ? null : tabs[displayed].view);
        refresh.setColorSchemeColors(ORANGE);
        refresh.setProgressBackgroundColorSchemeColor(BAR_GRAY);
        webContainer = new FrameLayout(this);
        refresh.addView(webContainer);
        // Offline, a pull only stops the spinner and reports the lost connection; otherwise it
        // reloads the current URL, or the root when there is none.
        refresh.setOnRefreshListener(() -> {
            if (!isOnline()) {
                refresh.setRefreshing(false);
                updateConnection(false);
                return;
            }
            load(displayed, tabs[displayed].view.getUrl() == null ? WebsiteConfig.ROOTS[displayed] : tabs[displayed].view.getUrl());
        });
        content.addView(refresh, new LinearLayout.LayoutParams(-1, 0, 1f));
        bottomBar = new BottomBarView(this, new BottomBarView.Listener() {
            @Override
            public void onTab(int target, boolean skipAnimations) {
                selectTab(target, skipAnimations);
            }

            @Override
            public void onContact(View anchor) {
                showContactMenu(anchor);
            }
        });
        content.addView(bottomBar, new LinearLayout.LayoutParams(-1, dp(70)));
        // Full-screen tap target over everything but the splash; fail replaces its text with the
        // offline or load-failed message.
        offline = button("لا يوجد اتصال بالإنترنت\nاضغط لإعادة المحاولة", 19, 0xffffffff);
        offline.setBackgroundColor(0xEF1C2230);
        offline.setVisibility(View.GONE);
        root.addView(offline, new FrameLayout.LayoutParams(-1, -1));
        offline.setOnClickListener(view -> retry());
        // Topmost layer with 20 dp elevation; a tap goes to retrySplash.
        splash = new FrameLayout(this);
        splash.setElevation(dp(20));
        splashView = new SplashLogoView(this, "رحلتك للتميّز تبدأ من هنا");
        splashView.setOnFirstFrame(() -> splashStart = SystemClock.elapsedRealtime());
        splash.addView(splashView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(splash, new FrameLayout.LayoutParams(-1, -1));
        splash.setOnClickListener(view -> retrySplash());
        setContentView(root);
        // Edge to edge: root is padded by the system bars and cutout. The top inset drops to zero
        // during a custom fullscreen view, and the bottom uses the keyboard height when that is
        // larger.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            root.setPadding(bars.left, fullscreenView != null ? 0 : bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            // Caps the search results at 60% of the screen height, for example 1440 px on a 2400
            // px display.
            searchPanel.setMaxHeightPx(Math.round(getResources().getDisplayMetrics().heightPixels * 0.6f));
            return insets;
        });
    }

    private void buildTopBar() {
        // Screens under 600 dp on their smallest side get 11–12 sp text, 9 dp padding and 36 dp
        // height instead of 13 sp, 12 dp and 38 dp.
        boolean compact = getResources().getConfiguration().smallestScreenWidthDp < 600;
        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        // RTL places the first child, the logo, at the right edge, with the search box and buttons
        // following leftward.
        topBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        topBar.setPadding(dp(14), 0, dp(14), 0);
        topBar.setBackgroundColor(0xFA2A2926);
        topBar.setElevation(dp(5));
        content.addView(topBar, new LinearLayout.LayoutParams(-1, dp(58)));

        logo = new ImageView(this);
        logo.setImageResource(R.drawable.atom_logo_circle);
        logo.setContentDescription("الرئيسية");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        topBar.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
        logo.setOnClickListener(view -> { haptic(view); selectTab(0, true); });
        // Kept transparent until finishSplash, so the docking splash logo appears to land in this
        // spot.
        logo.setAlpha(0f);

        LinearLayout searchBox = new LinearLayout(this);
        searchBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable searchBg = pill(0x1affffff, 22);
        searchBg.setStroke(dp(1), 0x1fffffff);
        searchBox.setBackground(searchBg);
        searchBox.setPadding(dp(8), 0, dp(8), 0);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_search));
        icon.setColorFilter(ORANGE);
        searchBox.addView(icon, new LinearLayout.LayoutParams(dp(20), dp(20)));
        search = new EditText(this);
        search.setSingleLine();
        search.setTextSize(14);
        search.setHint("ابحث عن درس أو سؤال");
        Typeface arabic = ResourcesCompat.getFont(this, R.font.noto_naskh_arabic_bold);
        if (arabic != null) search.setTypeface(arabic);
        search.setTextColor(0xffffffff);
        search.setHintTextColor(0x99ffffff);
        search.setBackground(null);
        search.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        search.setPadding(dp(8), 0, dp(8), 0);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.addView(search, new LinearLayout.LayoutParams(0, -1, 1f));
        clearSearch = new ImageView(this);
        clearSearch.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_clear));
        clearSearch.setColorFilter(0x8CFFFFFF);
        clearSearch.setPadding(dp(6), dp(6), dp(6), dp(6));
        clearSearch.setVisibility(View.GONE);
        clearSearch.setContentDescription("مسح");
        searchBox.addView(clearSearch, new LinearLayout.LayoutParams(dp(30), dp(30)));
        clearSearch.setOnClickListener(view -> { search.setText(""); search.requestFocus(); });
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, dp(38), 1f);
        searchParams.setMargins(dp(12), 0, dp(12), 0);
        topBar.addView(searchBox, searchParams);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            // Each change toggles the clear button and runs a live query; the IME search action
            // runs the same query with true.
            @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                clearSearch.setVisibility(charSequence.length() == 0 ? View.GONE : View.VISIBLE);
                searchPanel.query(charSequence.toString(), false);
            }
            @Override public void afterTextChanged(Editable editable) { }
        });
        search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            searchPanel.query(search.getText().toString(), true);
            return true;
        });

        TextView exam = button("مركز الاختبارات", compact ? 11 : 13, 0xffffffff);
        exam.setBackground(pill(ORANGE, 22));
        exam.setSingleLine();
        exam.setPadding(dp(compact ? 9 : 12), 0, dp(compact ? 9 : 12), 0);
        topBar.addView(exam, new LinearLayout.LayoutParams(-2, dp(compact ? 36 : 38)));
        // The exam center always opens in tab 0, even when another tab is showing.
        exam.setOnClickListener(view -> navigate(0, WebsiteConfig.BASE + "exam-center/"));

        TextView learning = button("مركز التعلم ▾", compact ? 12 : 13, 0xffffffff);
        learning.setBackground(pill(ORANGE, 22));
        learning.setSingleLine();
        learning.setPadding(dp(compact ? 9 : 12), 0, dp(compact ? 9 : 12), 0);
        LinearLayout.LayoutParams learningParams = new LinearLayout.LayoutParams(-2, dp(compact ? 36 : 38));
        learningParams.setMarginStart(dp(8));
        topBar.addView(learning, learningParams);
        learning.setOnClickListener(this::showLearningMenu);
    }


    /**
     * The popup is 110 dp tall: two 48 dp buttons and a 14 dp gap. Its y offset of minus the
     * anchor height minus 118 dp moves it from below the anchor to above it. The bottom bar shows
     * the menu as open until the popup is dismissed.
     */
    private void showContactMenu(View anchor) {
        bottomBar.setContactOpen(true);
        LinearLayout menuContainer = new LinearLayout(this);
        menuContainer.setOrientation(LinearLayout.VERTICAL);
        PopupWindow popup = new PopupWindow(menuContainer, dp(48), dp(110), true);
        popup.setBackgroundDrawable(new ColorDrawable(0));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(() -> bottomBar.setContactOpen(false));
        String[] labels = {"البريد الإلكتروني", "واتساب"};
        String[] destinations = {"mailto:info@academy.example", "https://wa.me/10000000000"};
        int[] icons = {R.drawable.ic_email, R.drawable.ic_whatsapp};
        for (int index = 0; index < 2; index++) {
            ImageView item = new ImageView(this);
            item.setImageResource(icons[index]);
            item.setContentDescription(labels[index]);
            item.setPadding(dp(12), dp(12), dp(12), dp(12));
            item.setBackground(pill(ORANGE, 24));
            item.setElevation(dp(3));
            item.setClickable(true);
            item.setFocusable(true);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            if (index > 0) itemParams.topMargin = dp(14);
            menuContainer.addView(item, itemParams);
            String destination = destinations[index];
            item.setOnClickListener(view -> {
                haptic(view);
                // Dismissing first lets the dismiss listener reset the bottom bar before another
                // app takes over.
                popup.dismiss();
                openExternal(Uri.parse(destination));
            });
        }
        popup.showAsDropDown(anchor, 0, -anchor.getHeight() - dp(118), Gravity.END);
        // The popup has its own window, so it needs FLAG_SECURE as well.
        View popupContent = menuContainer.getRootView();
        if (popupContent.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams parameters = (WindowManager.LayoutParams) popupContent.getLayoutParams();
            parameters.flags |= WindowManager.LayoutParams.FLAG_SECURE;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).updateViewLayout(popupContent, parameters);
        }
    }

    /**
     * Builds one tab's WebView with settings, bridge, injected scripts, clients and download
     * handling, then adds it hidden to webContainer. The callbacks capture this record and its
     * fixed index.
     */
    private Tab createTab(int index) {
        Tab tab = new Tab();
        tab.view = new WebView(this);
        tab.view.setBackgroundColor(BAR_GRAY);
        WebSettings settings = tab.view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Local file access is off and mixed content is blocked, while content URIs stay readable.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Adds a fixed suffix; appendPlatformUserAgent then adds its marker unless it is already
        // there.
        settings.setUserAgentString(settings.getUserAgentString() + " vibraniumapp-v8");
        settings.setSupportMultipleWindows(true);
        appendPlatformUserAgent(tab.view);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(tab.view, true);
        // Lets WebView darken pages algorithmically under the dark theme where the installed
        // WebView supports it.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);

        // Only these origins can reach AtomNative at all. The callback still rechecks each sender
        // and accepts only the site or an https video embed host.
        Set<String> bridgeOrigins = new HashSet<>(Arrays.asList(
                "https://academy.example", "https://*.academy.example",
                "https://player.vimeo.com", "https://www.youtube.com",
                "https://www.youtube-nocookie.com"));
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(tab.view, "AtomNative", bridgeOrigins,
                    (view, message, sourceOrigin, mainFrame, replyProxy) -> {
                        boolean internal = WebsiteConfig.isInternal(sourceOrigin);
                        boolean embed = "https".equals(sourceOrigin.getScheme()) && Arrays.asList(
                                "player.vimeo.com", "www.youtube.com", "www.youtube-nocookie.com")
                                .contains(sourceOrigin.getHost());
                        // Messages are JSON objects with name and value; a JSON null becomes Java
                        // null and malformed JSON is dropped. BridgeRouter returns null for
                        // anything it rejects.
                        if (!internal && !embed) return;
                        try {
                            JSONObject json = new JSONObject(message.getData());
                            Object rawValue = json.opt("value");
                            Object value = rawValue == JSONObject.NULL ? null : rawValue;
                            BridgeRouter.Action action = BridgeRouter.route(json.optString("name"), value,
                                    internal, embed, mainFrame);
                            if (action != null) handleBridge(index, action);
                        } catch (JSONException ignored) { }
                    });
        }

        // Both scripts run in every frame of every origin. The second wraps documentEnd so it
        // waits for DOMContentLoaded while the document is still loading, and otherwise runs at
        // once.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Set<String> allOrigins = Collections.singleton("*");
            WebViewCompat.addDocumentStartJavaScript(tab.view, scripts.documentStart, allOrigins);
            WebViewCompat.addDocumentStartJavaScript(tab.view,
                    "(function(){function run(){" + scripts.documentEnd + "}"
                            + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',run,{once:true});else run();})();",
                    allOrigins);
        }
        tab.view.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Serve the bundled logo for the in-page brand asset path.
                if ("https".equals(uri.getScheme()) && WebsiteConfig.HOST.equals(uri.getHost())
                        && "/__atom_app_assets__/brand-logo.png".equals(uri.getPath())) {
                    return new WebResourceResponse("image/png", null,
                            getResources().openRawResource(R.drawable.atom_logo_circle));
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations without a gesture proceed in their frame. A tapped subframe
                // link that route lets through is loaded into the tab itself, and a main-frame one
                // is loaded by the WebView.
                if (!request.isForMainFrame() && !request.hasGesture()) return false;
                Uri uri = request.getUrl();
                if (route(uri, index)) return true;
                if (!request.isForMainFrame() && request.hasGesture()) {
                    load(index, uri.toString());
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                tab.failed = false;
                tab.loading = true;
                tab.requested = url;
                tab.quizActive = false;
                // Each page start takes a new generation number, so the 30-second watchdog only
                // fails the tab if it has not been rebuilt, no later page has started and this one
                // is still loading. For example, page A starts with generation 1 and page B starts
                // 10 s later with generation 2; A's timer fires at 30 s, sees 2, and does nothing.
                int generation = ++tab.generation;
                handler.postDelayed(() -> {
                    if (!isDestroyed() && tabs[index] == tab && tab.generation == generation && tab.loading) fail(index);
                }, 30_000L);
                // Only the visible tab updates the bars and shows the banner, labelled by the kind
                // of page.
                if (index == displayed) { updateChrome(); showBanner(loadingLabel(url)); }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Runs documentStart again on internal pages, whether or not document-start
                // injection is supported.
                if (WebsiteConfig.isInternal(Uri.parse(url)))
                    view.evaluateJavascript(scripts.documentStart, null);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Loading ends on every finish, but failed pages and pages outside the site never
                // count as loaded and skip the steps below.
                tab.loading = false;
                if (tab.failed || !WebsiteConfig.isInternal(Uri.parse(url))) return;
                tab.loaded = true;
                view.evaluateJavascript(scripts.documentEnd, null);
                view.evaluateJavascript(scripts.pdfShell, null);
                // A tab picked while it was still loading is brought forward now that it has
                // content.
                if (selected == index) showTab(index);
                // Only tab 0 drives the splash dock.
                if (index == 0) scheduleDock();
                if (index == displayed) {
                    offline.setVisibility(View.GONE);
                    showBanner(null);
                    updateChrome();
                }
                // The toast appears only when a pull refresh on the visible tab is still spinning.
                if (refresh.isRefreshing() && index == displayed) {
                    refresh.setRefreshing(false);
                    toast("تم تحديث الصفحة");
                }
                // Writes cookies to storage after each page so the session survives the process
                // being killed.
                CookieManager.getInstance().flush();
                // Name lookup with up to five retries, one second apart.
                refreshStudentFirstName(5);
                // The result arrives as a JSON string, and "null" means no PDF. A found URL opens
                // only if this tab is still visible and the activity is not finishing.
                view.evaluateJavascript(scripts.detectPdf, value -> {
                    if (index != displayed || isFinishing() || value == null || value.equals("null")) return;
                    try {
                        JSONObject detected = new JSONObject(value);
                        String fileUrl = detected.optString("url");
                        if (!fileUrl.isEmpty())
                            openFile(Uri.parse(fileUrl), detected.optString("title", "PDF"), true);
                    } catch (JSONException ignored) { }
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures fail the tab; broken subresources are ignored.
                if (request.isForMainFrame()) fail(index);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Any main-frame status of 400 or above counts as a failure.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) fail(index);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true marks the renderer loss as handled, so the app keeps running. The
                // dead view goes now, and a fresh tab is built on the next loop turn, shown if it
                // was visible, and loaded from its root.
                webContainer.removeView(view);
                view.destroy();
                handler.post(() -> {
                    tabs[index] = createTab(index);
                    if (index == displayed) showTab(index);
                    load(index, WebsiteConfig.ROOTS[index]);
                });
                return true;
            }
        });

        tab.view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time; a second request is refused by calling its
                // callback right away.
                if (fullscreenView != null) { callback.onCustomViewHidden(); return; }
                fullscreenView = view;
                fullscreenCallback = callback;
                videoFullscreen = true;
                content.setVisibility(View.GONE);
                root.addView(view, new FrameLayout.LayoutParams(-1, -1));
                updateChrome();
            }

            @Override public void onHideCustomView() { hideFullscreen(); }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The result is completed once, by the button or by cancel when the dialog is
                // dismissed, so the page's blocked script always resumes.
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton("حسناً", (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                        .setPositiveButton("حسناً", (dialog, which) -> result.confirm())
                        .setNegativeButton("إلغاء", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                EditText input = new EditText(MainActivity.this);
                input.setText(defaultValue);
                new AlertDialog.Builder(MainActivity.this).setMessage(message).setView(input)
                        .setPositiveButton("حسناً", (dialog, which) -> result.confirm(input.getText().toString()))
                        .setNegativeButton("إلغاء", (dialog, which) -> result.cancel())
                        .setOnCancelListener(dialog -> result.cancel()).show();
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Only popups opened by a user gesture are allowed.
                if (!userGesture) return false;
                // A throwaway WebView that only captures the popup's first navigation.
                WebView child = new WebView(MainActivity.this);
                appendPlatformUserAgent(child);
                child.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popup, WebResourceRequest request) {
                        Uri uri = request.getUrl();
                        // The popup's first navigation goes through route, or into the opening tab
                        // when route lets it through. The delayed destroy below covers a popup
                        // that never navigates.
                        if (!route(uri, index)) load(index, uri.toString());
                        handler.post(popup::destroy);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
                resultMsg.sendToTarget();
                handler.postDelayed(child::destroy, 10_000L);
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Answers an earlier pending chooser with null first, so that page request does
                // not hang.
                if (fileSelection != null) fileSelection.onReceiveValue(null);
                fileSelection = callback;
                try {
                    filePicker.launch(params.createIntent());
                } catch (ActivityNotFoundException error) {
                    callback.onReceiveValue(null);
                    fileSelection = null;
                    toast("لا يوجد تطبيق لاختيار الملفات");
                }
                // True means the app owns the callback; it is answered in the launcher result or
                // in the catch.
                return true;
            }
        });
        // Long presses are consumed before the WebView's own long-press handling.
        tab.view.setOnLongClickListener(view -> true);
        tab.view.setLongClickable(false);
        tab.view.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // An attachment disposition opens with pdf false. Otherwise a PDF MIME type or a
            // PDF-looking URL sets it true, and the name comes from URLUtil.guessFileName.
            boolean attachment = contentDisposition != null
                    && contentDisposition.toLowerCase(Locale.ROOT).contains("attachment");
            openFile(Uri.parse(url), URLUtil.guessFileName(url, contentDisposition, mimeType),
                    !attachment && ("application/pdf".equalsIgnoreCase(mimeType) || WebsiteConfig.isPdf(Uri.parse(url))));
        });
        // New tabs start hidden; showTab decides which one is visible.
        tab.view.setVisibility(View.INVISIBLE);
        webContainer.addView(tab.view, new FrameLayout.LayoutParams(-1, -1));
        return tab;
    }


    /**
     * Carries out a routed action for the sending tab. videoFullscreen and loadingState are
     * ignored unless that tab is visible, and unknown types do nothing.
     */
    private void handleBridge(int index, BridgeRouter.Action action) {
        Tab tab = tabs[index];
        switch (action.type) {
            case "socialLogin":
                startSocialLogin(action.text, index);
                break;
            case "studentName":
                reportStudentName(action.text);
                break;
            case "saveQuizImage":
                // Saving runs on the executor and its string form is spliced in as the event
                // detail, so it must be a JavaScript literal. The dispatch is skipped if the
                // activity has been destroyed meanwhile.
                executor.execute(() -> {
                    String result = quizImages.handle(action.requestId, action.dataUrl, action.fileName).toString();
                    String script = "window.dispatchEvent(new CustomEvent('atomQuizImageSaveResult',{detail:" + result + "}));";
                    handler.post(() -> {
                        if (!isDestroyed() && tabs[index] != null)
                            tabs[index].view.evaluateJavascript(script, null);
                    });
                });
                break;
            case "videoFullscreen":
                if (index == displayed) { videoFullscreen = action.flag; updateChrome(); }
                break;
            case "loadingState":
                if (index == displayed) showBanner(action.flag
                        ? (action.text.isEmpty() ? "جاري التحميل" : action.text) : null);
                break;
            case "quizState":
                tab.quizActive = action.flag;
                // Mirrors the quiz state as a class on the page's root element: added for true,
                // removed for false.
                tab.view.evaluateJavascript("document.documentElement.classList.toggle('vib-quiz-active'," + action.flag + ");", null);
                if (index == displayed) updateChrome();
                break;
            case "credentials":
                handleCredentials(tab, action);
                break;
            case "tap":
                haptic(tab.view);
                break;
            default:
                break;
        }
    }

    /**
     * Other op values do nothing. JSONObject.quote turns the stored pair into JavaScript string
     * literals, and the fill function is called only if the page defines it.
     */
    private void handleCredentials(Tab tab, BridgeRouter.Action action) {
        if (action.op.equals("save")) {
            credentials.save(action.username, action.password);
        } else if (action.op.equals("clear")) {
            credentials.clear();
        } else if (action.op.equals("request")) {
            String[] saved = credentials.load();
            if (saved != null)
                tab.view.evaluateJavascript(
                        "if(window.atomFillCredentials){window.atomFillCredentials("
                                + JSONObject.quote(saved[0]) + "," + JSONObject.quote(saved[1]) + ");}",
                        null);
        }
    }

    private void startSocialLogin(String providerValue, int originTab) {
        socialAuth.start(providerValue, originTab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents carrying data are treated as social login callbacks.
        if (intent != null && intent.getData() != null) socialAuth.onCallback(intent.getData());
    }
    private static void appendPlatformUserAgent(WebView view) {
        WebSettings settings = view.getSettings();
        String userAgent = settings.getUserAgentString();
        if (!Arrays.asList(userAgent.split("\\s+")).contains(PLATFORM_USER_AGENT_MARKER))
            settings.setUserAgentString(userAgent + " " + PLATFORM_USER_AGENT_MARKER);
    }

    /**
     * Returns false to let the WebView proceed and true to cancel. about, blob, data and
     * javascript always proceed. Internal links proceed only online and when not PDFs. External
     * links are always cancelled; only mail, phone, SMS and messaging links also open in another
     * app.
     */
    private boolean route(Uri uri, int sourceTab) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (Arrays.asList("about", "blob", "data", "javascript").contains(scheme)) return false;
        if (WebsiteConfig.isInternal(uri)) {
            if (WebsiteConfig.isPdf(uri)) openFile(uri, tabs[sourceTab].view.getTitle(), true);
            else if (!isOnline()) updateConnection(false);
            else return false;
            return true;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (Arrays.asList("mailto", "tel", "sms", "whatsapp").contains(scheme)
                || host.equals("wa.me") || host.equals("api.whatsapp.com"))
            openExternal(uri);
        return true;
    }

    /**
     * CATEGORY_BROWSABLE limits the intent to activities that accept links from a browser; with
     * none available, a toast reports it.
     */
    private void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException error) {
            toast("لا يوجد تطبيق لفتح هذا الرابط");
        }
    }

    /**
     * A title fragment overrides the given title: the prefix is 16 characters, so
     * #vibranium-title=Unit%201 gives Unit 1. A stream URL from pdfStream is used when available,
     * and media in the visible tab is paused first.
     */
    private void openFile(Uri uri, String title, boolean pdf) {
        if (!WebsiteConfig.isInternal(uri)) { toast("تعذر فتح الملف من هذا المصدر"); return; }
        Uri stream = WebsiteConfig.pdfStream(uri);
        String decodedTitle = title;
        String fragment = uri.getFragment();
        if (fragment != null && fragment.startsWith("vibranium-title=")) {
            decodedTitle = Uri.decode(fragment.substring(16));
        }
        pauseMedia(displayed);
        startActivity(new Intent(this, FileViewerActivity.class)
                .putExtra("url", (stream != null ? stream : uri).toString())
                .putExtra("title", decodedTitle == null ? "PDF" : decodedTitle)
                .putExtra("pdf", pdf));
    }

    /**
     * Rebuilt on each open, using the name already known because the lookup started here is
     * asynchronous. Items follow itemId: optional greeting, a disabled heading, nine links into
     * tab 2, then logout, which shares group 2 with the last link.
     */
    private void showLearningMenu(View anchor) {
        refreshStudentFirstName(5);
        PopupMenu popup = new PopupMenu(this, anchor);
        int itemId = 0;
        if (studentFirstName != null && !studentFirstName.isEmpty()) {
            popup.getMenu().add(0, 1000, itemId++, "مرحباً، " + studentFirstName).setEnabled(false);
        }
        popup.getMenu().add(0, 1001, itemId++, "منطقة التعلم").setEnabled(false);
        String[] titles = {"الدورات المسجلة", "مركز الاختبارات", "الرسائل", "قائمة الرغبات", "طلباتي", "واجباتي", "شهاداتي", "نقاطي", "الملف الشخصي"};
        String[] paths = {"user-account/enrolled-courses/", "user-account/quiz-review/", "user-account/chat/", "wishlist/", "user-account/my-orders/", "user-account/enrolled-assignments/", "user-account/my-certificates/", "user-account/points-history/", "user-account/settings/"};
        for (int menuIndex = 0; menuIndex < titles.length; menuIndex++) {
            String path = paths[menuIndex];
            popup.getMenu().add(menuIndex < titles.length - 1 ? 1 : 2, menuIndex, itemId++, titles[menuIndex])
                    .setOnMenuItemClickListener(item -> {
                        navigate(2, WebsiteConfig.BASE + path);
                        return true;
                    });
        }
        popup.getMenu().add(2, 99, itemId, "تسجيل الخروج").setOnMenuItemClickListener(item -> {
            tabs[displayed].view.evaluateJavascript(scripts.logout, null);
            return true;
        });
        popup.show();
    }


    /**
     * An empty report clears the stored name only when the site's login cookie is missing.
     */
    private void reportStudentName(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        if (!name.isEmpty()) {
            studentFirstName = name;
            return;
        }
        // Keep the known name while the session cookie is still present.
        String cookies = CookieManager.getInstance().getCookie(WebsiteConfig.BASE);
        if (cookies == null || !cookies.contains("wordpress_logged_in")) studentFirstName = null;
    }

    /**
     * Surrounding quotes are stripped from the JSON result, and null or empty counts as no name.
     * With attempts 5 it can run six times, stopping at the first non-empty result.
     */
    private void refreshStudentFirstName(int attempts) {
        Tab tab = tabs[displayed];
        if (tab == null || isDestroyed()) return;
        tab.view.evaluateJavascript(scripts.refreshFirstName, value -> {
            String name = value == null || value.equals("null")
                    ? "" : value.replaceAll("^\"|\"$", "");
            if (!name.isEmpty()) {
                studentFirstName = name;
            } else if (attempts > 0) {
                handler.postDelayed(() -> refreshStudentFirstName(attempts - 1), 1_000L);
            }
        });
    }
    /**
     * URLs outside the site are ignored. The URL is recorded before the connectivity check, so an
     * offline attempt fails the tab but leaves retry the right page.
     */
    private void load(int index, String url) {
        if (!WebsiteConfig.isInternal(Uri.parse(url))) return;
        Tab tab = tabs[index];
        tab.requested = url;
        if (!isOnline()) { fail(index); return; }
        tab.failed = false;
        tab.loading = true;
        tab.view.loadUrl(url);
    }

    /**
     * If the failing tab was selected while another was shown, the selection reverts to the shown
     * tab with a toast. For the visible tab, refresh and banner stop, and the overlay appears
     * unless the splash is still up, worded by the connection at that moment.
     */
    private void fail(int index) {
        Tab tab = tabs[index];
        tab.failed = true;
        tab.loading = false;
        if (selected == index && selected != displayed) {
            selected = displayed;
            bottomBar.setSelectedTab(selected);
            toast("تعذر فتح الصفحة، حاول مرة أخرى");
        }
        if (index == displayed) {
            refresh.setRefreshing(false);
            showBanner(null);
            if (splash.getVisibility() != View.VISIBLE) {
                offline.setText(isOnline()
                        ? "تعذر تحميل الصفحة\nاضغط لإعادة المحاولة"
                        : "لا يوجد اتصال بالإنترنت\nاضغط لإعادة المحاولة");
                offline.setVisibility(View.VISIBLE);
            }
        }
        updateChrome();
    }

    /**
     * Offline, only the offline state is shown. skipAnimations true on a tab showing a non-root
     * page resets it to its root. A loaded tab shows at once, an idle one loads its last request,
     * and a loading one appears when it finishes.
     */
    private void selectTab(int index, boolean skipAnimations) {
        if (!isOnline()) {
            updateConnection(false);
            return;
        }
        if (index != displayed) pauseMedia(displayed);
        selected = index;
        bottomBar.setSelectedTab(index);
        Tab tab = tabs[index];
        if (skipAnimations && tab.view.getUrl() != null && !WebsiteConfig.ROOTS[index].equals(tab.view.getUrl())) {
            showTab(index);
            load(index, WebsiteConfig.ROOTS[index]);
        } else if (tab.loaded && !tab.failed) {
            showTab(index);
        } else if (!tab.loading) {
            load(index, tab.requested == null ? WebsiteConfig.ROOTS[index] : tab.requested);
        }
        updateChrome();
    }

    /**
     * Unlike selectTab, shows the target at once and loads the URL even if the tab already has a
     * page.
     */
    private void navigate(int index, String url) {
        if (!isOnline()) {
            updateConnection(false);
            return;
        }
        pauseMedia(displayed);
        selected = index;
        bottomBar.setSelectedTab(index);
        showTab(index);
        load(index, url);
    }

    /**
     * Leaving a tab pauses its media and clears its quiz flag, and fullscreen video state is reset
     * either way. Null slots during a tab rebuild are skipped.
     */
    private void showTab(int index) {
        if (displayed != index) {
            pauseMedia(displayed);
            tabs[displayed].quizActive = false;
        }
        displayed = index;
        videoFullscreen = false;
        for (int tabIndex = 0; tabIndex < tabs.length; tabIndex++) {
            if (tabs[tabIndex] == null) continue;
            tabs[tabIndex].view.setVisibility(tabIndex == index ? View.VISIBLE : View.INVISIBLE);
        }
        updateChrome();
    }

    /**
     * Pauses media elements directly and posts two pause command formats to every iframe,
     * swallowing errors from frames that reject access.
     */
    private void pauseMedia(int index) {
        if (tabs[index] != null)
            tabs[index].view.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(m){m.pause();});"
                    + "document.querySelectorAll('iframe').forEach(function(f){try{"
                    + "f.contentWindow.postMessage(JSON.stringify({event:'command',func:'pauseVideo',args:[]}), '*');"
                    + "f.contentWindow.postMessage({method:'pause'}, '*');"
                    + "}catch(e){}});", null);
    }

    /**
     * Lessons are checked first. A course page has two path segments: /courses/algebra/ gives
     * courses and algebra.
     */
    private String loadingLabel(String url) {
        Uri uri = Uri.parse(url);
        if (WebsiteConfig.isLesson(uri)) return "جاري فتح الدرس";
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.startsWith("/exam-center")) return "جاري فتح مركز الاختبارات";
        if (path.startsWith("/courses/") && uri.getPathSegments().size() == 2) return "جاري فتح الدورة";
        if (path.equals("/courses") || path.equals("/courses/")) return "جاري فتح الدورات";
        return "جاري تحميل الصفحة…";
    }

    /**
     * Empty text schedules a fade-out at least 750 ms after the last show: shown 300 ms ago, it
     * hides 450 ms later; shown 2 s ago, it hides at once. New text cancels that and fades in,
     * sliding up only if the banner was hidden.
     */
    private void showBanner(String text) {
        if (bannerHide != null) handler.removeCallbacks(bannerHide);
        if (text == null || text.isEmpty()) {
            bannerHide = () -> bannerCard.animate().alpha(0f).translationY(dp(6))
                    .setDuration(160).withEndAction(() -> {
                        bannerCard.setVisibility(View.GONE);
                        banner.setVisibility(View.GONE);
                    }).start();
            long elapsed = SystemClock.elapsedRealtime() - bannerShownAt;
            handler.postDelayed(bannerHide, Math.max(0L, 750L - elapsed));
            return;
        }
        bannerCard.animate().cancel();
        boolean hidden = bannerCard.getVisibility() != View.VISIBLE;
        banner.setText(text);
        banner.setVisibility(View.VISIBLE);
        bannerCard.setVisibility(View.VISIBLE);
        if (hidden) {
            bannerCard.setAlpha(0f);
            bannerCard.setTranslationY(dp(10));
        }
        bannerCard.animate().alpha(1f).translationY(0f).setDuration(180).start();
        bannerShownAt = SystemClock.elapsedRealtime();
    }

    /**
     * Lessons and fullscreen video hide the top bar and clear the search. The bottom bar hides
     * during a quiz, or for video in landscape, since && binds tighter than ||. Phones lock
     * lessons to portrait unless video is fullscreen.
     */
    private void updateChrome() {
        Tab tab = tabs[displayed];
        if (tab == null) return;
        boolean lesson = WebsiteConfig.isLesson(Uri.parse(tab.requested == null ? "" : tab.requested));
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        topBar.setVisibility(lesson || videoFullscreen ? View.GONE : View.VISIBLE);
        if (topBar.getVisibility() == View.GONE) searchPanel.clear();
        bottomBar.setVisibility(tab.quizActive || videoFullscreen && landscape
                ? View.GONE : View.VISIBLE);
        FrameLayout.LayoutParams bannerParams = (FrameLayout.LayoutParams) bannerCard.getLayoutParams();
        // With the bar visible the margin is dp(64) + dp(24), otherwise dp(24) alone.
        bannerParams.bottomMargin = (bottomBar.getVisibility() == View.VISIBLE ? dp(64) : 0) + dp(24);
        bannerCard.setLayoutParams(bannerParams);
        refresh.setEnabled(!videoFullscreen);
        bottomBar.setSelectedTab(selected);
        // Tells the user the selected tab is still being prepared while another tab is shown.
        if (selected != displayed) showBanner("جاري تجهيز الصفحة...");
        boolean phone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        int orientation = (!phone || !lesson || videoFullscreen)
                ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
        // Immersive mode: bars can be swiped back briefly, and the screen stays on.
        if (fullscreenView != null || videoFullscreen && landscape) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
            controller.setAppearanceLightStatusBars(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Fields are cleared before the callback runs, so a re-entrant onHideCustomView finds nothing
     * to do.
     */
    private void hideFullscreen() {
        if (fullscreenView == null) return;
        root.removeView(fullscreenView);
        fullscreenView = null;
        videoFullscreen = false;
        content.setVisibility(View.VISIBLE);
        if (fullscreenCallback != null) {
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
        }
        updateChrome();
    }

    /**
     * Requires a validated network with internet capability, so a network that failed validation
     * counts as offline.
     */
    private boolean isOnline() {
        if (connectivity == null) return false;
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Online, a failed visible tab is retried, or else the overlay hides. Offline and without the
     * splash, the overlay appears after 1.5 s only if the connection is still down, so brief drops
     * do not flash it.
     */
    private void updateConnection(boolean online) {
        if (!active || isDestroyed()) return;
        if (offlineDelay != null) handler.removeCallbacks(offlineDelay);
        if (online) {
            if (tabs[displayed].failed) retry();
            else offline.setVisibility(View.GONE);
            PushNotifications.subscribe();
            return;
        }
        if (splash.getVisibility() == View.VISIBLE) return;
        offlineDelay = () -> {
            if (active && !isOnline()) {
                offline.setText("لا يوجد اتصال بالإنترنت\nاضغط لإعادة المحاولة");
                offline.setVisibility(View.VISIBLE);
            }
        };
        handler.postDelayed(offlineDelay, 1_500L);
    }

    /**
     * Offline, only a toast; ignored while the visible tab is loading.
     */
    private void retry() {
        if (!isOnline()) { toast("لا يوجد اتصال بالإنترنت"); return; }
        if (tabs[displayed].loading) return;
        offline.setVisibility(View.GONE);
        load(displayed, tabs[displayed].requested == null ? WebsiteConfig.ROOTS[displayed] : tabs[displayed].requested);
    }

    /**
     * Taps are limited to one per 900 ms and ignored after docking; tab 0 reloads only if it is
     * idle and has never loaded.
     */
    private void retrySplash() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastSplashRetry < 900L || splashDocked) return;
        lastSplashRetry = now;
        if (!tabs[0].loading
                && !tabs[0].loaded)
            load(0, WebsiteConfig.ROOTS[0]);
    }

    /**
     * The conditions are checked again when the dock runs, since tab 0 may fail meanwhile. The
     * target is the logo's centre in splash coordinates.
     */
    private void scheduleDock() {
        if (splash.getVisibility() != View.VISIBLE || splashDocked || dockTrigger != null) return;
        long delay = Math.max(LOADED_DELAY_MS, MIN_SPLASH_MS - (SystemClock.elapsedRealtime() - splashStart));
        dockTrigger = () -> {
            dockTrigger = null;
            if (isDestroyed() || splashDocked || !tabs[0].loaded
                    || tabs[0].failed) return;
            splashDocked = true;
            int[] logoLocation = new int[2];
            int[] splashLocation = new int[2];
            logo.getLocationInWindow(logoLocation);
            splashView.getLocationInWindow(splashLocation);
            float targetX = logoLocation[0] - splashLocation[0] + logo.getWidth() / 2f;
            float targetY = logoLocation[1] - splashLocation[1] + logo.getHeight() / 2f;
            splashView.dock(targetX, targetY, logo.getWidth(), DOCK_MS, this::finishSplash);
        };
        handler.postDelayed(dockTrigger, delay);
    }

    /**
     * Also used on restore; setting splashDocked stops any later dock.
     */
    private void finishSplash() {
        splash.setVisibility(View.GONE);
        splashDocked = true;
        if (logo != null) logo.setAlpha(1f);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void checkUpdate() {
        long now = SystemClock.elapsedRealtime();
        // Checks at most once per 30 minutes (1,800,000 ms), and the first call always checks.
        if (lastUpdateCheck != 0L && now - lastUpdateCheck < 30L * 60L * 1000L) return;
        lastUpdateCheck = now;
        AppUpdateManager manager = AppUpdateManagerFactory.create(this);
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // The answer arrives later, so no dialog is shown once the activity is going away.
            if (isFinishing() || isDestroyed()) return;
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                new AlertDialog.Builder(this).setTitle("تحديث متوفر")
                        .setMessage("يوجد إصدار جديد من التطبيق. حدّث الآن للحصول على أفضل تجربة.")
                        .setNegativeButton("لاحقًا", null)
                        .setPositiveButton("حدث الآن", (d, w) -> openExternal(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())))
                        .show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before the check below, since updateConnection ignores calls while inactive; the
        // flag prevents registering the callback twice.
        active = true;
        if (!networkRegistered) {
            connectivity.registerDefaultNetworkCallback(networkCallback);
            networkRegistered = true;
        }
        updateConnection(isOnline());
        checkUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (Tab tab : tabs) {
            // Resumes each WebView paused in onPause.
            if (tab != null) tab.view.onResume();
        }
        updateChrome();
    }

    @Override
    protected void onPause() {
        // Media is paused in the page before WebView onPause, and cookies are written out on every
        // pause.
        pauseMedia(displayed);
        for (Tab tab : tabs) {
            if (tab != null) tab.view.onPause();
        }
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onStop() {
        active = false;
        if (networkRegistered) {
            // Unregistered on stop so no connectivity callbacks arrive while the activity is not
            // visible.
            connectivity.unregisterNetworkCallback(networkCallback);
            networkRegistered = false;
        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation and screen size feed the bar visibility and orientation lock, so the chrome
        // is recomputed.
        updateChrome();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected", selected);
        outState.putInt("displayed", displayed);
        for (int index = 0; index < tabs.length; index++) {
            Bundle bundle = new Bundle();
            // Only tabs whose saveState produced state are written, so onCreate restores just
            // those.
            if (tabs[index].view.saveState(bundle) != null) outState.putBundle("web" + index, bundle);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears pending callbacks first so no watchdog, retry or rebuild touches destroyed views.
        // The pending chooser is answered with null, and each WebView is detached before it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (fileSelection != null) {
            fileSelection.onReceiveValue(null);
            fileSelection = null;
        }
        for (Tab tab : tabs) {
            if (tab != null) {
                webContainer.removeView(tab.view);
                tab.view.destroy();
            }
        }
        super.onDestroy();
    }

}
