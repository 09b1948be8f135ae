package view.store;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.R;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managers.ads.AdAnalyticsQueue;
import managers.ads.HouseCreativeLink;
import managers.ads.RemoteCampaignRefreshPolicy;
import managers.store.StoreAnalytics;
import managers.store.StoreAvailability;
import managers.store.StoreCatalog;
import managers.store.StoreEvents;
import managers.store.StoreGate;
import managers.store.StoreManifest;
import managers.store.StoreViewability;

/** The in-app Store. Renders the catalog of the store manifest for the current user and
 *  records open, view and click analytics against the manifest version. */
public class StoreActivity extends AppCompatActivity implements StoreAdapter.Listener {

    public static final String PRO_SCREEN_TRIGGER = "store_house";
    // Result extras returned to the caller so it can open the Pro screen itself.
    public static final int REQUEST_CODE = 4321;
    public static final String EXTRA_OPEN_PRO = "store_open_pro";
    public static final String EXTRA_OPEN_LIFETIME = "store_open_lifetime";
    public static final String EXTRA_CAMPAIGN_ID = "store_campaign_id";
    public static final String EXTRA_REVISION = "store_revision";

    // Interval between viewability polls.
    private static final long VIEWABILITY_POLL_MS = 250L;

    // State-restoration keys.
    private static final String STATE_OPEN_RECORDED = "store_open_recorded";
    private static final String STATE_COUNTED = "store_counted";
    private static final String STATE_CATEGORY = "store_category";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect rect = new Rect();
    private final StoreViewability viewability = new StoreViewability();

    private RecyclerView list;
    private GridLayoutManager layoutManager;
    private StoreAdapter adapter;
    private View loading;
    private ObjectAnimator loadingPulse;
    private View state;
    private TextView stateTitle;
    private TextView stateBody;
    private MaterialButton retry;

    // The manifest currently on screen and the signature of its catalog; an unchanged
    // signature skips rebuilding the adapter.
    private StoreManifest shown;
    private String shownSignature;
    // When `shown` was last confirmed by a check; onResume discards it once that is no
    // longer recent.
    private long screenConfirmedAt;
    // The manifest version analytics were configured for; a later confirmation of the same
    // version does not configure them again.
    private String confirmedVersion;
    private final Map<String, Object> itemsByKey = new HashMap<>();
    private boolean analyticsActive;
    // Elapsed-realtime of the last check, used to schedule the next status poll.
    private long lastCheckSentAt;

    // Set in onResume, cleared in onPause.
    private boolean resumed;
    private boolean openRecorded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a prior availability result and a manifest URL there is nothing to show.
        if (StoreAvailability.lastResult() == null || StoreAvailability.manifestUrl() == null) {
            // Finishing here leaves `list` and `layoutManager` null. onResume, onPause and
            // onConfigurationChanged check for that before touching the screen.
            finish();
            return;
        }
        setContentView(R.layout.activity_store);
        // Edge to edge: the insets are applied in applyInsets().
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        list = findViewById(R.id.store_list);
        loading = findViewById(R.id.store_loading);
        state = findViewById(R.id.store_state);
        stateTitle = findViewById(R.id.store_state_title);
        stateBody = findViewById(R.id.store_state_body);
        retry = findViewById(R.id.store_retry);
        View back = findViewById(R.id.store_back);
        TextView title = findViewById(R.id.store_title);
        ImageView titleIcon = findViewById(R.id.store_title_icon);
        ViewCompat.setAccessibilityHeading(title, true);

        int accent = StoreColors.accent(this);
        titleIcon.setImageTintList(ColorStateList.valueOf(accent));
        retry.setBackgroundTintList(ColorStateList.valueOf(accent));
        retry.setTextColor(StoreColors.onAccent(accent));

        back.setOnClickListener(v -> finish());
        retry.setOnClickListener(v -> {
            showLoading();
            checkNow(true);
        });

        adapter = new StoreAdapter(this, this);

        layoutManager = new GridLayoutManager(this, columnsFor(getResources().getConfiguration()));
        adapter.setColumns(layoutManager.getSpanCount());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.spanSize(position);
            }
        });
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        // The adapter gets the width inside the horizontal padding, which changes when insets are
        // applied.
        list.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                adapter.setRowWidth(v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()));

        applyInsets();

        // Restore the category, the open-once flag and the already-counted view keys so a
        // recreation does not record the open or the views again.
        if (savedInstanceState != null) {
            openRecorded = savedInstanceState.getBoolean(STATE_OPEN_RECORDED, false);
            viewability.restoreCounted(savedInstanceState.getStringArrayList(STATE_COUNTED));
            // The category is restored before the first render so the selected tab survives
            // recreation.
            adapter.setCategory(savedInstanceState.getString(STATE_CATEGORY));
        }

        // A trusted manifest is painted immediately; otherwise show the loading state until
        // the check below returns.
        StoreAvailability.Result trusted = StoreAvailability.trustedShow();
        if (trusted != null && trusted.manifest != null) {
            screenConfirmedAt = trusted.confirmedAtMs;
            // Painting the trusted manifest without analytics leaves `confirmedVersion` null, so
            // clicks on it are not counted until the live check confirms it.
            render(trusted.manifest, false); // analytics are configured after the live re-check
        } else {
            showLoading();
        }
        checkNow(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean(STATE_OPEN_RECORDED, openRecorded);
        // A copy is saved because Bundle needs an ArrayList.
        out.putStringArrayList(STATE_COUNTED, new ArrayList<>(viewability.countedKeys()));
        if (adapter != null) {
            out.putString(STATE_CATEGORY, adapter.category());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume the loading pulse paused in onPause.
        if (loadingPulse != null && loadingPulse.isPaused()) {
            loadingPulse.resume();
        }
        // onCreate finished early without building the screen.
        if (list == null) return;
        resumed = true;
        // A shown catalog is trusted only while its confirmation is recent; otherwise discard
        // it and check again.
        if (shown != null && !StoreGate.confirmedRecently(screenConfirmedAt,
                StoreAvailability.now())) {
            shown = null;
            shownSignature = null;
            confirmedVersion = null;
            showLoading();
            checkNow(false);
        }
        // Schedule the periodic status check relative to the last one sent.
        handler.removeCallbacks(statusPoller);
        // The first status poll waits only for the rest of the interval since `lastCheckSentAt`,
        // so a resume does not fire an extra check right after a recent one.
        handler.postDelayed(statusPoller, RemoteCampaignRefreshPolicy
                .nextPollDelay(lastCheckSentAt, SystemClock.elapsedRealtime()));
        startViewability();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        handler.removeCallbacks(statusPoller);
        handler.removeCallbacks(viewabilityPoller);
        // Only a screen that was built has analytics to flush.
        if (list != null) StoreAnalytics.flush(this);
        // Pause rather than stop, so onResume can continue the pulse.
        if (loadingPulse != null && loadingPulse.isRunning()) {
            loadingPulse.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Removing every callback stops both pollers from running after destroy.
        handler.removeCallbacksAndMessages(null);
        stopLoadingPulse();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // onCreate may have finished early without a layout manager.
        if (layoutManager == null) return;
        int columns = columnsFor(newConfig);
        if (columns == layoutManager.getSpanCount()) return;
        layoutManager.setSpanCount(columns);
        adapter.setColumns(columns);
        // A full rebind is needed because span sizes depend on the column count.
        adapter.notifyDataSetChanged();
    }

    private int columnsFor(Configuration config) {
        float minWidthDp = getResources().getDimension(R.dimen.store_min_column_width)
                / getResources().getDisplayMetrics().density;
        // Example: a 411dp-wide screen with a 160dp minimum column width gives 2.56, truncated to
        // 2 columns. A 1280dp screen gives 8, which is clamped to 6.
        int columns = (int) (config.screenWidthDp / minWidthDp);
        return Math.max(2, Math.min(6, columns));
    }

    // Edge to edge: pads the root sideways, the top bar below the status bar, and the list
    // and state views above the navigation bar.
    private void applyInsets() {
        View root = findViewById(R.id.store_root);
        View topBar = findViewById(R.id.store_top_bar);
        // The layout's own paddings; the insets are added on top of them.
        final int topBar0 = topBar.getPaddingTop();
        final int list0 = list.getPaddingBottom();
        final int state0 = state.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, 0, bars.right, 0);
            topBar.setPadding(topBar.getPaddingLeft(), topBar0 + bars.top,
                    topBar.getPaddingRight(), topBar.getPaddingBottom());
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(),
                    list.getPaddingRight(), list0 + bars.bottom);
            state.setPadding(state.getPaddingLeft(), state.getPaddingTop(),
                    state.getPaddingRight(), state0 + bars.bottom);
            // Consuming the insets here stops the child views from applying them a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    // MARK: - Fetch + combine

    /** Checks store availability; {@code userInitiated} forces the manifest to be fetched. */
    private void checkNow(boolean userInitiated) {
        lastCheckSentAt = SystemClock.elapsedRealtime();
        StoreAvailability.check(this, userInitiated, result -> {
            // The callback can land after the Activity finished.
            if (isFinishing() || isDestroyed()) return;
            onResult(result);
        });
    }

    private void onResult(StoreAvailability.Result result) {
        // KEEP leaves both the screen and `screenConfirmedAt` untouched. Only RENDER refreshes the
        // confirmation time.
        switch (StoreGate.screenAction(result.decision, shown != null,
                screenConfirmedAt, StoreAvailability.now())) {
            case RENDER:
                screenConfirmedAt = result.confirmedAtMs;
                render(result.manifest, true);
                break;
            case CLOSE:
                showState(R.string.store_closed_title, R.string.store_closed_body, false);
                break;
            case KEEP:
                // Keep what is already on screen.
                break;
            default:
                showState(R.string.store_error_title, R.string.store_error_body, true);
                break;
        }
    }

    private void render(StoreManifest manifest, boolean confirmedByLiveCheck) {
        StoreCatalog catalog = StoreCatalog.forUser(manifest,
                StoreAvailability.pro(), System.currentTimeMillis());
        // A missing manifest or a catalog left empty for this user shows the closed state instead
        // of an empty grid.
        if (manifest == null || catalog.isEmpty()) {
            showState(R.string.store_closed_title, R.string.store_closed_body, false);
            return;
        }

        // Rebuild only when the catalog signature changed, so an unchanged re-check keeps
        // the scroll position.
        String signature = catalog.signature(manifest.version);
        // The first render always counts as changed, because `shown` is still null.
        boolean changed = shown == null || !signature.equals(shownSignature);
        shown = manifest;
        shownSignature = signature;

        if (changed) {
            // The key map is rebuilt only together with the adapter, so keys always match the rows
            // on screen.
            itemsByKey.clear();
            for (StoreManifest.PartnerItem item : catalog.partner) {
                itemsByKey.put(StoreEvents.key("affiliate", item.id), item);
            }
            for (StoreManifest.HouseItem item : catalog.house) {
                itemsByKey.put(StoreEvents.key("house", item.id), item);
            }
            adapter.setCatalog(catalog);
        }

        stopLoadingPulse();
        loading.setVisibility(View.GONE);
        state.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);

        // A version confirmed by a live check configures analytics once; the open is recorded
        // once per screen instance.
        if (confirmedByLiveCheck && !manifest.version.equals(confirmedVersion)) {
            confirmedVersion = manifest.version;
            StoreAnalytics.configure(this, manifest.analytics);
            analyticsActive = StoreAnalytics.active(this);
            // `openRecorded` survives recreation through the saved state. A second confirmed
            // version, or a re-confirmation after showState, configures analytics again but does
            // not record a second open.
            if (!openRecorded) {
                openRecorded = true;
                StoreAnalytics.record(this,
                        StoreEvents.open(manifest.version));
            }
            startViewability();
        }
    }

    /** Shows the loading view with a repeating alpha pulse. */
    private void showLoading() {
        list.setVisibility(View.GONE);
        state.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        if (loadingPulse == null) {
            loadingPulse = ObjectAnimator.ofFloat(loading, View.ALPHA, 1f, 0.45f);
            loadingPulse.setDuration(700);
            loadingPulse.setRepeatMode(ValueAnimator.REVERSE);
            loadingPulse.setRepeatCount(ValueAnimator.INFINITE);
        }
        // A pulse that is already running or paused is not restarted from the beginning.
        if (!loadingPulse.isStarted()) loadingPulse.start();
    }

    /** Cancels the loading pulse and restores the loading view's alpha. */
    private void stopLoadingPulse() {
        if (loadingPulse != null) {
            loadingPulse.cancel();
            loadingPulse = null;
        }
        // `loading` is null when onCreate returned early. Restoring the alpha keeps a cancelled
        // pulse from leaving the view half transparent.
        if (loading != null) {
            loading.setAlpha(1f);
        }
    }

    private void showState(int title, int body, boolean retriable) {
        // Drop the shown catalog and its confirmation so its links and views are no longer
        // served or counted.
        shown = null;
        shownSignature = null;
        // A zero confirmation time makes the next RENDER start from a fully unconfirmed screen.
        screenConfirmedAt = 0;
        // A later confirmation of the same version configures analytics again.
        confirmedVersion = null;
        analyticsActive = false;
        itemsByKey.clear();
        handler.removeCallbacks(viewabilityPoller);
        stopLoadingPulse();
        loading.setVisibility(View.GONE);
        list.setVisibility(View.GONE);
        // The adapter is emptied as well, so stale rows cannot produce viewability keys or clicks.
        adapter.setCatalog(StoreCatalog.empty());
        stateTitle.setText(title);
        stateBody.setText(body);
        retry.setVisibility(retriable ? View.VISIBLE : View.GONE);
        state.setVisibility(View.VISIBLE);
    }

    // MARK: - Viewability
    // Visible items are collected from the attached rows and, for the featured row, from its
    // inner carousel, and polled while the screen is resumed with active analytics.

    private final Runnable statusPoller = new Runnable() {
        @Override
        public void run() {
            if (!resumed) return;
            checkNow(false);
            // Every later check follows at a fixed 24 seconds. The chain ends once `resumed` is
            // false, and onPause also removes it.
            handler.postDelayed(this, 24_000L);
        }
    };

    private final Runnable viewabilityPoller = new Runnable() {
        @Override
        public void run() {
            // The poller stops itself once any condition fails. startViewability restarts it when
            // they hold again.
            if (!resumed || shown == null || !analyticsActive) return;
            pollViewability();
            handler.postDelayed(this, VIEWABILITY_POLL_MS);
        }
    };

    private void startViewability() {
        // Removing before posting keeps a single viewability chain even when this is called
        // repeatedly.
        handler.removeCallbacks(viewabilityPoller);
        if (resumed && shown != null && analyticsActive) {
            handler.post(viewabilityPoller);
        }
    }

    private void pollViewability() {
        List<String> visible = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            int position = list.getChildAdapterPosition(row);
            // A row with no adapter position, such as one being removed, is skipped.
            if (position == RecyclerView.NO_POSITION) continue;

            // View type 1 is the featured carousel row.
            if (adapter.getItemViewType(position) == 1) {
                RecyclerView pager = row.findViewById(R.id.store_featured_list);
                if (pager == null) continue;
                for (int j = 0; j < pager.getChildCount(); j++) {
                    View card = pager.getChildAt(j);
                    int cardPosition = pager.getChildAdapterPosition(card);
                    String key = cardPosition == RecyclerView.NO_POSITION
                            ? null : adapter.featured().keyAt(cardPosition);
                    if (key != null && viewable(card)) visible.add(key);
                }
            } else {
                String key = adapter.keyAt(position);
                if (key != null && viewable(row)) visible.add(key);
            }
        }

        // Views are attributed to the manifest shown at this poll.
        StoreManifest countedFor = shown;
        // `poll` returns only the keys that became countable at this time. Keys already counted,
        // including those restored in onCreate, are not returned again, so each item is recorded
        // at most once per screen.
        for (String key : viewability.poll(visible, System.currentTimeMillis())) {
            // A key missing from `itemsByKey`, for example one from a catalog that was just
            // replaced, matches neither branch and records nothing.
            Object item = itemsByKey.get(key);
            if (item instanceof StoreManifest.PartnerItem) {
                StoreAnalytics.record(this,
                        StoreEvents.view(countedFor.version, (StoreManifest.PartnerItem) item));
            } else if (item instanceof StoreManifest.HouseItem) {
                StoreAnalytics.record(this, StoreEvents.view(countedFor.version, (StoreManifest.HouseItem) item));
            }
        }
    }

    private boolean viewable(View view) {
        // `rect` is reused to avoid allocating on every 250 ms poll. It is filled by
        // getGlobalVisibleRect before being read.
        return view.isShown()
                && view.getGlobalVisibleRect(rect)
                && AdAnalyticsQueue.viewableEnough(view.getWidth(), view.getHeight(),
                rect.width(), rect.height());
    }

    // MARK: - Clicks

    @Override
    public void onPartner(StoreManifest.PartnerItem item) {
        // The click is attributed to the manifest that was on screen when it was tapped, read once
        // before the link is opened.
        StoreManifest counting = shown;
        // Count only a link that was opened, and only for the confirmed version.
        if (counting != null && openLink(item.clickUrl) && countable(counting)) {
            StoreAnalytics.record(this, StoreEvents.click(counting.version, item));
        }
    }

    private boolean countable(StoreManifest manifest) {
        return manifest != null && manifest.version.equals(confirmedVersion);
    }

    @Override
    public void onHouse(StoreManifest.HouseItem item) {
        if (shown == null) return;
        // This path records no click. The caller gets the campaign id, and the revision when the
        // version is confirmed, and handles the Pro screen itself.
        if (HouseCreativeLink.opensProScreen("house", item.clickUrl)) {
            // Hand the Pro screen request back to the caller.
            Intent result = new Intent()
                    .putExtra(EXTRA_OPEN_PRO, true)
                    .putExtra(EXTRA_OPEN_LIFETIME,
                            HouseCreativeLink.opensLifetimeScreen("house", item.clickUrl))
                    .putExtra(EXTRA_CAMPAIGN_ID, item.id);
            // The revision is passed only for the confirmed version.
            if (countable(shown)) {
                result.putExtra(EXTRA_REVISION, shown.version);
            }
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        if (openLink(item.clickUrl) && countable(shown)) {
            StoreAnalytics.record(this, StoreEvents.click(shown.version, item));
        }
    }

    @Override
    public void onCategory(String category) {
        adapter.setCategory(category);
        // Viewability is restarted so the rows of the new tab are polled at once.
        startViewability();   // a tab switch brings new rows in
    }

    /** Opens the link through the shared store opener; returns whether it was opened. */
    private boolean openLink(String url) {
        return StoreLinkOpener.open(this, url);
    }

}
