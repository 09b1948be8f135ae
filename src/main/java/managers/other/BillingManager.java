/*
 * Connects the Main activity to the Checkout billing library. The constructor builds a Billing
 * object, starts an ActivityCheckout with one shared purchase flow, and loads three product
 * inventories whose results later feed the SKU getters. Purchase status is checked as a chain:
 * checkPurchases, then checkSubPurchases, then checkSubAndInAppPurchases, with each step moving on
 * when it finds no match or fails, and the last step ending in makeFree. A match, or a finished
 * purchase reported to PurchaseListener, sets static Constants flags, stores "pro_activated" in
 * MusicService.localDataBase and calls makeSubscribed, which updates Main's views on the UI
 * thread. The hosting activity forwards activity results through onActivityResult and calls
 * onDestroy to stop checkout.
 */
package managers.other;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import objects.Constants;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Purchases;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class BillingManager {

    public static String TAG = BillingManager.class.getName();

    /**
     * Product ids. The check chain and request methods use only the pure* ids; PurchaseListener
     * also compares against the love* ids. loveSubId and pureSubId hold the same string, so a
     * "monthly_sub" purchase always matches the loveSubId branch first.
     */
    public static String loveInAppId = "528528528";
    public static String loveSubId = "monthly_sub";
    public static String loveSubAndInAppId = "sub528528";
    public static String pureInAppId = "432432432";
    public static String pureSubId = "monthly_sub";
    public static String pureSubAndInAppId = "sub432432432";
    public static String radioSubId = "radio_monthly_sub";
    public static String radioSubAndInAppId = "radio_sub432432432";

    /**
     * Created once in the constructor; the request methods and activity-result forwarding all go
     * through this instance and its single purchase flow.
     */
    public ActivityCheckout checkout;
    /**
     * All context and view access goes through get(), which returns null once Main is collected;
     * most callers sit inside try blocks that catch the resulting exception.
     */
    private WeakReference<Main> weakReference;

    private Billing billing;
    /**
     * The three product fields stay null until their inventory callback runs; the SKU getters
     * return an empty list meanwhile.
     */
    private Inventory.Product subs;
    private Inventory.Product inApps;
    private Inventory.Product subsAndInApps;

    /**
     * Order matters: billing must exist before Checkout.forActivity, and checkout must be started
     * before the purchase flow and inventory are created from it.
     */
    public BillingManager(final WeakReference<Main> weakReference){
        super();

        this.weakReference = weakReference;

        createBillingService();

        // Main may be wrapped in ContextWrapper layers, so scanForActivity unwraps it to the
        // Activity Checkout needs.
        checkout = Checkout.forActivity(scanForActivity(weakReference.get()), billing);
        checkout.start();
        // The flow registered here is the one getPurchaseFlow returns to the request methods and
        // to handleActivityResult.
        checkout.createPurchaseFlow(new PurchaseListener());

        Inventory inventory = checkout.makeInventory();

        // Each load asks for one product type and one id, and its own callback stores the result
        // in a separate field, so the three loads may finish in any order.
        inventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.IN_APP, pureInAppId), new InAppInventoryCallback());
        inventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.SUBSCRIPTION, pureSubId), new SubInventoryCallback());
        inventory.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.SUBSCRIPTION, pureSubAndInAppId), new SubAndInAppInventoryCallback());

    }

    /**
     * The public key is read from a string resource through the activity only when the library
     * asks for it. The check methods call this again when billing is null.
     */
    private void createBillingService(){
        billing = new Billing(weakReference.get(), new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return weakReference.get().getString(R.string.pure_public);
            }
        });
    }

    /**
     * First step of the check chain, querying in-app purchases only.
     */
    public void checkPurchases() {
        Log.d(TAG, "checkPurchases");
        if(billing == null){
            createBillingService();
        }
        try{
            billing.getRequests().getAllPurchases(ProductTypes.IN_APP, new RequestListener<Purchases>() {
                @Override
                public void onSuccess(@Nonnull Purchases result) {
                    try{
                        Log.d(TAG, "checkPurchases onSuccess");
                        // The loop stops at the first entry that is PURCHASED and has pureInAppId.
                        // For example, a list with a cancelled entry followed by a purchased
                        // pureInAppId entry activates on the second entry, and the return skips
                        // the rest of the chain.
                        for(Purchase purchase : result.list){
                            Log.d(TAG, "Checking Purchases sku - " + purchase.sku);
                            Log.d(TAG, "Checking Purchases state - " + purchase.state);
                            if(purchase.state == Purchase.State.PURCHASED &&
                                    (purchase.sku.equals(pureInAppId))){
                                Log.d(TAG, "We have Purchase");
                                Constants.proActivated = true;
                                Constants.subscriptionActivated = true;
                                MusicService.localDataBase.putBoolean("pro_activated", true);
                                makeSubscribed();
                                return;
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    // Reached when no entry matched or the loop threw, so the next step of the
                    // chain runs.
                    checkSubPurchases();
                }

                @Override
                public void onError(int response, @Nonnull Exception e) {
                    checkSubPurchases();
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            checkSubPurchases();
        }
    }

    /**
     * Second step of the chain: any PURCHASED subscription whose sku equals pureSubId activates
     * pro.
     */
    public void checkSubPurchases() {
        try {
            Log.d(TAG, "checkSubPurchases");
            if (billing == null) {
                createBillingService();
            }
            billing.getRequests().getAllPurchases(ProductTypes.SUBSCRIPTION, new RequestListener<Purchases>() {
                @Override
                public void onSuccess(@Nonnull Purchases result) {
                    try {
                        Log.d(TAG, "checkSubPurchases onSuccess");
                        for (Purchase purchase : result.list) {
                            Log.d(TAG, "Checking Purchases sku - " + purchase.sku);
                            Log.d(TAG, "Checking Purchases state - " + purchase.state);
                            if (purchase.state == Purchase.State.PURCHASED) {
                                Log.d(TAG, "Checking Subscription");
                                if(purchase.sku.equals(pureSubId)){
                                    Log.d(TAG, "We have Subscription");
                                    Constants.proActivated = true;
                                    Constants.subscriptionActivated = true;
                                    MusicService.localDataBase.putBoolean("pro_activated", true);
                                    makeSubscribed();
                                    return;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // No matching subscription, or an exception in the loop, hands over to the
                    // final step.
                    checkSubAndInAppPurchases();
                }

                @Override
                public void onError(int response, @Nonnull Exception e) {
                    checkSubAndInAppPurchases();
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            checkSubAndInAppPurchases();
        }
    }

    /**
     * Final step: queries subscriptions again, this time for pureSubAndInAppId, and it is the only
     * step that can end in makeFree.
     */
    public void checkSubAndInAppPurchases() {
        try {
            Log.d(TAG, "checkSubAndInAppPurchases");
            if (billing == null) {
                createBillingService();
            }
            billing.getRequests().getAllPurchases(ProductTypes.SUBSCRIPTION, new RequestListener<Purchases>() {
                @Override
                public void onSuccess(@Nonnull Purchases result) {
                    try {
                        Log.d(TAG, "checkSubAndInAppPurchases onSuccess");
                        for (Purchase purchase : result.list) {
                            Log.d(TAG, "Checking Purchases sku - " + purchase.sku);
                            Log.d(TAG, "Checking Purchases state - " + purchase.state);
                            if (purchase.state == Purchase.State.PURCHASED) {
                                Log.d(TAG, "Checking Subscription and InApp");
                                if (purchase.sku.equals(pureSubAndInAppId)) {
                                    Log.d(TAG, "We have Subscription and InApp");
                                    Constants.proActivated = true;
                                    Constants.subscriptionActivated = true;
                                    MusicService.localDataBase.putBoolean("pro_activated", true);
                                    makeSubscribed();
                                    return;
                                }
                            }
                        }
                        // Reached only after the whole list was scanned with no match; an
                        // exception inside the loop skips makeFree on this path.
                        Log.d(TAG, "makeFree - getAllPurchases none");
                        makeFree();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(int response, @Nonnull Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "makeFree - getAllPurchases error");
                    makeFree();
                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            Log.d(TAG, "makeFree - error");
            makeFree();
        }
    }

    /**
     * Flags are cleared only when neither the in-memory flag nor the stored "pro_activated" value
     * is set. For example, with the stored value true and Constants.proActivated false, the flags
     * stay as they are. Either way initAdIfNeeded is scheduled on the UI thread.
     */
    public void makeFree(){
        try {
            if(!Constants.proActivated && !MusicService.localDataBase.getBoolean("pro_activated")) {
                Log.d(TAG, "We have no Subscription and no InApp");
                Constants.proActivated = false;
                Constants.subscriptionActivated = false;
            }
            weakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "makeFree");
                        weakReference.get().initAdIfNeeded();
                    }catch (Exception ex){ex.printStackTrace();}
                }
            });
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * The flags are checked when the Runnable runs on the UI thread, not when makePro is called,
     * so a flag changed in between decides the outcome.
     */
    public void makePro(){
        Log.d(TAG, "makePro");
        try {
            weakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(Constants.proActivated || Constants.subscriptionActivated) {
                        weakReference.get().hideAdIfNeeded();
                        // Orientation is unlocked to the user's choice unless "landscape_off" is
                        // stored.
                        if (!MusicService.localDataBase.getBoolean("landscape_off")) {
                            weakReference.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        }
                        // Each view is null-checked because it may not be built yet when this
                        // runs.
                        if (weakReference.get().menuView != null) {
                            weakReference.get().menuView.userDonated();
                            weakReference.get().menuView.configPro();
                        }
                        if (weakReference.get().toolbarHeaderView.equalizerPro != null) {
                            weakReference.get().toolbarHeaderView.equalizerPro.setVisibility(View.GONE);
                        }
                        if (weakReference.get().innerContainerView.equalizerPro != null) {
                            weakReference.get().innerContainerView.equalizerPro.setVisibility(View.GONE);
                        }
                        if (weakReference.get().toolbarHeaderView.castPro != null) {
                            weakReference.get().toolbarHeaderView.castPro.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }catch (Exception e){}
    }

    /**
     * Does nothing unless subscriptionActivated is set. It calls makePro, then separately posts
     * radioPage.makeSubscribed to the UI thread, so a failure in one does not stop the other.
     */
    public void makeSubscribed(){
        try {
            if(Constants.subscriptionActivated){
                Log.d(TAG, "makeSubscribed");
                makePro();
                weakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            weakReference.get().radioPage.makeSubscribed();
                        }catch (Exception e){e.printStackTrace();}
                    }
                });
            }
        } catch (Exception e) {}
    }

    /**
     * whenReady delays the purchase until billing is connected. The null payload and the shared
     * purchase flow mean the outcome arrives in PurchaseListener.onSuccess.
     */
    public void requestPayment() {
        Log.d(TAG, "requestPayment");
        final String inAppId = pureInAppId;
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.purchase(ProductTypes.IN_APP, inAppId, null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * Same as requestPayment, but buys the pureSubId subscription.
     */
    public void requestSubPayment() {
        Log.d(TAG, "requestSubPayment");
        final String subId = pureSubId;
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.purchase(ProductTypes.SUBSCRIPTION, subId, null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * Buys pureSubAndInAppId as a subscription; its success path in PurchaseListener sets only
     * subscriptionActivated.
     */
    public void requestSubAndInAppPayment() {
        Log.d(TAG, "requestSubAndInAppPayment");
        final String subId = pureSubAndInAppId;
        checkout.whenReady(new Checkout.EmptyListener() {
            @Override
            public void onReady(BillingRequests requests) {
                requests.purchase(ProductTypes.SUBSCRIPTION, subId, null, checkout.getPurchaseFlow());
            }
        });
    }

    /**
     * Returns true only when checkout holds a purchase flow for requestCode. It does not deliver
     * the result; onActivityResult does that.
     */
    public boolean handleActivityResult(int requestCode, int resultCode) {
        try {
            Log.d(TAG, "handleActivityResult");
            if (checkout.getPurchaseFlow(requestCode) != null) {
                Log.d(TAG, "handleActivityResult: " + requestCode);
                return true;
            }
        }catch (Exception e){}
        return false;
    }

    /**
     * Hands the result to checkout, which completes the purchase flow and calls PurchaseListener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Log.d(TAG, "onActivityResult: " + requestCode);
            checkout.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){}
    }

    /**
     * Stops checkout, which releases the billing connection it opened in the constructor.
     */
    public void onDestroy(){
        checkout.stop();
    }

    /**
     * Returns the loaded in-app SKUs, or an empty list while inApps is still null or on any
     * exception.
     */
    public List<Sku> getAllPaymentSkus(){
        try {
            List<Sku> skus = inApps.getSkus();
            Log.d(TAG, "Skus: " + skus.size());
            return skus;
        }catch (Exception e){
            return new ArrayList<Sku>();
        }
    }
    /**
     * Returns the loaded subscription SKUs, or an empty list while subs is still null or on any
     * exception.
     */
    public List<Sku> getAllSubsSkus(){
        try {
            List<Sku> skus = subs.getSkus();
            Log.d(TAG, "Sub Skus: " + skus.size());
            return skus;
        }catch (Exception e){
            return new ArrayList<Sku>();
        }
    }
    /**
     * Returns the SKUs loaded for pureSubAndInAppId, or an empty list while subsAndInApps is still
     * null or on any exception.
     */
    public List<Sku> getAllSubsAndInAppsSkus(){
        try {
            List<Sku> skus = subsAndInApps.getSkus();
            Log.d(TAG, "Sub and InApp Skus: " + skus.size());
            return skus;
        }catch (Exception e){
            return new ArrayList<Sku>();
        }
    }

    /**
     * Walks the getBaseContext chain recursively until it finds an Activity. It returns null for a
     * null context or for a chain that ends in a non-wrapper context.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity)cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    /**
     * The first two branches set only subscriptionActivated and store nothing. Every other sku,
     * including an unknown one caught by the final else, sets both flags and stores
     * "pro_activated". Errors are ignored, so a failed purchase changes no state.
     */
    private class PurchaseListener extends EmptyRequestListener<Purchase> {
        @Override
        public void onSuccess(Purchase purchase) {
            Log.d(TAG, "Purchase for 432 - " + purchase.sku);
            // Comparisons run in order, so a sku equal to several ids takes the first branch that
            // matches.
            if(purchase.sku.equals(loveSubAndInAppId)){
                Log.d(TAG, "Purchase Subscription and InApp - " + purchase.sku);
                Constants.subscriptionActivated = true;
                makeSubscribed();
            }else if(purchase.sku.equals(pureSubAndInAppId)){
                Log.d(TAG, "Purchase Subscription and InApp - " + purchase.sku);
                Constants.subscriptionActivated = true;
                makeSubscribed();
            }else if(purchase.sku.equals(loveSubId)){
                Constants.proActivated = true;
                Constants.subscriptionActivated = true;
                MusicService.localDataBase.putBoolean("pro_activated", true);
                makeSubscribed();
            }else if(purchase.sku.equals(pureSubId)){
                Log.d(TAG, "Purchase Subscription - " + purchase.sku);
                Constants.proActivated = true;
                Constants.subscriptionActivated = true;
                MusicService.localDataBase.putBoolean("pro_activated", true);
                makeSubscribed();
            }else{
                Log.d(TAG, "Purchase In App - " + purchase.sku);
                Constants.proActivated = true;
                Constants.subscriptionActivated = true;
                MusicService.localDataBase.putBoolean("pro_activated", true);
                makeSubscribed();
            }
        }

        @Override
        public void onError(int response, Exception e) {
        }
    }

    /**
     * Stores the IN_APP product from the load requested for pureInAppId. An exception, such as a
     * missing product, leaves inApps unchanged.
     */
    private class InAppInventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(Inventory.Products newProducts) {
            try{
                Log.d(TAG, "InAppInventoryCallback onLoaded");
                inApps = newProducts.get(ProductTypes.IN_APP);
                Log.d(TAG, "Skus: " + inApps.getSkus().size());
            }catch (Exception e){}
        }
    }

    /**
     * Stores the SUBSCRIPTION product from the pureSubId load; getAllSubsSkus reads it.
     */
    private class SubInventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(Inventory.Products newProducts) {
            try{
                Log.d(TAG, "SubInventoryCallback onLoaded");
                subs = newProducts.get(ProductTypes.SUBSCRIPTION);
                Log.d(TAG, "Sub Skus: " + subs.getSkus().size());
            }catch (Exception e){}
        }
    }

    private class SubAndInAppInventoryCallback implements Inventory.Callback {

        @Override
        public void onLoaded(Inventory.Products newProducts) {
            try{
                Log.d(TAG, "SubAndInAppInventoryCallback onLoaded");
                // Reads SUBSCRIPTION because pureSubAndInAppId was loaded under that product type
                // in the constructor.
                subsAndInApps = newProducts.get(ProductTypes.SUBSCRIPTION);
                Log.d(TAG, "Sub and InApp Skus: " + subsAndInApps.getSkus().size());
            }catch (Exception e){}
        }
    }

}
