/*
 * Runs the native chrome around the WebView: app bar, bottom tabs, pull-to-refresh, splash,
 * offline panel and edge-to-edge insets. attach() must run first, because it looks up the views
 * and builds the tabs and refresh setup from the experience config; before that, most public
 * methods return early on null views. Page requests such as configureAppBar, badges and tab
 * selection change native views. User actions go back to the page as "appBarAction", "tabSelected"
 * or "refresh" events through the emitter's controller, with WebView navigation or reload as the
 * fallback. Insets caught by the listener are kept in lastInsets and pushed to the page as CSS
 * variables.
 */
package app.main;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import ir.sanamgallery.app.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


final class AppNativeShellCoordinator {
    /**
     * First id handed out by nextMenuId; app bar actions and bottom tabs both draw from the same
     * counter, so their menu item ids never collide.
     */
    private static final int FIRST_DYNAMIC_MENU_ITEM_ID = 0x70000001;

    private final MainActivity activity;
    private final WebView webView;
    private final ExperienceProvider config;
    private final EventEmitter emitter;
    /**
     * Maps each tab id to its entry: key holds the tab URL, code the menu item id, and retryCount
     * the badge count shown on that tab.
     */
    private final Map<String, RequestEntry> tabsById = new HashMap<>();
    /**
     * Reverse lookup from bottom-nav menu item id to tab id, filled in step with tabsById.
     */
    private final Map<Integer, String> menuIdToTabId = new HashMap<>();

    private View root;
    private MaterialToolbar toolbar;
    private BottomNavigationView bottomNav;
    private SwipeRefreshLayout refreshLayout;
    private View splash;
    private View errorPanel;
    private boolean pullToRefreshSuppressed;
    private boolean shellAttached;
    private boolean nativeOfflineVisible;
    private boolean edgeToEdgeEnabled;
    private boolean pullToRefreshConfigured;
    private String selectedTabId;
    /**
     * Stays Insets.NONE until the first inset pass, so safeAreaInsets() and the CSS variables
     * report zero before then.
     */
    private Insets lastInsets = Insets.NONE;
    private int nextMenuId = FIRST_DYNAMIC_MENU_ITEM_ID;

    public AppNativeShellCoordinator(MainActivity activity, WebView webView, ExperienceProvider config, EventEmitter emitter) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
        this.emitter = emitter;
    }

    /**
     * The view lookups must come first, since every configure step below null-checks these fields;
     * shellAttached is set last so tab selections fired while tabs are being built are ignored.
     */
    public void attach() {
        root = activity.findViewById(R.id.app_native_root);
        toolbar = activity.findViewById(R.id.app_native_toolbar);
        bottomNav = activity.findViewById(R.id.app_native_tabs);
        refreshLayout = activity.findViewById(R.id.app_native_refresh);
        splash = activity.findViewById(R.id.splash);
        errorPanel = activity.findViewById(R.id.error_panel);

        edgeToEdgeEnabled = config.isFeatureEnabled("system.edgeToEdge");
        if (edgeToEdgeEnabled) {
            applyEdgeToEdge(true);
        }

        applyThemeColors();
        configureBottomTabsFromConfig();
        configurePullToRefresh();
        configureToolbarDefaults();
        shellAttached = true;
    }

    public void applyEdgeToEdge(boolean enabled) {
        edgeToEdgeEnabled = enabled;
        // Edge-to-edge means the decor no longer fits system windows, so the root must pad itself
        // from the insets listener.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), !enabled);
        // Called before attach() finds root, only the window flag changes; attach() later calls
        // this again with root set.
        if (root == null) {
            return;
        }
        ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyEdgeToEdgeInsets);
        ViewCompat.requestApplyInsets(root);
    }

    public Insets safeAreaInsets() {
        return lastInsets;
    }

    public void hideSplash() {
        if (splash != null) {
            splash.setVisibility(View.GONE);
        }
        // Only the splash is hidden; an offline panel raised by showNativeOffline keeps its own
        // visibility.
        if (webView != null && webView.getVisibility() != View.VISIBLE) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    public void showNativeOffline(boolean visible) {
        nativeOfflineVisible = visible;
        if (errorPanel == null) {
            return;
        }
        if (visible) {
            errorPanel.setVisibility(View.VISIBLE);
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (splash != null) {
                splash.setVisibility(View.GONE);
            }
            return;
        }
        // Hiding the panel is skipped while the activity has navigation locked or suppressed, so
        // the panel stays on screen and the WebView stays hidden until a later call.
        if (!activity.navigationLocked && !activity.suppressNavigation) {
            errorPanel.setVisibility(View.GONE);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void applySafeAreaCss() {
        if (webView == null) {
            return;
        }
        // Insets are in physical pixels and CSS wants density-independent pixels; e.g. a 66 px
        // status bar at density 2.75 gives 24px, and the int cast truncates fractions.
        float density = activity.getResources().getDisplayMetrics().density;
        int top = (int) (lastInsets.top / density);
        int right = (int) (lastInsets.right / density);
        int bottom = (int) (lastInsets.bottom / density);
        int left = (int) (lastInsets.left / density);
        String script = "(function(){try{var r=document.documentElement;"
                + "r.style.setProperty('--safe-area-inset-top','" + top + "px');"
                + "r.style.setProperty('--safe-area-inset-right','" + right + "px');"
                + "r.style.setProperty('--safe-area-inset-bottom','" + bottom + "px');"
                + "r.style.setProperty('--safe-area-inset-left','" + left + "px');"
                + "r.style.setProperty('--app-native-safe-area-top','" + top + "px');"
                + "r.style.setProperty('--app-native-safe-area-bottom','" + bottom + "px');"
                + "}catch(e){}})();";
        // Posted so the script runs on the WebView's thread after any pending layout, because this
        // can be called from the insets listener.
        webView.post(() -> runSafeAreaScript(script));
    }

    public void configureAppBar(JSONObject data) {
        if (toolbar == null || data == null) {
            return;
        }
        // The bar shows only when the feature is on and the payload carries a title, a backButton
        // flag or an actions array; otherwise it is hidden and nothing else changes.
        boolean show = config.isFeatureEnabled("navigation.appBar")
                && (data.has("title") || data.has("backButton") || data.optJSONArray("actions") != null);
        toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        if (data.has("title")) {
            toolbar.setTitle(data.optString("title", ""));
        }
        boolean back = data.optBoolean("backButton", false);
        if (back) {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(this::onAppBarBackClicked);
        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        }
        Menu menu = toolbar.getMenu();
        // The menu is rebuilt on each call and takes fresh ids from nextMenuId, so ids from an
        // earlier call are not reused.
        menu.clear();
        JSONArray actions = data.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action == null) {
                    continue;
                }
                // The action id doubles as the menu title, and onAppBarMenuItemClicked reads it
                // back from the title; an action without an id becomes "action-" plus its index.
                String id = action.optString("id", "action-" + i);
                int menuId = nextMenuId++;
                menu.add(0, menuId, 0, id).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                int icon = mapIcon(action.optString("icon", ""));
                if (icon != 0) {
                    menu.findItem(menuId).setIcon(icon);
                }
                int badge = action.optInt("badge", 0);
                if (badge > 0) {
                    // The badge is folded into the title; e.g. id "cart" with badge 3 becomes
                    // "cart (3)", which the click handler trims back to "cart".
                    menu.findItem(menuId).setTitle(id + " (" + badge + ")");
                }
            }
        }
        toolbar.setOnMenuItemClickListener(this::onAppBarMenuItemClicked);
    }

    public void setSelectedTab(String id) {
        // Unknown, empty or null ids are ignored, so selectedTabId only ever names a configured
        // tab.
        if (bottomNav == null || id == null || id.isEmpty() || tabsById.get(id) == null) {
            return;
        }
        selectedTabId = id;
        // Linear scan of the reverse map to find the menu item id for the tab.
        for (Map.Entry<Integer, String> entry : menuIdToTabId.entrySet()) {
            if (id.equals(entry.getValue())) {
                bottomNav.setSelectedItemId(entry.getKey());
                return;
            }
        }
    }

    public void setTabBadge(String id, int count) {
        RequestEntry entry = tabsById.get(id);
        if (entry == null || bottomNav == null) {
            return;
        }
        // Negative counts clamp to 0; e.g. count -2 becomes 0 and removes the badge instead of
        // showing one.
        entry.retryCount = Math.max(0, count);
        if (entry.retryCount <= 0) {
            bottomNav.removeBadge(entry.code);
            return;
        }
        BadgeDrawable badge = bottomNav.getOrCreateBadge(entry.code);
        badge.setNumber(entry.retryCount);
        badge.setVisible(true);
    }

    public void clearTabBadge(String id) {
        RequestEntry entry = tabsById.get(id);
        if (entry != null) {
            entry.retryCount = 0;
            if (bottomNav != null) {
                bottomNav.removeBadge(entry.code);
            }
        }
    }

    public void setPullToRefreshSuppressed(boolean suppressed) {
        pullToRefreshSuppressed = suppressed;
        applyPullToRefreshEnabled();
    }

    public void completeRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    private void applyThemeColors() {
        boolean dark = isDarkTheme();
        // Dark or light palette picked from the current night mode; the toolbar and bottom nav
        // share one background.
        int background = dark ? 0xFF121212 : 0xFFFFFFFF;
        int foreground = dark ? 0xFFFFFFFF : 0xFF000000;
        if (toolbar != null) {
            toolbar.setBackgroundColor(background);
            toolbar.setTitleTextColor(foreground);
            toolbar.setSubtitleTextColor(foreground);
        }
        if (bottomNav != null) {
            bottomNav.setBackgroundColor(background);
        }
        applyRefreshColors();
    }

    private void applyRefreshColors() {
        if (refreshLayout == null) {
            return;
        }
        boolean dark = isDarkTheme();
        int indicator = dark ? 0xFFBB86FC : 0xFF6200EE;
        refreshLayout.setColorSchemeColors(indicator);
        refreshLayout.setProgressBackgroundColorSchemeColor(dark ? 0xFF1E1E1E : 0xFFFFFFFF);
    }

    private void configureBottomTabsFromConfig() {
        if (bottomNav == null) {
            return;
        }
        if (!config.isFeatureEnabled("navigation.bottomTabs")) {
            bottomNav.setVisibility(View.GONE);
            return;
        }
        JSONObject bottomTabs = config.json.optJSONObject("bottomTabs");
        JSONArray items = bottomTabs == null ? null : bottomTabs.optJSONArray("items");
        if (items == null || items.length() == 0) {
            bottomNav.setVisibility(View.GONE);
            return;
        }
        // Rebuilding clears the menu and both maps together so stale ids cannot resolve to removed
        // tabs.
        bottomNav.getMenu().clear();
        tabsById.clear();
        menuIdToTabId.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // Items missing an id, or with a blank title, are skipped; the title falls back to the
            // id.
            String id = item.optString("id", "").trim();
            String title = item.optString("title", id).trim();
            String url = item.optString("url", "").trim();
            if (id.isEmpty() || title.isEmpty()) {
                continue;
            }
            int menuId = nextMenuId++;
            // In right-to-left layouts the order is reversed; e.g. 3 items get orders 3, 2, 1.
            // Skipped items still use up their order slot.
            int order = isRtl() ? items.length() - i : i;
            MenuItem menuItem = bottomNav.getMenu().add(0, menuId, order, title);
            int icon = mapIcon(item.optString("icon", "home"));
            if (icon != 0) {
                menuItem.setIcon(icon);
            }
            // An empty URL is kept; resolveTabUrl then returns "" and selecting the tab loads
            // nothing.
            tabsById.put(id, new RequestEntry(url, menuId));
            menuIdToTabId.put(menuId, id);
        }
        // If every item was skipped, the bar is hidden rather than shown empty.
        if (tabsById.isEmpty()) {
            bottomNav.setVisibility(View.GONE);
            return;
        }
        bottomNav.setVisibility(View.VISIBLE);
        // Asks for a fresh inset pass so the now-visible bar receives its bottom padding.
        ViewCompat.requestApplyInsets(root);
        bottomNav.setOnItemSelectedListener(this::onBottomTabItemSelected);
    }

    private void configurePullToRefresh() {
        if (refreshLayout == null) {
            return;
        }
        pullToRefreshConfigured = config.isFeatureEnabled("interaction.pullToRefresh");
        applyRefreshColors();
        refreshLayout.setDistanceToTriggerSync(dp(120));
        refreshLayout.setSlingshotDistance(dp(120));
        // Keeps the swipe gesture from starting while the page is scrolled down.
        refreshLayout.setOnChildScrollUpCallback(this::canWebViewScrollUp);
        refreshLayout.setOnRefreshListener(this::onPullToRefreshTriggered);
        applyPullToRefreshEnabled();
    }

    private void configureToolbarDefaults() {
        if (toolbar == null) {
            return;
        }
        if (!config.isFeatureEnabled("navigation.appBar")) {
            toolbar.setVisibility(View.GONE);
            return;
        }
        toolbar.setVisibility(View.GONE);
    }

    private void applyPullToRefreshEnabled() {
        if (refreshLayout == null) {
            return;
        }
        // Refresh works only when the config turned it on and no caller has suppressed it;
        // disabling also stops any spinner in progress.
        boolean enabled = pullToRefreshConfigured && !pullToRefreshSuppressed;
        refreshLayout.setEnabled(enabled);
        if (!enabled) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns true while the WebView can still scroll toward the top, which makes the refresh
     * layout let the page scroll instead.
     */
    boolean canWebViewScrollUp(SwipeRefreshLayout layout, View child) {
        return webView != null && webView.canScrollVertically(-1);
    }

    void onPullToRefreshTriggered() {
        dispatchRefreshOrReload();
    }

    private void dispatchRefreshOrReload() {
        if (webView == null) {
            return;
        }
        // evaluateJavascript hands back the JSON form of the result, so the callback sees the
        // string "true" only when the page has registered a refresh listener.
        String script = "typeof window.__AppNativeHasEventListener==='function' && window.__AppNativeHasEventListener('refresh')";
        webView.evaluateJavascript(script, this::onRefreshScriptResult);
    }

    void onRefreshScriptResult(String raw) {
        // With a page listener, the spinner keeps running until completeRefresh is called; without
        // one, or if emitting throws, the page reloads and the spinner stops at once.
        if ("true".equals(raw)) {
            try {
                EventEmitter nativeEmitter = emitter;
                JSONObject params = new JSONObject();
                ((NativeWebViewClient) nativeEmitter).controller.emit("refresh", params);
            } catch (Exception ignored) {
                webView.reload();
                completeRefresh();
            }
        } else {
            webView.reload();
            completeRefresh();
        }
    }

    void onAppBarBackClicked(View view) {
        try {
            EventEmitter nativeEmitter = emitter;
            JSONObject params = new JSONObject();
            params.put("action", "back");
            ((NativeWebViewClient) nativeEmitter).controller.emit("appBarAction", params);
        } catch (Exception ignored) {
        }
        // Runs after the event is emitted whether or not emitting succeeded, and steps back only
        // when WebView history exists.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    boolean onAppBarMenuItemClicked(MenuItem item) {
        // Recovers the action id from the title by cutting at " ("; a separator at index 0 is not
        // treated as a badge suffix.
        String action = item.getTitle() == null ? "" : item.getTitle().toString();
        int separator = action.indexOf(" (");
        if (separator > 0) {
            action = action.substring(0, separator);
        }
        try {
            EventEmitter nativeEmitter = emitter;
            JSONObject params = new JSONObject();
            params.put("action", action);
            ((NativeWebViewClient) nativeEmitter).controller.emit("appBarAction", params);
        } catch (Exception ignored) {
        }
        return true;
    }

    boolean onBottomTabItemSelected(MenuItem item) {
        // Selections during tab setup return true without emitting or navigating.
        if (!shellAttached) {
            return true;
        }
        String id = menuIdToTabId.get(item.getItemId());
        if (id == null) {
            return false;
        }
        selectedTabId = id;
        RequestEntry entry = tabsById.get(id);
        try {
            EventEmitter nativeEmitter = emitter;
            JSONObject params = new JSONObject();
            params.put("id", id);
            params.put("url", entry == null ? "" : entry.key);
            ((NativeWebViewClient) nativeEmitter).controller.emit("tabSelected", params);
        } catch (Exception ignored) {
        }
        // Relative paths resolve against a fixed base origin; "" or "/" means stay on the current
        // page.
        String url = resolveTabUrl(entry == null ? "" : entry.key);
        if (!url.isEmpty()) {
            webView.loadUrl(url);
        }
        return true;
    }

    WindowInsetsCompat onApplyEdgeToEdgeInsets(View view, WindowInsetsCompat insets) {
        // status, navigation and caption bars plus system overlays
        int statusTypes = 519;
        Insets systemInsets = insets.getInsets(statusTypes);
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        // The bottom inset is the larger of the system bar and the keyboard, e.g. a 48 px nav bar
        // with an 800 px keyboard gives 800.
        int bottom = Math.max(systemInsets.bottom, imeInsets.bottom);
        lastInsets = Insets.of(systemInsets.left, systemInsets.top, systemInsets.right, bottom);
        // Root gets no bottom padding; the bottom inset goes to the visible bottom nav instead, or
        // only to the page's CSS variables when the nav is hidden.
        view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, 0);
        if (bottomNav != null && bottomNav.getVisibility() == View.VISIBLE) {
            bottomNav.setPadding(0, 0, 0, bottom);
        }
        applySafeAreaCss();
        return insets;
    }

    void runSafeAreaScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    private String resolveTabUrl(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        // "" or "/" means no navigation; absolute http(s) URLs pass through unchanged.
        if (value.isEmpty() || "/".equals(value)) {
            return "";
        }
        if (value.startsWith("https://") || value.startsWith("http://")) {
            return value;
        }
        try {
            Uri base = Uri.parse("https://shop.example/");
            // A leading slash replaces the base path, e.g. "/orders"; a bare segment such as
            // "orders" is appended to the base path.
            if (value.startsWith("/")) {
                return base.buildUpon().encodedPath(value).build().toString();
            }
            return Uri.parse("https://shop.example/").buildUpon()
                    .appendEncodedPath(value).build().toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int mapIcon(String name) {
        if (name == null) {
            return 0;
        }
        // Matching ignores case; unknown names fall back to an info icon, so only a null name
        // yields 0.
        switch (name.toLowerCase(Locale.US)) {
            case "home":
                return R.drawable.ic_home;
            case "search":
                return android.R.drawable.ic_menu_search;
            case "list":
            case "orders":
                return android.R.drawable.ic_menu_sort_by_size;
            case "profile":
            case "person":
                return android.R.drawable.ic_menu_myplaces;
            case "cart":
            case "bag":
                return android.R.drawable.ic_menu_agenda;
            case "favorite":
            case "heart":
                return android.R.drawable.btn_star_big_on;
            case "notifications":
                return android.R.drawable.ic_popup_reminder;
            case "settings":
                return android.R.drawable.ic_menu_preferences;
            default:
                return android.R.drawable.ic_menu_info_details;
        }
    }

    /**
     * Converts dp to pixels with rounding, e.g. 120 dp at density 2.0 gives 240 px.
     */
    private int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private boolean isDarkTheme() {
        int mode = activity.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    private boolean isRtl() {
        return activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
