/*
 * Connects the Main activity to the Checkout billing library. The constructor starts Checkout and
 * one purchase flow, then loadInventory asks for all purchases and product details;
 * InventoryCallback turns the answer into subscription offers, in-app product details, the static
 * plan snapshot and the ad settlement, then grants entitlement and repaints. The price, trial and
 * plan getters read the last loaded offers through BillingOfferLogic and LifetimeOffer. Purchases
 * go through whenReady, and PurchaseListener handles their results, counting each once through a
 * gate that outlives the helper; the activity has to forward onActivityResult and call onDestroy.
 */
package managers.other;

import android.content.Intent;
import android.util.Log;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import managers.UI.AlertHelper;
import managers.ads.AdApp;
import managers.background.AnalyticsHelper;
import managers.pulse.MobilePlanSync;
import managers.pulse.PulseIdentity;

import objects.AbandonPromptGate;
import objects.AdEntitlementSettlement;
import objects.Constants;
import objects.LifetimeOffer;
import objects.MobilePlanSnapshot;
import objects.PurchaseFlowResultGate;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

/**
 * Google Play billing for Main: the subscription plans and the lifetime product with their
 * prices and trials, purchase requests, and the entitlement and plan snapshot read back from
 * Play. Built on the Checkout library, as BillingManager was.
 *
 * The app is entitled only by what Play reports as purchased (and Checkout has verified); where
 * Play cannot be reached nothing is entitled, the plan stays unsettled and no offer is shown.
 */
public class BillingHelper {

    public static String TAG = BillingHelper.class.getName();

    /** Subscription products of the player (monthly, and the older combined ones). */
    public static final List<String> PLAYER_SUB_IDS =
            Collections.unmodifiableList(Arrays.asList("monthly_sub", "sub432432432", "sub528528"));
    /** Subscription products of the radio app. */
    public static final List<String> RADIO_SUB_IDS =
            Collections.unmodifiableList(Arrays.asList("radio_monthly_sub", "radio_sub432432432"));

    /** What Play last reported; empty until both queries answered. */
    private static volatile MobilePlanSnapshot planSnapshot = MobilePlanSnapshot.empty();
    /**
     * Gets one record per channel per load: the first argument is true for subscriptions and false
     * for in-app, the second says whether Play answered; entitlementReadyForAds reads it.
     */
    private static final AdEntitlementSettlement adSettlement = new AdEntitlementSettlement();
    /** Survives helper rebuilds, so a replayed flow result is not counted twice. */
    private static final PurchaseFlowResultGate flowResults = new PurchaseFlowResultGate();
    /**
     * Static, so the abandon prompt stays limited to once per session across helper rebuilds.
     */
    private static boolean abandonShownThisSession = false;

    /**
     * Held weakly so the helper does not keep the activity alive; callbacks fetch the activity
     * each time and skip UI work once it is gone.
     */
    private final WeakReference<Main> weakReference;
    private Billing billing;
    /**
     * Null when billing could not start; the methods that talk to Play return early on null.
     */
    private ActivityCheckout checkout;

    /**
     * Replaced whole on each inventory answer and never edited in place, so a reader on another
     * thread sees either the old list or the new one.
     */
    private volatile List<BillingOfferLogic.SubOffer> subOffers = new ArrayList<>();
    /** In-app product details by product id. */
    private volatile Map<String, Sku> inAppSkus = new HashMap<>();
    /** Product of the purchase flow running now, for its analytics. */
    private String flowSku;

    /**
     * Connects to Play and loads the purchases and the product details at once. The answers
     * arrive on the main thread.
     */
    public BillingHelper(final WeakReference<Main> weakReference) {
        this.weakReference = weakReference;

        // If the activity is already gone, its first use below throws inside the try and billing
        // counts as unavailable.
        final Main main = weakReference.get();
        try {
            billing = new Billing(main.getApplicationContext(), new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    // Purchases are verified against the app's Play licence key from its resources.
                    return main.getApplicationContext().getString(R.string.pure_public);
                }
            });

            checkout = Checkout.forActivity(main, billing);
            checkout.start();
            // The single purchase flow, reporting to PurchaseListener, is created here and reused
            // by every purchase through getPurchaseFlow.
            checkout.createPurchaseFlow(new PurchaseListener());
        } catch (Exception e) {
            // Without a licence key (or a billing service) nothing can be bought or verified: both
            // queries count as failed, so the plan stays unsettled and nothing is entitled.
            Log.d(TAG, "billing unavailable: " + e.getMessage());
            checkout = null;
            planSnapshot = planSnapshot.withInAppUnknown().withSubsUnknown();
            adSettlement.record(false, false);
            adSettlement.record(true, false);
            return;
        }

        // Reached only when billing started; the failure path returned above.
        loadInventory();
    }

    /** The latest plan facts from Play; never null. */
    public static MobilePlanSnapshot currentPlanSnapshot() {
        return planSnapshot;
    }

    /** True once both purchase queries answered and at least one of them succeeded. */
    public static boolean entitlementReadyForAds() {
        return adSettlement.readyForAds();
    }

    public void loadInventory() {
        if (checkout == null) return;
        try {
            // One request covers all purchases plus the in-app and subscription details; the
            // answer comes to InventoryCallback.
            Inventory inventory = checkout.makeInventory();
            inventory.load(Inventory.Request.create()
                    .loadAllPurchases()
                    .loadSkus(ProductTypes.IN_APP, LifetimeOffer.lifetimeProductIds())
                    .loadSkus(ProductTypes.SUBSCRIPTION, subscriptionIds()), new InventoryCallback());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MARK: - Offers

    /** The lifetime product this app offers, or null when it offers none. */
    private static String lifetimeProductId() {
        // This build carries ads and is neither the car nor the TV app.
        return LifetimeOffer.productIdFor(AdApp.isRadio(), false, true, false, false);
    }

    private static List<String> subscriptionIds() {
        // The id list is picked by app, so the player build never loads or sells radio plans.
        return AdApp.isRadio() ? RADIO_SUB_IDS : PLAYER_SUB_IDS;
    }

    public boolean mayOfferLifetime() {
        return LifetimeOffer.mayOffer(lifetimeProductId(), Constants.isProEntitled(), planSnapshot);
    }

    /** Price of the lifetime product as Play lists it, or null while it is unknown. */
    public LifetimeOffer.Pricing lifetimePricing() {
        try {
            String productId = lifetimeProductId();
            // inAppSkus is set only by a successful in-app answer, so this stays null until the
            // first one arrives.
            Sku sku = productId == null ? null : inAppSkus.get(productId);
            if (sku == null) return null;
            List<LifetimeOffer.OneTimeOffer> offers = new ArrayList<>();
            // The product is bought by its id, so the id is the offer's token.
            offers.add(new LifetimeOffer.OneTimeOffer(null, sku.id.code, null, null, sku.price,
                    sku.detailedPrice.amount, null, null, null, sku.detailedPrice.currency, false));
            // The pricing is worked out against the current time.
            return LifetimeOffer.pricing(offers, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean hasMonthlyPlan() {
        return BillingOfferLogic.hasPlan(subOffers, BillingOfferLogic.PlanType.MONTHLY);
    }

    public boolean hasYearlyPlan() {
        return BillingOfferLogic.hasPlan(subOffers, BillingOfferLogic.PlanType.YEARLY);
    }

    public BillingOfferLogic.PlanType defaultPlan() {
        return BillingOfferLogic.defaultPlan(subOffers);
    }

    /** Recurring price of a plan in micros, 0 when the plan is unknown. */
    public long displayPriceMicros(BillingOfferLogic.PlanType plan) {
        BillingOfferLogic.SubOffer offer = BillingOfferLogic.displayOffer(subOffers, plan);
        // Returns 0 when displayOffer finds no offer, for example before the first subscription
        // answer.
        return offer != null ? offer.recurringPriceMicros : 0L;
    }

    /** Formatted recurring price of a plan, or null when the plan is unknown. */
    public String getPlanPrice(BillingOfferLogic.PlanType plan) {
        BillingOfferLogic.SubOffer offer = BillingOfferLogic.displayOffer(subOffers, plan);
        return offer != null ? offer.recurringFormattedPrice : null;
    }

    public String getMonthlyPrice() {
        return getPlanPrice(BillingOfferLogic.PlanType.MONTHLY);
    }

    public String getYearlyPerMonthPrice() {
        return BillingOfferLogic.yearlyPerMonthDisplay(
                BillingOfferLogic.displayOffer(subOffers, BillingOfferLogic.PlanType.YEARLY));
    }

    public boolean trialExistsFor(BillingOfferLogic.PlanType plan) {
        return BillingOfferLogic.trialExistsFor(subOffers, plan);
    }

    /** Whole trial days of a plan, -1 when unknown (no trial, or a trial counted in months). */
    public int trialDaysFor(BillingOfferLogic.PlanType plan) {
        return BillingOfferLogic.trialDays(BillingOfferLogic.trialPeriodFor(subOffers, plan));
    }

    // MARK: - Purchases

    /** Buys the app's one-time Pro product. */
    public void requestPayment() {
        String productId = lifetimeProductId();
        // Falls back to the player's product id when this app has no lifetime product.
        purchase(ProductTypes.IN_APP, productId != null ? productId : LifetimeOffer.PLAYER_PRODUCT_ID);
    }

    /** Starts the lifetime purchase; false when no lifetime price is known to buy at. */
    public boolean requestLifetimePayment() {
        LifetimeOffer.Pricing pricing = lifetimePricing();
        // Before the first in-app answer, or when billing failed, nothing is started and the
        // caller gets false.
        if (pricing == null || checkout == null) {
            Log.d(TAG, "requestLifetimePayment - no lifetime offer");
            return false;
        }
        // The offer token is the product id, as set in lifetimePricing.
        purchase(ProductTypes.IN_APP, pricing.buyOfferToken);
        return true;
    }

    /** Starts the subscription of a plan, with its trial when the plan has one. */
    public void requestSubPaymentForPlan(BillingOfferLogic.PlanType plan) {
        BillingOfferLogic.SubOffer offer = BillingOfferLogic.selectOffer(subOffers, plan);
        // There is no offer before the subscription answer, or when the answer lacks this plan
        // type.
        if (offer == null) {
            Log.d(TAG, "requestSubPaymentForPlan - no offer for " + plan);
            return;
        }
        purchase(ProductTypes.SUBSCRIPTION, offer.offerToken);
    }

    private void purchase(final String productType, final String sku) {
        Log.d(TAG, "purchase " + productType + " " + sku);
        if (checkout == null) {
            Log.d(TAG, "purchase - billing unavailable");
            return;
        }
        try {
            // Kept so that onError can name the product in analytics; the next purchase overwrites
            // it.
            flowSku = sku;
            Main main = weakReference.get();
            if (main != null) {
                AnalyticsHelper.logSubscriptionFlowStarted(main, sku, AlertHelper.lastPaywallTrigger);
            }
            // whenReady defers the request until the billing service has answered, so calling
            // this early is allowed.
            checkout.whenReady(new Checkout.EmptyListener() {
                @Override
                public void onReady(BillingRequests requests) {
                    // The result arrives at the PurchaseListener registered with this flow.
                    requests.purchase(productType, sku, null, checkout.getPurchaseFlow());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Hands an activity result to the purchase flow; true when it was the flow's result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (checkout == null) return false;
        try {
            // The activity has to pass its results here, or purchase results never reach
            // PurchaseListener.
            return checkout.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void onDestroy() {
        if (checkout == null) return;
        try {
            checkout.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MARK: - Entitlement

    private static boolean isSubscription(String sku) {
        // The ids of both apps count, whatever app this build is.
        return PLAYER_SUB_IDS.contains(sku) || RADIO_SUB_IDS.contains(sku);
    }

    private static MobilePlanSnapshot.Entry entryOf(Purchase purchase, boolean subscription) {
        return new MobilePlanSnapshot.Entry(purchase.sku, subscription, purchase.autoRenewing,
                purchase.time, purchase.orderId, purchase.token);
    }

    /** Entitles when any purchased product is one of this app's Pro products. */
    private boolean entitleIfOwned(List<String> purchasedSkus) {
        // Only this app's subscription ids and the lifetime ids count. Entitlement is only ever
        // granted here, never withdrawn.
        if (!BillingOfferLogic.ownsProProduct(purchasedSkus, subscriptionIds(), LifetimeOffer.lifetimeProductIds())) {
            return false;
        }
        // Read before the flags are set, so the result is true only on the first entitlement;
        // later loads return false and the unlock step is skipped.
        boolean wasEntitled = Constants.isProEntitled();
        Constants.proActivated = true;
        Constants.subscriptionActivated = true;
        try {
            // Persisted under pro_activated; a failure here leaves the in-memory flags set.
            MusicService.localDataBase.putBoolean("pro_activated", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !wasEntitled;
    }

    /** Repaints what shows the plan; a new entitlement also unlocks the Pro sections and radio. */
    private void refreshUi(final boolean newlyEntitled) {
        final Main main = weakReference.get();
        if (main == null) return;
        // Views are touched only on the UI thread.
        main.runOnUiThread(() -> {
            try {
                if (main.menuView != null) {
                    // userDonated runs only for a new entitlement, configPro on every refresh.
                    if (newlyEntitled) main.menuView.userDonated();
                    main.menuView.configPro();
                }
                if (newlyEntitled && main.radioPage != null) main.radioPage.makeSubscribed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private class InventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(Inventory.Products products) {
            // Each channel is handled on its own: a supported one replaces its entries and offers,
            // and an unsupported or missing one marks only itself unknown.
            try {
                Log.d(TAG, "InventoryCallback onLoaded");
                List<String> purchased = new ArrayList<>();
                // Built on a local copy and published in one write, so readers never see one
                // channel updated without the other.
                MobilePlanSnapshot snapshot = planSnapshot;

                Inventory.Product inApp = products.get(ProductTypes.IN_APP);
                if (inApp != null && inApp.supported) {
                    List<MobilePlanSnapshot.Entry> entries = new ArrayList<>();
                    for (Purchase purchase : inApp.getPurchases()) {
                        // Pending and other states neither enter the snapshot nor entitle.
                        if (purchase.state != Purchase.State.PURCHASED) continue;
                        entries.add(entryOf(purchase, false));
                        purchased.add(purchase.sku);
                    }
                    Map<String, Sku> skus = new HashMap<>();
                    // Keyed by product id, the key that lifetimePricing looks up.
                    for (Sku sku : inApp.getSkus()) skus.put(sku.id.code, sku);
                    inAppSkus = skus;
                    snapshot = snapshot.withInApp(entries);
                    adSettlement.record(false, true);
                } else {
                    // Play did not answer: the channel's purchases are unknown, never "none".
                    snapshot = snapshot.withInAppUnknown();
                    adSettlement.record(false, false);
                }

                Inventory.Product subs = products.get(ProductTypes.SUBSCRIPTION);
                if (subs != null && subs.supported) {
                    List<MobilePlanSnapshot.Entry> entries = new ArrayList<>();
                    for (Purchase purchase : subs.getPurchases()) {
                        if (purchase.state != Purchase.State.PURCHASED) continue;
                        entries.add(entryOf(purchase, true));
                        purchased.add(purchase.sku);
                    }
                    List<BillingOfferLogic.SubOffer> offers = new ArrayList<>();
                    for (Sku sku : subs.getSkus()) {
                        // A null or empty trial period means no trial; the period text is kept
                        // only when there is a trial.
                        boolean trial = sku.freeTrialPeriod != null && sku.freeTrialPeriod.length() > 0;
                        offers.add(new BillingOfferLogic.SubOffer(sku.id.code, sku.id.code,
                                BillingOfferLogic.planTypeForPeriod(sku.subscriptionPeriod),
                                sku.subscriptionPeriod, sku.detailedPrice.amount, sku.price,
                                sku.detailedPrice.currency, trial, trial ? sku.freeTrialPeriod : null));
                    }
                    subOffers = offers;
                    snapshot = snapshot.withSubs(entries);
                    adSettlement.record(true, true);
                } else {
                    snapshot = snapshot.withSubsUnknown();
                    adSettlement.record(true, false);
                }

                planSnapshot = snapshot;
                Log.d(TAG, "plan settled: " + snapshot.isSettled() + ", purchases: " + purchased);
                // Entitlement is checked after publishing, using the purchases from both channels
                // together.
                boolean newlyEntitled = entitleIfOwned(purchased);
                refreshUi(newlyEntitled);
                // A sync is asked for only when the snapshot reports itself complete; syncIfDue
                // decides whether one is due.
                if (snapshot.isComplete()) MobilePlanSync.syncIfDue("billing");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class PurchaseListener extends EmptyRequestListener<Purchase> {

        @Override
        public void onSuccess(Purchase purchase) {
            try {
                Log.d(TAG, "Purchase - " + purchase.sku + " " + purchase.state);
                // Only finished purchases count; a pending one is logged and ignored.
                if (purchase.state != Purchase.State.PURCHASED) return;
                Main main = weakReference.get();
                // The gate governs only the logging: a replayed result is not logged again, but
                // the purchase is still applied below.
                if (flowResults.accept(PurchaseFlowResultGate.PURCHASED, System.currentTimeMillis()) && main != null) {
                    AnalyticsHelper.logSubscriptionFlowResult(main, PurchaseFlowResultGate.PURCHASED, purchase.sku);
                }
                boolean subscription = isSubscription(purchase.sku);
                // Merged into the snapshot at once, without waiting for another inventory load.
                planSnapshot = planSnapshot.withLivePurchase(entryOf(purchase, subscription));
                boolean newlyEntitled = entitleIfOwned(Collections.singletonList(purchase.sku));
                refreshUi(newlyEntitled);
                // Asked for on every purchase, without the completeness check that the inventory
                // path makes.
                MobilePlanSync.syncNow("purchase");
                if (main != null) {
                    // The thank-you view tells a lifetime purchase from a subscription by the
                    // lifetime id list.
                    final boolean lifetime = LifetimeOffer.lifetimeProductIds().contains(purchase.sku);
                    final String token = purchase.token;
                    main.runOnUiThread(() -> AlertHelper.showSubscriptionThankYouView(main, token, lifetime));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int response, Exception e) {
            try {
                Log.d(TAG, "Purchase error - " + ResponseCodes.toString(response));
                if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                    // Play says it is bought already: read the purchases again instead.
                    loadInventory();
                    return;
                }
                // Every error other than a user cancel counts as a failure.
                String result = response == ResponseCodes.USER_CANCELED
                        ? PurchaseFlowResultGate.CANCELED : PurchaseFlowResultGate.FAILED;
                long now = System.currentTimeMillis();
                Main main = weakReference.get();
                // Stops when the activity is gone or the gate has already counted this result, so
                // one result can bring at most one prompt.
                if (main == null || !flowResults.accept(result, now)) return;
                AnalyticsHelper.logSubscriptionFlowResult(main, result, flowSku);

                // A cancel, or a failure of the kinds that look like giving up, may bring the
                // e-mail prompt, at most once a session and once a week.
                boolean abandonLike = response == ResponseCodes.USER_CANCELED
                        || AbandonPromptGate.isAbandonLikeFailure(response);
                String email = PulseIdentity.knownEmail();
                // 0 when the local store is missing.
                long lastShown = MusicService.localDataBase != null
                        ? MusicService.localDataBase.getLong(AbandonPromptGate.PREF_LAST_SHOWN) : 0L;
                if (abandonLike && AbandonPromptGate.shouldShow(result, email != null && !email.isEmpty(),
                        abandonShownThisSession, lastShown, now)) {
                    // Recorded before the popup is posted; shouldShow gets this flag and the
                    // stored time on the next error.
                    abandonShownThisSession = true;
                    if (MusicService.localDataBase != null) {
                        MusicService.localDataBase.putLong(AbandonPromptGate.PREF_LAST_SHOWN, now);
                    }
                    main.runOnUiThread(() -> AlertHelper.showNewsletterPopup(main,
                            AlertHelper.EmailCaptureMode.PURCHASE_ABANDONED));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
