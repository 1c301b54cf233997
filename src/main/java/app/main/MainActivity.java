/*
 * Hosts the app's single WebView and decides what it may load and where other links go. onCreate
 * collects allowed hosts from the home URL, the remote config allowlist and the deep-link router,
 * then configures the WebView. It wires the native, analytics, license, update and billing helpers
 * and finally loads a bundled web page, a deep link or the home page. openUrl, handleDeepLink and
 * shouldOverrideExternal consult isAllowedHost and the router before a URL reaches the WebView or
 * is handed to another app. Flags on the activity track whether the splash, the WebView or the
 * error panel is showing. Lifecycle callbacks pause and resume the WebView, open and close
 * analytics sessions and release helpers.
 */
package app.main;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.ServiceWorkerControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Stream;

import ir.sanamgallery.app.R;
import org.json.JSONArray;
import org.json.JSONObject;
import updates.DownloadHelper;
import updates.UpdateManager;

public final class MainActivity extends AppCompatActivity {
    /**
     * cancelPending removes the splash-hide and error-timeout runnables from this handler, so they
     * are only cancellable if they were posted to it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebView webView;
    public View splashView;
    public ImageView splashImage, splashLogo;
    public TextView splashAppName;
    public View errorPanel;
    public TextView errorTitle;
    public TextView loadingMessage;
    public ProgressBar pageProgress;
    public TextView errorText;
    public Button retryButton, supportButton;
    /**
     * Filled only in onCreate. isAllowedHost matches hosts against it through DomainMatcher, and
     * buildAllowedOrigins turns each non-empty entry into an https origin.
     */
    public final HashSet allowedHosts = new HashSet();
    public WebViewAssetLoader requestRouter;
    public UrlPolicy deepLinkRouter;
    public BehaviorTracker analyticsSession;
    public AppVersionStore appPreferences;
    public LicenseManager updateChecker;
    public UpdateManager updateManager;
    public StoreBillingEngineImpl billingEngine;
    public BillingCatalog storeBillingConfig;
    public LicenseManager billingBridge;
    public ExperienceProvider remoteConfig;
    public AppNativeController nativeController;
    public AppWebChromeHost chromeHost;
    /**
     * Null means no splash-hide callback is pending; cancelPending removes it from mainHandler and
     * clears it.
     */
    public MainActivityRunnable pendingHideSplash;
    /**
     * Same contract as pendingHideSplash, for the error-timeout callback.
     */
    public WebPageReadyCheck pendingErrorTimeout;
    /**
     * While true, openUrl does nothing and onCreate skips its first load; onResume also queues the
     * update task instead of calling check().
     */
    public boolean suppressNavigation;
    /**
     * A second gate with the same effect on openUrl and on the first load in onCreate.
     */
    public boolean navigationLocked;
    public boolean splashEnabled;
    public boolean errorShown;
    /**
     * Set by injectBillingBridge. Once true, openUrl no longer shows the splash and makes the
     * WebView visible directly.
     */
    public boolean pageLoaded;
    /**
     * Set when the ask-mode external-link dialog is shown. While it is true, no second dialog
     * opens.
     */
    public boolean externalPromptShown;
    public int retryCount;
    public int pendingCount;
    public final ActivityResultLauncher<Intent> permissionLauncher;
    /**
     * Key of the last page view the tracker reported as queued; trackPageView skips the same key
     * until another page is tracked.
     */
    public String lastTrackedPage = "";

    /**
     * registerForActivityResult has to run before the activity reaches STARTED, so the launcher is
     * registered in the constructor.
     */
    public MainActivity() {
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        this.permissionLauncher = registerForActivityResult(contract, new MainPageController(this));
        this.lastTrackedPage = "";
    }

    public static boolean isHomeUrl(String url) {
        if (url != null) {
            if (!url.isEmpty()) {
                Uri homeUri = Uri.parse("https://app-home.example/");
                Uri otherUri = Uri.parse(url);
                if (homeUri.getHost() != null) {
                    if (otherUri.getHost() == null) {
                        return false;
                    }
                    String homeHost = IDN.toASCII(homeUri.getHost().toLowerCase(Locale.ROOT));
                    // A host with no ASCII form normalizes to "" and is never the home host.
                    if (homeHost.equals(ExperienceProvider.normalizeHost(otherUri.getHost())) && normalizePath(homeUri.getPath()).equals(normalizePath(otherUri.getPath()))) {
                        return true;
                    }
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Turns null or empty into "/" and drops at most one trailing slash from longer paths:
     * "/shop/" becomes "/shop", "/" stays "/", and "/a//" becomes "/a/".
     */
    public static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        if (path.length() <= 1 || !path.endsWith("/")) {
            return path;
        }
        return path.substring(0, path.length() - 1);
    }

    /**
     * Only https URLs on an allowed host are reported. The key is host plus normalized path, so
     * "/p?a=1" and "/p/?a=2" count as the same page. lastTrackedPage changes only when the
     * tracker's result has "queued" true, so a page that failed to queue is tried again on the
     * next call.
     */
    public static void trackPageView(MainActivity activity, String url) {
        if (activity.analyticsSession != null && url != null && !url.trim().isEmpty()) {
            Uri uri = Uri.parse(url.trim());
            if ("https".equalsIgnoreCase(uri.getScheme()) && activity.isAllowedHost(uri.getHost())) {
                String host;
                if (uri.getHost() == null) {
                    host = "";
                } else {
                    host = IDN.toASCII(uri.getHost().toLowerCase(Locale.ROOT));
                }
                String path = normalizePath(uri.getPath());
                String pageKey = host + path;
                // Only report a page once until another page has been tracked.
                if (!pageKey.equals(activity.lastTrackedPage)) {
                    // JSONObject.put throws the checked JSONException; any failure here skips the
                    // page view without affecting navigation.
                    try {
                        if (activity.analyticsSession.track("page_view",
                                new JSONObject().put("host", host).put("path", path).put("source", "webview"))
                                .optBoolean("queued", false)) {
                            activity.lastTrackedPage = pageKey;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Requires both INTERNET and VALIDATED. A network that claims internet access but has not
     * passed the system's connectivity check, such as one behind a sign-in page, counts as
     * offline.
     */
    public final boolean isNetworkAvailable() {
        NetworkCapabilities networkCapabilities;
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        networkCapabilities = cm.getNetworkCapabilities(network);
        if (networkCapabilities == null) return false;

        return networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
        ) && networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
        );
    }

    /**
     * Goes through openUrl, so the navigation gates and the host check apply to the home page too.
     */
    public final void loadHome() {
        openUrl("https://app-home.example/");
    }

    /**
     * A null URL parses as "", which has no scheme and ends in the invalid-home error. Each
     * accepted load refreshes the cache mode, hides the error panel and clears errorShown before
     * handing the URL to the WebView.
     */
    public final void openUrl(String url) {
        Uri parse;
        if (!this.suppressNavigation && !this.navigationLocked) {
            if (url != null) {
                parse = Uri.parse(url);
            } else {
                parse = Uri.parse("");
            }
            Uri uri = parse;
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !isAllowedHost(uri.getHost())) {
                showError(getString(R.string.invalid_home));
                return;
            }
            boolean isOnline = isNetworkAvailable();
            // Chosen per load. Online uses the default mode; offline prefers the cache so
            // previously visited pages can still render.
            applyCachePolicy(isOnline);

            boolean showSplash = this.splashEnabled && !this.pageLoaded;

            this.splashView.setVisibility(
                    showSplash ? View.VISIBLE : View.GONE
            );

            // While the splash is showing, the WebView keeps its current visibility;
            // injectBillingBridge reveals it once a page finishes.
            if (!this.splashEnabled || this.pageLoaded) {
                this.webView.setVisibility(View.VISIBLE);
            }
            this.errorPanel.setVisibility(View.GONE);
            this.errorShown = false;
            this.webView.loadUrl(uri.toString());
        }
    }

    public final HashSet buildAllowedOrigins() {
        HashSet origins = new HashSet();
        Iterator hostIterator = this.allowedHosts.iterator();
        while (hostIterator.hasNext()) {
            String host = (String) hostIterator.next();
            if (host != null && !host.isEmpty()) {
                origins.add("https://" + host);
            }
        }
        return origins;
    }

    /**
     * When no app can handle the URI, the error panel replaces the WebView instead of the activity
     * crashing.
     */
    public final void openExternal(Uri uri) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (ActivityNotFoundException unused) {
            showError(getString(R.string.no_handler));
        }
    }

    public final void handleUpdate(UpdateInfo updateInfo) {
        String url = updateInfo.displayName();
        boolean force = updateInfo.visible;
        if (url.isEmpty()) {
            showError(getString(R.string.update_no_url));
            return;
        }
        boolean preferDownload;
        if (!updateInfo.persistent) {
            String storeTypeLower = updateInfo.source;
            preferDownload = false;
            if ("direct".equalsIgnoreCase(storeTypeLower)) {
                String lower = updateInfo.displayName().toLowerCase();
                preferDownload = lower.endsWith(".apk")
                        || lower.contains(".apk?")
                        || !updateInfo.url.isEmpty();
            }
            if (!preferDownload) {
                openExternal(Uri.parse(url));
                if (force) {
                    this.showForceUpdateDialog(updateInfo);
                }
                return;
            }
        }
        if (!url.isEmpty()) {
            try {
                // A receiver left from an earlier download is removed and the stored id reset, so
                // only one completion receiver is registered. unregisterReceiver throws if the
                // receiver is no longer registered, which the catch absorbs.
                AppBroadcastReceiver oldReceiver = DownloadHelper.receiver;
                if (oldReceiver != null) {
                    try {
                        unregisterReceiver(oldReceiver);
                    } catch (Exception ignored) {
                    }
                    DownloadHelper.receiver = null;
                    DownloadHelper.downloadId = -1L;
                }
                DownloadManager dm =
                        (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                // Without a DownloadManager, the link is handed to whatever app views it.
                if (dm == null) {
                    startActivity(
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse(url))
                    );
                } else {
                    DownloadManager.Request r = new DownloadManager.Request(
                            Uri.parse(url)
                    );
                    r.setTitle(getString(R.string.update_title));
                    r.setDescription(getString(R.string.update_action));
                    r.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    );
                    r.setMimeType(
                            "application/vnd.android.package-archive"
                    );
                    r.setAllowedOverMetered(true);
                    r.setAllowedOverRoaming(true);
                    // The timestamp keeps each download's file name distinct. The app-specific
                    // external directory needs no storage permission.
                    r.setDestinationInExternalFilesDir(
                            this,
                            Environment.DIRECTORY_DOWNLOADS,
                            "appbuilder-update-"
                                    + System.currentTimeMillis()
                                    + ".apk"
                    );
                    // The id and the receiver live together in DownloadHelper; both are reset here
                    // or in onDestroy when the receiver is removed.
                    DownloadHelper.downloadId = dm.enqueue(r);
                    AppBroadcastReceiver receiver = new AppBroadcastReceiver(0, this);
                    DownloadHelper.receiver = receiver;
                    IntentFilter filter = new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE
                    );
                    // The download provider sends the completion broadcast from outside the app.
                    if (Build.VERSION.SDK_INT >= 33) {
                        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(receiver, filter);
                    }
                    Toast.makeText(
                            this,
                            R.string.update_download_started,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            } catch (Exception downloadFailure) {
                // Any failure while setting up the download falls back to opening the link in
                // another app.
                startActivity(
                        new Intent("android.intent.action.VIEW",
                                Uri.parse(url))
                );
            }
        }
        if (force) {
            showForceUpdateDialog(updateInfo);
        }
    }

    /**
     * Reports only intents flagged as coming from a push. The flag is removed first, so a second
     * pass over the same Intent object reports nothing.
     */
    public final void trackPushOpen(Intent intent) {
        if (intent != null && intent.getBooleanExtra("inotify_from_push",
                false)) {
            intent.removeExtra("inotify_from_push");
            long instanceId = intent.getLongExtra("inotify_instance_id", 0L);
            // A missing id reads as 0 and is skipped; a positive id is reported twice, first as
            // "Opened" and then as "Clicked".
            if (instanceId > 0L) {
                PushStatusReporter.report(this, (long) instanceId, "Opened");
                PushStatusReporter.report(this, (long) instanceId, "Clicked");
            }
        }
    }

    /**
     * Cancels pending callbacks first, so a late splash-hide or timeout cannot change the views
     * after the panel appears. Title, retry label and support button are reset to the plain-error
     * layout each time. errorShown is left unchanged; showLoadError sets it.
     */
    public final void showError(String message) {
        cancelPending();
        this.splashView.setVisibility(View.GONE);
        this.webView.setVisibility(View.GONE);
        this.errorTitle.setVisibility(View.GONE);
        this.retryButton.setText(R.string.retry);
        this.supportButton.setVisibility(View.GONE);
        this.errorText.setText(message);
        this.errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Not cancelable and only a positive button, so back and outside touches cannot dismiss it.
     */
    public final void showForceUpdateDialog(UpdateInfo updateInfo) {
        new AlertDialog.Builder(this).setTitle(R.string.update_title_force)
                .setMessage(this.buildUpdateMessage(updateInfo, true))
                .setCancelable(false)
                .setPositiveButton(R.string.update_action,
                        new UpdateDialogClickListener(this, updateInfo, 0)
                )
                .show();
    }

    /**
     * Action 0 is ACTION_DOWN. Every touch start anywhere in the activity is recorded as a user
     * gesture before normal dispatch, which always runs.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        AppNativeController controller;
        if (motionEvent != null && motionEvent.getAction() == 0
                && (controller =
                this.nativeController) != null) {
            controller.markUserGesture();
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.nativeController != null) {
            // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both count as light.
            int nightModeFlags =
                    configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean dark = nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
            AppNativeController controller =
                    this.nativeController;
            controller.onThemeChanged(dark);
        }
    }

    /**
     * Order matters. Views are looked up before anything uses them. allowedHosts is complete
     * before the WebView clients and buildAllowedOrigins use it, and deepLinkRouter is assigned
     * before its hosts are read. The first load comes last, once every helper exists.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.applyWindowStyle();
        this.setContentView(R.layout.activity_main);
        this.webView = (WebView) this.findViewById(R.id.web_view);
        this.splashView =
                this.findViewById(R.id.splash);
        this.splashImage = (ImageView) this.findViewById(R.id.splash_image);
        this.splashLogo = (ImageView) this.findViewById(R.id.splash_logo);
        this.splashAppName = (TextView) this.findViewById(R.id.splash_app_name);
        this.errorPanel = this.findViewById(R.id.error_panel);
        this.errorTitle = (TextView) this.findViewById(R.id.error_title);
        this.loadingMessage = (TextView) this.findViewById(R.id.loading_message);
        this.pageProgress = (ProgressBar) this.findViewById(R.id.page_progress);
        this.errorText =
                (TextView) this.findViewById(R.id.error_text);
        this.retryButton = (Button) this.findViewById(R.id.retry_button);
        this.supportButton = (Button) this.findViewById(R.id.support_button);
        // Unknown modes fall back to "image-logo". With "image", the splash is enabled and the
        // image shows, while the logo and app name stay hidden.
        String splashMode = "image"
                .toLowerCase(Locale.ROOT);
        if (!("none".equals(splashMode) || "color".equals(splashMode)
                || "logo".equals(splashMode) || "logo-name".equals(splashMode)
                || "image".equals(splashMode) || "image-logo".equals(splashMode))) {
            splashMode = "image-logo";
        }
        this.splashEnabled = !"none".equals(splashMode);
        boolean showImage =
                "image".equals(splashMode) || "image-logo".equals(splashMode);
        boolean showLogo =
                "logo".equals(splashMode) || "logo-name".equals(splashMode)
                        || "image-logo".equals(splashMode);
        boolean logoName = "logo-name".equals(splashMode);
        // parseColor throws IllegalArgumentException for a malformed color string, so a fixed
        // fallback color is used.
        try {
            this.splashView.setBackgroundColor(
                    Color.parseColor("#FF00DD")
            );
        } catch (IllegalArgumentException badColor) {
            this.splashView.setBackgroundColor(
                    Color.parseColor("#F2F2F7")
            );        }
        this
                .splashImage
                .setVisibility(showImage ? View.VISIBLE : View.GONE);
        this
                .splashLogo
                .setVisibility(showLogo ? View.VISIBLE : View.GONE);
        this
                .splashAppName
                .setVisibility(logoName ? View.VISIBLE : View.GONE);
        this.loadingMessage
                .setText("در حال بارگذاری…");
        // The loading message and progress bar both start hidden.
        this.loadingMessage.setVisibility(View.GONE);
        this.pageProgress.setVisibility(View.GONE);
        if (!this.splashEnabled) {
            this.splashView.setVisibility(View.GONE);
        }

        this
                .retryButton
                .setOnClickListener(new ShellClickListener(2, this));
        // The asset-loader host is allowed so the bundled page opened at the end of onCreate
        // passes openUrl's https host check.
        this.allowedHosts.add("appassets.androidplatform.net");
        // The comma-separated list is split, passed through ValueMapper(0), filtered with
        // NonEmptyStringPredicate, passed through ValueMapper(1) and added to allowedHosts by
        // SetAdder.
        Stream<String> stream =
                Arrays.stream("app-home.example".split(","));
        ValueMapper stripComma = new ValueMapper(0);
        stream = stream
                .map(stripComma);
        NonEmptyStringPredicate notEmpty = new NonEmptyStringPredicate();
        stream = stream
                .filter(notEmpty);
        ValueMapper asciiHost = new ValueMapper(1);
        stream = stream
                .map(asciiHost);
        SetAdder addHost = new SetAdder(this.allowedHosts);
        stream.forEach(addHost);
        // The home host is added directly in lowercase ASCII form, so it is allowed whatever the
        // list above produced.
        Uri uri = Uri.parse("https://app-home.example/");
        if (uri.getHost() != null) {
            this.allowedHosts.add(IDN.toASCII(uri.getHost().toLowerCase(Locale.ROOT)));
        }
        // Each entry of externalLinks.allowlist is normalized with
        // ExperienceProvider.normalizeHost and skipped when that yields "". A missing
        // externalLinks object is replaced by an empty one, so the lookups below find nothing
        // instead of failing.
        this.remoteConfig = ExperienceProvider.load(this);
        JSONObject cfgObj =
                new JSONObject();
        JSONObject links = this
                .remoteConfig.json
                .optJSONObject("externalLinks");
        if (links != null) cfgObj = links;
        JSONArray allowlist = cfgObj
                .optJSONArray("allowlist");
        if (allowlist != null) {
            var index = 0;

            while (index < allowlist.length()) {
                String host = ExperienceProvider.normalizeHost(
                        allowlist.optString(index, "")
                );
                if (!host.isEmpty()) {
                    this.allowedHosts.add(host);
                }
                index++;
            }
        }
        // Reads native_deeplinks.json fully in 4096-byte chunks and decodes it as UTF-8. A missing
        // asset or invalid JSON leaves a router built from an empty object, so deepLinkRouter is
        // non-null after this block.
        try {
            AssetManager assets = this.getAssets();
            InputStream it = assets.open("native_deeplinks.json");
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                var buffer = new byte[4096];
                int nr;
                while ((nr = it.read(buffer)) >= 0) {
                    bos.write(buffer, 0, nr);
                }

                String txt = bos.toString(StandardCharsets.UTF_8.name());
                this.deepLinkRouter =
                        new UrlPolicy(new JSONObject(txt));
            } catch (Throwable readFailure) {
                // Closes the stream and attaches any close failure to the original error before
                // rethrowing, as try-with-resources would.
                if (it != null) {
                    try {
                        it.close();
                    } catch (Throwable closeFailure) {
                        readFailure.addSuppressed(closeFailure);
                    }
                }

                throw readFailure;
            }

            if (it != null) {
                it.close();
            }
        } catch (Exception missingConfig) {
            Log.w("AppDeepLinkRouter", "Deep link config missing; router disabled.");
            this.deepLinkRouter =
                    new UrlPolicy(new JSONObject());
        }
        // The router's hosts are copied in, so URLs the router knows also pass isAllowedHost.
        Iterator routerHosts = Collections.unmodifiableSet(this
                .deepLinkRouter.allowedHosts).iterator();

        while (routerHosts.hasNext()) {
            String dl = (String) routerHosts.next();
            this.allowedHosts.add(dl);
        }
        // Serves APK assets under the "/assets/" path of the asset-loader host.
        var assetsHandler = new WebViewAssetLoader.AssetsPathHandler(this);
        this.requestRouter = new WebViewAssetLoader.Builder().addPathHandler("/assets/", assetsHandler).build();
        WebSettings settings = this.webView.getSettings();
        // JavaScript and DOM storage are on; file and content access are off. Mixed-content mode 1
        // is MIXED_CONTENT_NEVER_ALLOW, so https pages cannot load http subresources.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(1);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Sets the startup cache mode; openUrl applies it again before every load.
        this.applyCachePolicy(this.isNetworkAvailable());
        // setSafeBrowsingEnabled exists from API 26.
        if (Build.VERSION.SDK_INT >= 26) {
            settings.setSafeBrowsingEnabled(true);
        }

        // Static setting that applies to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        try {
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            FrameLayout fullscreenContainer = (FrameLayout) this.findViewById(R.id.app_native_html_fullscreen);
            this.chromeHost = new AppWebChromeHost(this, this.webView, fullscreenContainer, null);
            this.webView.setWebChromeClient(this.chromeHost);
        } catch (RuntimeException chromeFailure) {
            // If building the chrome host throws, new-window support is turned back off and a
            // plain WebChromeClient is used, so no window requests arrive without a host to serve
            // them.
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            this.webView.setWebChromeClient(new WebChromeClient());
        }

        this.webView.setWebViewClient(new MainWebViewClient(1, this));
        this.getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this));
        // The controller is set up in this order: bridge, shell coordinator, network watch, then
        // local database. onDestroy later calls onDestroy and stopNetworkWatch on it.
        AppNativeConfig nativeConfig = AppNativeConfig.load(this);
        this.nativeController = new AppNativeController(this, this.webView, nativeConfig);
        this.nativeController.attachBridge();
        this.nativeController.shellCoordinator().attach();
        this.nativeController.startNetworkWatch();
        this.nativeController.startLocalDatabase();
        this.webView.setOnTouchListener(new ActivityTouchListener(this));
        this.analyticsSession = new BehaviorTracker(this);
        this.appPreferences = new AppVersionStore((Context) this);
        // The cached license state is applied at once, so the UI reflects the last known state
        // before any network check. A background re-check is queued when checked_at is old enough;
        // a missing checked_at reads as 0, so a first run always checks.
        this.updateChecker = new LicenseManager(this, new MainPageController(this));
        LicenseStatus cachedStatus = this.updateChecker.loadLicense();
        if (cachedStatus != null) {
            ((MainPageController) this.updateChecker.listener).applyLicenseState(cachedStatus);
        }

        // Re-check at most every 15 minutes.
        if (System.currentTimeMillis() - ((SharedPreferences) this.updateChecker.prefs).getLong("checked_at", 0L) >= 900000L) {
            ((ExecutorService) this.updateChecker.executor).execute(new BackgroundTask(6, this.updateChecker));
        }

        // Checked at startup here and again on every resume.
        this.updateManager = new UpdateManager(this, new MainPageController(this));
        this.updateManager.check();
        // The platform defaults to "DIRECT" and is trimmed and uppercased. Only three platform
        // values map to a store key. Any other value, for example "other" becoming "OTHER", gives
        // a disabled catalog with no products.
        String platform = "DIRECT";

        try {
            String rawConfig = BillingCatalog.readAsset(this);
            JSONObject configJson = new JSONObject(rawConfig);
            String platformValue = configJson.optString("Platform", "DIRECT").trim().toUpperCase(Locale.ROOT);
            if (!TextUtils.isEmpty(platformValue)) {
                platform = platformValue;
            }

            Object storeKey = "BAZAAR".equals(platform) ? "BAZAAR" : ("MYKET".equals(platform) ? "MYKET" : ("GOOGLE_PLAY".equals(platform) ? "GOOGLE_PLAY" : null));
            if (storeKey == null) {
                this.storeBillingConfig = new BillingCatalog(platform, false, (String) ("BAZAAR".equals(platform) ? "BAZAAR" : ("MYKET".equals(platform) ? "MYKET" : ("GOOGLE_PLAY".equals(platform) ? "GOOGLE_PLAY" : null))), Collections.emptyList());
            } else {
                JSONObject store = configJson.optJSONObject((String) storeKey);
                if (store == null) {
                    this.storeBillingConfig = new BillingCatalog(platform, false, (String) ("BAZAAR".equals(platform) ? "BAZAAR" : ("MYKET".equals(platform) ? "MYKET" : ("GOOGLE_PLAY".equals(platform) ? "GOOGLE_PLAY" : null))), Collections.emptyList());
                } else {
                    boolean enabled = store.optBoolean("IsEnabled", false);
                    String publicKey = store.optString("PublicKey", "").trim();
                    JSONArray productsJson = store.optJSONArray("Products");
                    List products = BillingCatalog.parseProducts(productsJson);
                    boolean googlePlay = "GOOGLE_PLAY".equals(storeKey);
                    // Billing is enabled only when IsEnabled is true, a public key is present and
                    // at least one product parsed. A store without a key check skips the
                    // public-key requirement. A disabled catalog still keeps the parsed products.
                    if (enabled && (googlePlay || !TextUtils.isEmpty(publicKey)) && !products.isEmpty()) {
                        this.storeBillingConfig = new BillingCatalog(platform, true, (String) storeKey, products);
                    } else {
                        this.storeBillingConfig = new BillingCatalog(platform, false, (String) storeKey, products);
                    }
                }
            }
        } catch (Exception configFailure) {
            // A read or parse failure gives a disabled catalog for whatever platform value was
            // reached before the failure.
            Log.w("StoreBillingConfig", "Failed to load store billing config", configFailure);
            this.storeBillingConfig = new BillingCatalog(platform, false, (String) ("BAZAAR".equals(platform) ? "BAZAAR" : ("MYKET".equals(platform) ? "MYKET" : ("GOOGLE_PLAY".equals(platform) ? "GOOGLE_PLAY" : null))), Collections.emptyList());
        }

        this.billingEngine = new StoreBillingEngineImpl(this, this.storeBillingConfig);
        this.billingBridge = new LicenseManager(this, this.webView, this.storeBillingConfig, this.billingEngine);
        // The billing listener is exposed only to https origins of allowed hosts. Without the
        // feature or any origin it is not added, and the injected bridge script then returns early
        // because the page has no appBuilderBillingBridge object.
        HashSet origins = this.buildAllowedOrigins();
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER") && !origins.isEmpty()) {
            WebViewCompat.addWebMessageListener(this.webView, "appBuilderBillingBridge", origins, new MainPageController(this));
        }

        this.billingEngine.start();
        // A push open is counted before the first page loads.
        this.trackPushOpen(this.getIntent());
        // A bundled web page takes priority over a deep link and the home page. When the bundle
        // exists, the launch intent's deep link is not routed here. If listing assets fails, the
        // bundle counts as absent.
        if (!this.suppressNavigation && !this.navigationLocked) {
            boolean hasWebBundle;
            try {
                String[] bundleFiles = this.getAssets().list("web-bundle");
                hasWebBundle = bundleFiles != null && bundleFiles.length > 0;
            } catch (IOException listFailure) {
                hasWebBundle = false;
            }

            if (hasWebBundle) {
                this.openUrl("https://appassets.androidplatform.net/assets/web-bundle/index.html");
            } else if (!this.handleDeepLink(this.getIntent(), true)) {
                this.loadHome();
            }
        }
    }

    /**
     * Helpers are released before the WebView. Pending callbacks are cancelled and the download
     * receiver is unregistered so none of them reaches this activity after it is gone. The WebView
     * is stopped and destroyed last, just before super.
     */
    @Override
    public final void onDestroy() {
        AppNativeController controller;
        if (this.nativeController != null) {
            controller = this.nativeController;
            controller.onDestroy();
        }

        this.cancelPending();
        if (this.chromeHost != null) {
            this.chromeHost.release();
        }

        if (this.nativeController != null) {
            controller = this.nativeController;
            controller.stopNetworkWatch();
        }

        AppBroadcastReceiver receiver = DownloadHelper.receiver;
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            DownloadHelper.receiver = null;
            DownloadHelper.downloadId = -1L;
        }
        if (this.billingEngine != null) {
            this.billingEngine.stop();
        }

        this.webView.stopLoading();
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see this intent instead of the launch intent.
        this.setIntent(intent);
        this.trackPushOpen(intent);
        // allowHome is false, so a link routed to another app leaves the current page in place.
        this.handleDeepLink(intent, false);
        AppNativeController controller;
        if (this.nativeController != null) {
            controller = this.nativeController;
            controller.onNewIntent(intent);
        }
    }

    /**
     * Closes the open analytics session under the same lock onResume uses to open one, so an open
     * and a close cannot interleave.
     */
    @Override
    public final void onPause() {
        if (this.nativeController != null) {
            AppNativeController controller = this.nativeController;
            controller.onPause();
        }

        if (this.analyticsSession != null) {
            BehaviorTracker session = this.analyticsSession;
            synchronized (session) {
                if (session.ttlMillis != 0L && session.pendingTasks != null) {
                    // Duration comes from elapsedRealtime, so changes to the wall clock do not
                    // affect it. For example, opened at 10,000 ms and paused at 75,500 ms gives 65
                    // seconds. The session fields are cleared before the CLOSE task is queued, so
                    // a repeated pause sends nothing.
                    long now = SystemClock.elapsedRealtime();
                    // Session length in seconds, capped at one day.
                    long durationSeconds = Math.min(86400L, Math.max(0L, (now - session.ttlMillis) / 1000L));
                    String sessionId = (String) session.pendingTasks;
                    session.ttlMillis = 0L;
                    session.pendingTasks = null;
                    ((ExecutorService) session.executor).execute(new UsageTrackRunnable(session, sessionId, "CLOSE", (int) durationSeconds));
                    ((ExecutorService) session.executor).execute(new BackgroundTask(8, session));
                }
            }
        }

        this.webView.onPause();
        super.onPause();
    }

    /**
     * Re-applies the window style, resumes the WebView and the controller, and opens an analytics
     * session.
     */
    @Override
    public final void onResume() {
        super.onResume();
        this.applyWindowStyle();
        this.webView.onResume();
        AppNativeController controller;
        if (this.nativeController != null) {
            controller = this.nativeController;
            controller.onResume();
        }

        if (this.analyticsSession != null) {
            BehaviorTracker session = this.analyticsSession;
            synchronized (session) {
                // A session opens only when none is open, so two resumes without a pause in
                // between do not create two sessions. Each session gets a random UUID, and its
                // OPEN event carries 0 seconds.
                if (session.ttlMillis == 0L) {
                    session.pendingTasks = UUID.randomUUID().toString();
                    session.ttlMillis = SystemClock.elapsedRealtime();
                    String sessionId = (String) session.pendingTasks;
                    ((ExecutorService) session.executor).execute(new UsageTrackRunnable(session, sessionId, "OPEN", 0));
                    ((ExecutorService) session.executor).execute(new BackgroundTask(8, session));
                }
            }
        }

        // Unlike onCreate, the license check is queued on every resume without looking at
        // checked_at.
        if (this.updateChecker != null) {
            ((ExecutorService) this.updateChecker.executor).execute(new BackgroundTask(6, this.updateChecker));
        }

        if (this.updateManager != null) {
            // While navigation is suppressed, the update work is queued as a background task
            // instead of calling check().
            if (this.suppressNavigation) {
                ((ExecutorService) this.updateManager.executor).execute(new BackgroundTask(7, this.updateManager));
            } else {
                this.updateManager.check();
            }
        }

    }

    public final void applyWindowStyle() {
        // Lays content out inside the system bars instead of drawing behind them.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), true);
        Window window = this.getWindow();
        // The system bars come back after HTML fullscreen or a page that hid them.
        WindowCompat.getInsetsController(window, window.getDecorView()).show(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Returns true when the link was consumed, including a duplicate or an intercepted route.
     * Returns false only when there is no data, or there is no route and the link is not https on
     * an allowed host.
     */
    public final boolean handleDeepLink(Intent intent, boolean allowHome) {
        AppNativeController controller;
        if (intent == null) return false;
        Uri data = intent.getData();
        if (data == null) return false;
        String deepLink = data.toString();
        // Duplicate check on the router's shared state. For example, if duplicateWindowMs were
        // 1000, the same URL arriving 200 ms after the first would return true without being
        // routed again.
        if (this.deepLinkRouter != null) {
            UrlPolicy router = this.deepLinkRouter;
            synchronized (router) {
                if (deepLink != null && !deepLink.isEmpty()) {
                    long now = System.currentTimeMillis();
                    // The same link arriving again within the window is treated as already handled.
                    if (!(deepLink.equals(router.lastUrl)
                            && now - router.lastTimestamp < router.duplicateWindowMs)) {
                        router.lastUrl = deepLink;
                        router.lastTimestamp = now;
                    } else return true;
                }
            }
        }
        // The controller hears about every link that passes the duplicate check, before routing
        // decides where it goes.
        if (this.nativeController != null) {
            controller = this.nativeController;
            controller.onNewDeepLink(deepLink);
        }
        DeepLinkMatch route = this.deepLinkRouter == null ? null
                : this.deepLinkRouter.decide(data, "ExternalAppLink");

        // A route that does not intercept, or that is external, is acted on here. Routes that are
        // external or use the "browser" action go to another app. Otherwise a non-empty targetUrl
        // replaces the link, and openHome loads home instead.
        if (route != null) {
            if (!route.intercept
                    || route.external) {
                if (route.external
                        || "browser".equals(route.action)) {
                    this.openExternal(data);
                    if (allowHome) {
                        this.loadHome();
                    }
                    return true;
                }
                String target = route.targetUrl;
                if (target != null
                        && !(route.targetUrl.isEmpty())) {
                    deepLink = route.targetUrl;
                }
                if (route.openHome) {
                    this.loadHome();
                    return true;
                }

                // Still passes through openUrl, so a target on a host that is not allowed ends in
                // the invalid-home error.
                this.openUrl(deepLink);
                return true;
            }

            // An intercepting route loads home only when its destination or action is "home"; any
            // other intercepting route is consumed without loading anything.
            if ("home".equals(route.destination)
                    || "home".equals(route.action)) {
                this.loadHome();
                return true;
            }
            return true;
        } else if ("https".equalsIgnoreCase(data.getScheme())
                && isAllowedHost(data.getHost())) {
            // Without a route, an https link on an allowed host loads directly in the WebView.
            this.openUrl(deepLink);
            return true;
        }
        return false;
    }

    public final void applyCachePolicy(boolean hasNetwork) {
        int cacheMode = hasNetwork
                ? WebSettings.LOAD_DEFAULT
                : WebSettings.LOAD_CACHE_ELSE_NETWORK;
        this.webView.getSettings().setCacheMode(cacheMode);
        // Service workers get the same cache mode only when both the basic-usage and cache-mode
        // features are supported.
        String basicUsageFeature = "SERVICE_WORKER_BASIC_USAGE";
        if (WebViewFeature.isFeatureSupported(basicUsageFeature)) {
            if (WebViewFeature.isFeatureSupported("SERVICE_WORKER_CACHE_MODE")) {
                ServiceWorkerControllerCompat.getInstance().getServiceWorkerWebSettings().setCacheMode(cacheMode);
            }
        }
    }

    public final String buildUpdateMessage(UpdateInfo updateInfo, boolean force) {
        int messageRes;
        if (force) {
            messageRes = R.string.update_message_force;
        } else {
            messageRes = R.string.update_message;
        }
        // The label fills the string's format argument. Non-empty notes follow after a blank line,
        // for example message + "\n\nBug fixes".
        Object[] formatArgs = {updateInfo.label};
        String notes = updateInfo.description;
        String message = this.getString(messageRes, formatArgs);
        if (notes.isEmpty()) {
            return message;
        }
        return message + "\n\n" + notes;
    }

    /**
     * Each callback is removed and its field cleared, so a second call does nothing.
     */
    public final void cancelPending() {
        Handler handler;
        if (this.pendingHideSplash != null) {
            handler = this.mainHandler;
            handler.removeCallbacks(this.pendingHideSplash);
            this.pendingHideSplash = null;
        }

        if (this.pendingErrorTimeout != null) {
            handler = this.mainHandler;
            handler.removeCallbacks(this.pendingErrorTimeout);
            this.pendingErrorTimeout = null;
        }

    }

    public final void showLoadError(String message) {
        // Marks the error before showing it, and stops loading so the failed page does not keep
        // loading behind the panel.
        this.errorShown = true;
        this.cancelPending();
        this.webView.stopLoading();
        this.showError(message);
    }

    /**
     * Runs when a page is ready. It marks the page loaded, swaps the splash for the WebView,
     * installs the billing script and signals readiness to the page.
     */
    public final void injectBillingBridge(WebView view) {
        this.pageLoaded = true;
        this.splashView.setVisibility(View.GONE);
        this
                .webView.setVisibility(View.VISIBLE);
        if (this.billingBridge != null) {
            // The catalog JSON is embedded through JSONObject.quote as a string literal. Each call
            // stores the callback name under a unique id built from the time and a counter in base
            // 36, then posts {id, action, args}. A reply is matched by id, removed from the map
            // and passed to the global function of that name. Callback names must look like
            // identifiers, so only plain global functions are called. getStatus returns the
            // unparsed JSON string.
            var bridgeScript = "(function(g){var b=g.appBuilderBillingBridge;if(!b||typeof b.postMessage!=='function')return;var p=new Map(),n=0,s="
                    + JSONObject.quote(((BillingCatalog) this
                    .billingBridge.billingBridge)
                    .toJson().toString())
                    + ";function call(action,args,callback){if(typeof callback!=='string'||!/^[A-Za-z_][A-Za-z0-9_]*$/.test(callback))return;var id='b'+Date.now().toString(36)+(++n).toString(36);p.set(id,callback);b.postMessage(JSON.stringify({id:id,action:action,args:args||{}}));}b.onmessage=function(e){var m=e&&e.data!==undefined?e.data:e;try{if(typeof m==='string')m=JSON.parse(m);var cb=p.get(String(m.id||''));if(!cb)return;p.delete(String(m.id));if(typeof g[cb]==='function')g[cb](m.result);}catch(_){}};g.AppBuilderBilling=Object.freeze({getStatus:function(){return s;},getCatalog:function(cb){call('catalog',{},cb);},purchase:function(productId,payload,cb){call('purchase',{productId:productId,payload:payload},cb);},queryPurchases:function(cb){call('queryPurchases',{},cb);},consume:function(token,cb){call('consume',{purchaseToken:token},cb);}});})(window);";
            // The script runs through the bridge's WebView post queue, while the ready flag below
            // is evaluated directly.
            LicenseManager bridge = this
                    .billingBridge;
            bridge.webView
                    .post(new ActionRunnable(6, bridge, bridgeScript));
        }

        view.evaluateJavascript("window.AppBuilderBillingReady=true;try{window.dispatchEvent(new Event('appbuilder-billing-ready'));}catch(e){}",
                null);
        AppNativeController controller = this.nativeController;
        if (controller != null) {
            controller.injectSdk();
        }
    }

    public final UpdateInfo loadUpdateInfo() {
        if (this.updateManager == null) {
            return null;
        }
        // Returns null when there is no update manager or "update_available" was never stored.
        // Each other key falls back to its default, and a missing store type reads as "direct".
        SharedPreferences prefs = this.getSharedPreferences("appbuilder_update_v1", MODE_PRIVATE);
        if (!prefs.contains("update_available")) {
            return null;
        }
        boolean updateAvailable = prefs.getBoolean("update_available", false);
        boolean force = prefs.getBoolean("force", false);
        int targetCode = prefs.getInt("target_code", 0);
        String targetName = prefs.getString("target_name", "");
        String notes = prefs.getString("notes", "");
        String url = prefs.getString("url", "");
        String directUrl = prefs.getString("direct_url", "");
        boolean directDownload = prefs.getBoolean("direct_download", false);
        return new UpdateInfo(updateAvailable, force, targetCode, targetName, notes, url, directUrl, directDownload, prefs.getString("store_type", "direct"));
    }

    /**
     * Returns true when the WebView must not load the URI itself and false to let it load. A null
     * URI is blocked.
     */
    public final boolean shouldOverrideExternal(Uri uri) {
        if (uri == null) {
            return true;
        }
        String scheme;
        if (uri.getScheme() == null) {
            scheme = "";
        } else {
            scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        }

        // A fixed list of dialer, mail, SMS and store schemes always goes straight to another app
        // without consulting the router.
        if (!"tel".equals(scheme) && !"mailto".equals(scheme) && !"sms".equals(scheme) && !"market".equals(scheme) && !"bazaar".equals(scheme) && !"myket".equals(scheme)) {
            boolean isWeb = "http".equals(scheme) || "https".equals(scheme);
            UrlPolicy router = this.deepLinkRouter;
            DeepLinkMatch route;
            if (router == null) {
                route = null;
            } else {
                route = router.decide(uri, "WebViewClick");
            }

            if (route != null) {
                // For a matched route, passThrough loads in the WebView. An allowExternal route
                // that is external or uses "browser" opens outside, and an intercepting route is
                // blocked. Any other route falls through to the checks below.
                if (route.passThrough) {
                    return false;
                }

                if (route.allowExternal && (route.external || "browser".equals(route.action))) {
                    this.openExternal(uri);
                    return true;
                }

                if (route.intercept) {
                    return true;
                }
            }

            // Any remaining non-web scheme is handed to another app.
            if (!isWeb) {
                this.openExternal(uri);
                return true;
            }

            String host = uri.getHost();
            if (this.isAllowedHost(host)) {
                return false;
            }

            // Hosts are also checked against the remote allowlist, and subdomains match:
            // "m.shop.example" matches the entry "shop.example", while "badshop.example" does not.
            // A host that fails IDN conversion skips this check.
            ExperienceProvider config = this.remoteConfig;
            if (config != null && host != null && !host.isEmpty()) {
                String asciiHost = null;

                try {
                    asciiHost = IDN.toASCII(host.toLowerCase(Locale.ROOT));
                } catch (Exception ignored) {}

                if (asciiHost != null) {
                    JSONObject externalLinks = config.json.optJSONObject("externalLinks");
                    if (externalLinks == null) {
                        externalLinks = new JSONObject();
                    }

                    JSONArray hostAllowlist = externalLinks.optJSONArray("allowlist");
                    if (hostAllowlist != null) {
                        int index = 0;

                        while (index < hostAllowlist.length()) {
                            String allowed = ExperienceProvider.normalizeHost(hostAllowlist.optString(index, ""));
                            if (allowed.isEmpty() || !asciiHost.equals(allowed) && !asciiHost.endsWith("." + allowed)) {
                                ++index;
                                continue;
                            }

                            return false;
                        }
                    }
                }
            }

            // "prompt" and any unknown mode count as "ask". "allowlist" reaches the final branch
            // below, so hosts outside the allowlist open in another app.
            String mode = "ask";
            if (this.remoteConfig != null) {
                JSONObject externalLinks = this.remoteConfig.json.optJSONObject("externalLinks");
                if (externalLinks == null) {
                    externalLinks = new JSONObject();
                }

                String configuredMode = externalLinks.optString("mode", "ask").trim().toLowerCase(Locale.ROOT);
                if ("prompt".equals(configuredMode)) {
                    mode = "ask";
                } else if ("webview".equals(configuredMode)) {
                    mode = "webview";
                } else if ("system".equals(configuredMode)) {
                    mode = "system";
                } else if ("ask".equals(configuredMode)) {
                    mode = "ask";
                } else if ("allowlist".equals(configuredMode)) {
                    mode = "allowlist";
                } else {
                    mode = "ask";
                }
            }

            if ("webview".equals(mode)) {
                return false;
            } else {
                if ("ask".equals(mode)) {
                    // Only one dialog at a time. The WebView navigation is blocked in either case,
                    // and the dialog's two buttons decide between in-app and browser. The message
                    // shows the host, or the whole URI when there is no host.
                    if (!this.isFinishing() && !this.externalPromptShown) {
                        this.externalPromptShown = true;
                        (new AlertDialog.Builder(this)).setTitle(R.string.external_link_title).setMessage(this.getString(R.string.external_link_message, uri.getHost() == null ? uri.toString() : uri.getHost())).setPositiveButton(R.string.external_link_in_app, new DialogClickListener(this, uri, 0)).setNegativeButton(R.string.external_link_browser, new DialogClickListener(this, uri, 1)).setOnDismissListener(new DismissListener(this)).show();
                    }
                } else {
                    this.openExternal(uri);
                }

                return true;
            }
        } else {
            this.openExternal(uri);
            return true;
        }
    }

    /**
     * The host is lowercased and converted to ASCII before matching, so "Shop.Example" is compared
     * in the same form as the stored entries.
     * A host that cannot be converted becomes "" and matches no entry.
     */
    public final boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }

        host = ExperienceProvider.normalizeHost(host);
        HashSet<String> hosts = this.allowedHosts;
        // anyMatch stops at the first entry DomainMatcher accepts, and an empty set allows
        // nothing.
        DomainMatcher matcher = new DomainMatcher(host);
        return hosts.stream().anyMatch(matcher);
    }
}
