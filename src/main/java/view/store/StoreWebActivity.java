/*
 * Hosts a remote store page in a WebView and turns the page's bridge messages into native actions,
 * falling back to the native StoreActivity when the page cannot load or does not report ready in
 * time. onCreate inflates the layout, locks down the WebView settings, registers a message
 * listener limited to one origin, loads a URL built from theme, locale and device parameters, and
 * arms a 10 second ready timeout. onMessage lets StoreBridge choose between revealing the page,
 * closing, opening an outside link, or returning a pro upgrade request to the caller as the
 * activity result. Once the page is ready, a main-thread loop pushes pro-status changes into it
 * while the activity is resumed. The shared flags ready and leaving stop the fallback, message
 * handling and pushes from running after the page is shown or an exit has begun.
 */
package view.store;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.util.Collections;

import managers.ads.HouseCreativeLink;
import managers.store.StoreAvailability;
import managers.store.StoreBridge;
import managers.store.StoreEmbed;
import managers.store.StoreManifest;

public class StoreWebActivity extends AppCompatActivity {

    /**
     * Hints shown on the loading cover. The first is expected to be set by the layout, and
     * tipCycle then steps through the rest once, with no wrap-around.
     */
    private static final int[] LOADING_TIPS = {
            R.string.store_loading_tip_1, R.string.store_loading_tip_2, R.string.store_loading_tip_3
    };
    /**
     * Delay between tip swaps, so the second tip shows at 2400 ms and the third at 4800 ms.
     */
    private static final long TIP_MS = 2400L;
    /**
     * Polling interval for checking whether pro status changed while the page is visible.
     */
    private static final long PRO_WATCH_MS = 2000L;
    public static final String EXTRA_TEST_PAGE = "store_web_test_page";

    private WebView web;
    private View loading;
    private TextView loadingTip;
    /**
     * Every runnable here is posted to the main looper, so the fields they touch are only read and
     * written on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int tipIndex;
    /**
     * ready is set once by onReady; leaving is set by each exit path and makes later messages and
     * the fallback no-ops; refetching keeps at most one manifest re-fetch in flight.
     */
    private boolean ready, leaving, testPage, refetching;
    /**
     * Last pro value given to the page: first through the URL parameters, later through setPro.
     */
    private boolean proSent;
    private WebViewAssetLoader assetLoader;
    private String origin;

    /**
     * Posted 10 s after the load starts and removed by onReady, so it only fires if the page never
     * sends its ready message.
     */
    private final Runnable readyTimeout = this::fallbackToNative;
    /**
     * Reposts itself every PRO_WATCH_MS; onPause and onDestroy remove it, onReady and onResume
     * restart it, so it runs only while ready and resumed.
     */
    private final Runnable proWatch = new Runnable() {
        @Override
        public void run() {
            pushProIfChanged();
            handler.postDelayed(this, PRO_WATCH_MS);
        }
    };
    private final Runnable tipCycle = new Runnable() {
        @Override
        public void run() {
            // With three tips the last index is 2, so at most two swaps happen; the loop also
            // stops as soon as the page is ready.
            if (loadingTip == null || ready || tipIndex >= LOADING_TIPS.length - 1) {return;}
            tipIndex++;
            int tip = LOADING_TIPS[tipIndex];
            // Fades out over 220 ms, swaps the text at the end of that fade, then fades back in
            // over 320 ms.
            loadingTip.animate().alpha(0f).setDuration(220L).withEndAction(() -> {
                loadingTip.setText(tip);
                loadingTip.animate().alpha(1f).setDuration(320L).start();
            }).start();
            handler.postDelayed(this, TIP_MS);
        }
    };

    /**
     * Checks the same preconditions as onCreate, so callers can pick this screen or the native
     * store before launching; any Throwable from these checks is treated as unavailable.
     */
    public static boolean available() {
        try {
            return StoreAvailability.lastResult() != null
                    && StoreAvailability.manifestUrl() != null
                    && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
        } catch (Throwable thrown) {
            return false;
        }
    }

    @Override
    @SuppressWarnings("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The web store needs a cached availability result and the manifest URL.
        if (StoreAvailability.lastResult() == null || StoreAvailability.manifestUrl() == null) {
            finish();
            return;
        }
        testPage = false;

        try {
            // Without WEB_MESSAGE_LISTENER the page has no bridge back to the app, so the native
            // store is used instead.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                fallbackToNative();
                return;
            }
            setContentView(R.layout.activity_store_web);
        } catch (Throwable thrown) {
            // WebView missing or inflation failure.
            fallbackToNative();
            return;
        }
        // Draws edge to edge; applyInsets then pads the views so content stays clear of the system
        // bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        web = findViewById(R.id.store_web_view);
        loading = findViewById(R.id.store_web_loading);
        // The WebView and the cover share the store background, so no other colour shows before
        // the page paints.
        int theme_background = androidx.core.content.ContextCompat.getColor(this, R.color.store_background);
        web.setBackgroundColor(theme_background);
        loading.setBackgroundColor(theme_background);
        // Touches must not fall through the loading cover to the WebView underneath.
        loading.setOnTouchListener((listener, event) -> true);
        ((StoreLoadingView) findViewById(R.id.store_loading_mark)).setAccent(StoreColors.accent(this));
        loadingTip = findViewById(R.id.store_loading_tip);
        // The first swap happens one interval after the cover appears.
        handler.postDelayed(tipCycle, TIP_MS);
        // Keep the WebView out of accessibility until the embedded page reports it is ready.
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        int accent = StoreColors.accent(this);
        ((android.widget.ImageView) findViewById(R.id.store_web_title_icon))
                .setImageTintList(ColorStateList.valueOf(accent));
        ViewCompat.setAccessibilityHeading(findViewById(R.id.store_web_title), true);

        findViewById(R.id.store_web_back).setOnClickListener(v -> finish());
        applyInsets();

        // This origin is used for the listener allowlist, the page address, the onPage checks and
        // the sender check in onMessage.
        origin = testPage ? "https://appassets.androidplatform.net" : StoreEmbed.origin(false);
        if (testPage) {
            assetLoader = new WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                    .build();
        }
        configure(web.getSettings());
        // Exposes the AndroidStore object only to pages from origin; onMessage repeats the origin
        // and main-frame check before acting.
        WebViewCompat.addWebMessageListener(web, "AndroidStore", Collections.singleton(origin),
                (view, message, sourceOrigin, isMainFrame, replyProxy) ->
                        onMessage(message.getData(), sourceOrigin, isMainFrame));
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // Back presses go to onBack, which lets the page handle in-page navigation first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });
        // Set before pageUrl because pageUrl sends it, so later comparisons are against the value
        // the page actually received.
        proSent = StoreAvailability.pro();
        web.loadUrl(pageUrl());
        handler.postDelayed(readyTimeout, 10000L);
        // Requests a fresh availability check; the empty callback discards the result.
        StoreAvailability.check(getApplicationContext(), true, result -> {});
    }

    /**
     * Fills StoreEmbed.Params from current state and the device configuration, then lets
     * StoreEmbed.url combine them with the page address.
     */
    private String pageUrl() {
        StoreEmbed.Params params = new StoreEmbed.Params();
        params.radio = false;
        params.appVersion = "42.20";
        params.pro = proSent;
        // Dark mode is chosen when the database is absent or the stored theme value is 0.
        params.dark = MusicService.localDataBase == null
                || MusicService.localDataBase.getInt("main_theme_color") == 0;
        params.accent = StoreColors.accent(this);
        Configuration config = getResources().getConfiguration();
        // Sends the first configured locale as a language tag, or null when the list is empty.
        params.locale = config.getLocales().isEmpty() ? null : config.getLocales().get(0).toLanguageTag();
        params.rtl = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        params.osVersion = android.os.Build.VERSION.RELEASE;
        // The smallest width decides tablet layout: a 411 dp wide phone gives false, and a 600 dp
        // or wider screen gives true.
        params.tablet = config.smallestScreenWidthDp >= 600;
        String page = testPage
                ? "https://appassets.androidplatform.net/assets/bridge-test.html"
                : origin + "/embed/store";
        return StoreEmbed.url(page, params);
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    private static void configure(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(settings, true);
        }
    }

    private void onMessage(String json, Uri sourceOrigin, boolean isMainFrame) {
        // Drops messages once an exit has begun, from subframes, and from any sender whose origin
        // string is not exactly equal to origin.
        if (leaving || !isMainFrame || sourceOrigin == null || !origin.equals(sourceOrigin.toString())) {return;}
        StoreBridge.Message message = StoreBridge.parse(json);
        StoreAvailability.Result result = StoreAvailability.lastResult();
        // StoreBridge.decide maps the parsed message, the cached manifest, pro status and test
        // mode to a single action kind.
        StoreBridge.Action action = StoreBridge.decide(message,
                result == null ? null : result.manifest, StoreAvailability.pro(), testPage);

        // A rejected https link may come from a stale manifest: re-fetch it and retry each URL once.
        if (action.kind == StoreBridge.Kind.IGNORE && message != null && message.v == 1
                && ("openExternal".equals(message.type) || "openPro".equals(message.type))
                && StoreManifest.isHttps(message.url)) {
            // Retries only when no re-fetch is running, the request is not openPro for a user who
            // is already pro, and the URL is new; Set.add returns false for a repeat, so each URL
            // gets at most one retry per activity.
            if (!refetching && !("openPro".equals(message.type) && StoreAvailability.pro())
                    && retriedUrls.add(message.url)) {
                refetching = true;
                StoreAvailability.check(getApplicationContext(), true, fresh -> {
                    refetching = false;
                    // The user may have left or navigated while the fetch ran, so the retry acts
                    // only if the activity is still resumed on the store page.
                    if (leaving || isFinishing() || isDestroyed() || !isResumedNow() || !onPage()) {return;}
                    StoreBridge.Action retried = StoreBridge.decide(message,
                            fresh == null ? null : fresh.manifest, StoreAvailability.pro(), testPage);
                    if (retried.kind == StoreBridge.Kind.OPEN_EXTERNAL) {
                        StoreLinkOpener.open(this, retried.url);
                    } else if (retried.kind == StoreBridge.Kind.OPEN_PRO) {
                        openPro(retried);
                    }
                });
            }
            // A rejected https link returns here whether or not a retry starts, so it never
            // reaches the switch below.
            return;
        }

        switch (action.kind) {
            case SHOW -> onReady();
            case CLOSE -> {
                // leaving is set before finish so that later messages and the ready timeout do
                // nothing during teardown.
                leaving = true;
                handler.removeCallbacks(readyTimeout);
                // Refresh availability before leaving.
                StoreAvailability.check(getApplicationContext(), true, fresh -> {});
                finish();
            }
            case OPEN_EXTERNAL -> StoreLinkOpener.open(this, action.url);
            case OPEN_PRO -> openPro(action);
            case FINISH -> finish();
            default -> {}
        }
    }

    /**
     * Runs only once. It removes the timeout and the tip loop, makes the WebView visible to
     * accessibility, and fades out the cover before removing it from layout.
     */
    private void onReady() {
        if (ready) {return;}
        ready = true;
        handler.removeCallbacks(readyTimeout);
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        handler.removeCallbacks(tipCycle);
        loading.animate().alpha(0f).setDuration(180L).withEndAction(() -> loading.setVisibility(View.GONE)).start();
        // Pushes any pro change made during loading right away, then starts the watch only if
        // resumed; otherwise onResume starts it.
        pushProIfChanged();
        handler.removeCallbacks(proWatch);
        if (isResumedNow()) {handler.postDelayed(proWatch, PRO_WATCH_MS);}
    }

    private boolean isResumedNow() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * URLs that have already had their one manifest re-fetch retry.
     */
    private final java.util.Set<String> retriedUrls = new java.util.HashSet<>();

    /**
     * Sends pro status only when the page is ready, no exit has begun, the page is still the store
     * page, and the value differs from proSent.
     */
    private void pushProIfChanged() {
        if (web == null || !ready || leaving || !onPage()) {return;}
        boolean pro = StoreAvailability.pro();
        if (pro == proSent) {return;}
        proSent = pro;
        // The boolean becomes the literal true or false in the script, and the && guard skips the
        // call if the page has not defined window.__store.
        web.evaluateJavascript("window.__store && window.__store.setPro(" + pro + ")", null);
    }

    /**
     * Passes the upgrade request back to the caller as RESULT_OK with extras: the pro flag,
     * whether the link opens the lifetime screen, and the campaign id.
     */
    private void openPro(StoreBridge.Action action) {
        leaving = true;
        setResult(RESULT_OK, new Intent()
                .putExtra("store_open_pro", true)
                .putExtra("store_open_lifetime",
                        HouseCreativeLink.opensLifetimeScreen("house", action.url))
                .putExtra("store_campaign_id", action.campaignId));
        finish();
    }

    private void fallbackToNative() {
        // Does nothing once the page is ready or an exit is under way, so error callbacks that
        // arrive after the page is shown never replace it.
        if (ready || leaving || isFinishing()) {return;}
        leaving = true;
        handler.removeCallbacks(readyTimeout);
        try {
            // FLAG_ACTIVITY_FORWARD_RESULT makes StoreActivity deliver its result to this
            // activity's caller, and the zero transitions make the switch look seamless.
            startActivity(new Intent(this, StoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            // If the launch throws, the error is logged and this activity still finishes.
            e.printStackTrace();
        }
        finish();
    }

    private void onBack() {
        if (web != null && ready && onPage()) {
            // The page reports whether it handled back: the result string "true" keeps the
            // activity open, and any other value, including the one returned when __store is
            // missing, finishes it.
            web.evaluateJavascript("window.__store && window.__store.back()", value -> {
                if (!"true".equals(value)) {finish();}
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        pushProIfChanged();
        // Restarts the pro watch that onPause stopped, but only after the page is ready.
        if (ready) {
            handler.removeCallbacks(proWatch);
            handler.postDelayed(proWatch, PRO_WATCH_MS);
        }
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(proWatch);
        super.onPause();
    }

    /**
     * True only while the WebView's current URL is the store page for this origin, or the bridge
     * test page in test mode.
     */
    private boolean onPage() {
        String current = web == null ? null : web.getUrl();
        if (current == null) {return false;}
        return testPage
                ? current.startsWith("https://appassets.androidplatform.net/assets/bridge-test.html")
                : StoreEmbed.isEmbedPage(current, origin);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(tipCycle);
        handler.removeCallbacks(readyTimeout);
        handler.removeCallbacks(proWatch);
        // Detaches the WebView before destroying it, and swaps in a plain client and a null chrome
        // client so no late callback reaches this finishing activity.
        if (web != null) {
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
            web.stopLoading();
            web.setWebViewClient(new WebViewClient());
            web.setWebChromeClient(null);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Both insets are captured in applyInsets itself, so every dispatch recomputes from the
     * original padding: with a base of 8 px and a 24 px status bar, the top bar stays at 32 px and
     * never grows to 56 px.
     */
    private void applyInsets() {
        View root = findViewById(R.id.store_web_root);
        View topBar = findViewById(R.id.store_web_top_bar);
        int paddingTop = topBar.getPaddingTop();
        // Side and bottom insets pad the root; the top inset is added to the top bar.
        // The insets are consumed here.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            androidx.core.graphics.Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(bars.left, 0, bars.right, bars.bottom);
            topBar.setPadding(topBar.getPaddingLeft(), paddingTop + bars.top,
                    topBar.getPaddingRight(), topBar.getPaddingBottom());
            // Consuming the insets stops child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public static void openTestPage(Context context) {}

    /**
     * Keeps the main frame on the store page and turns main-frame load failures into the native
     * fallback.
     */
    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {return true;} // sub-resource navigations are blocked
            String url = request.getUrl().toString();
            if (testPage
                    ? url.startsWith("https://appassets.androidplatform.net/assets/bridge-test.html")
                    : StoreEmbed.isEmbedPage(url, origin)) {return false;}
            // Navigations off the store page are checked against the manifest and may only
            // open outside the app.
            StoreAvailability.Result result = StoreAvailability.lastResult();
            // Outside links may only leave the app when StoreBridge.external approves them against
            // the cached manifest; all other links are silently dropped.
            StoreBridge.Action action = StoreBridge.external(url,
                    result == null ? null : result.manifest, testPage);
            if (action.kind == StoreBridge.Kind.OPEN_EXTERNAL) {
                StoreLinkOpener.open(StoreWebActivity.this, action.url);
            }
            return true; // the WebView itself never leaves the store page
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The asset loader exists only in test mode; otherwise requests go through normal
            // network loading.
            if (assetLoader != null) {return assetLoader.shouldInterceptRequest(request.getUrl());}
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-document failures trigger the fallback; failed sub-resources leave the
            // page as it is.
            if (request.isForMainFrame()) {fallbackToNative();}
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
            // Status codes of 400 and above on the main document are treated like a load failure.
            if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {fallbackToNative();}
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Removes and destroys the dead WebView; web then stays null, so pushProIfChanged,
            // onBack and onPage become no-ops.
            if (web == view) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                web = null;
            }
            // If the page had not become ready, the native store takes over. If it had, a crash
            // finishes the activity, while a renderer killed by the system while the user stays
            // leads to a rebuild.
            if (ready && !detail.didCrash() && !leaving) {
                // Renderer killed by the system with the UI already shown: rebuild in place.
                recreate();
            } else if (ready) {
                leaving = true;
                finish();
            } else {
                fallbackToNative();
            }
            return true; // crash contained
        }
    }

    /**
     * Static, so it holds no reference to the activity.
     */
    private static final class Chrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            request.deny(); // every device permission request is denied
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Denies geolocation and asks the WebView not to remember the decision.
            callback.invoke(origin, false, false);
        }
    }

}
