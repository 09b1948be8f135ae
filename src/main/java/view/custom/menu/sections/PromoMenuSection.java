/*
 * Builds the promotional section of the menu as clickable rows for the web player, the browser
 * extension, the guide and newsletter signup, each opening a dialog from AlertHelper and then
 * closing the menu. Building the web player row also starts a background Parse query whose first
 * match goes into the static Constants.webPlayerCoupon. The web player and extension dialogs both
 * read that shared coupon at click time. updateState recolors the web player and extension titles
 * from the subscription flag and hides the newsletter row once NewsletterGate reports the user
 * subscribed; both refreshers tolerate being called before the rows exist.
 */
package view.custom.menu.sections;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import managers.UI.AlertHelper;
import managers.pulse.PulseIdentity;

import objects.Constants;
import objects.NewsletterGate;

import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Promotional menu section.
 * 
 * This section includes:
 * - Web player promotional button
 * - Chrome extension information
 * - Guide button
 * - Newsletter signup prompt
 */

public class PromoMenuSection extends BaseMenuSection {
    private LinearLayout moreContainer;
    private TextView moreText;
    private LinearLayout webPlayerContainer;
    private LinearLayout chromeExtensionContainer;
    private LinearLayout guideContainer;
    private LinearLayout newsletterContainer;
    private TextView webPlayerText;
    private TextView chromeExtensionText;
    private TextView guideText;

    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.PROMO;
    }
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Rows are appended in call order, so this order is the on-screen order.
        createWebPlayerButton(inflater, container);
        createChromeExtensionButton(inflater, container);
        createGuideButton(inflater, container);
        createNewsletterButton(inflater, container);
    }
    
    /**
     * Create the web player promotional button
     */
    private void createWebPlayerButton(LayoutInflater inflater, LinearLayout container) {
        View webPlayerItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        webPlayerContainer = (LinearLayout) webPlayerItem;
        webPlayerText = webPlayerItem.findViewById(R.id.menu_text);
        TextView webPlayerDescription = webPlayerItem.findViewById(R.id.menu_tip);
        
        webPlayerText.setText(getStringByVersion(R.string.promo_432_web));
        webPlayerDescription.setText(getStringByVersion(R.string.promo_432_web_tip));
        
        // Passes whatever coupon is stored when clicked; a click that comes before the query below
        // completes gets the value held before this build.
        webPlayerContainer.setOnClickListener(v -> {
            try {
                AlertHelper.showWebPlayerPromoDialog(context, Constants.webPlayerCoupon);
                // closeMenu runs only if the dialog call did not throw; a failure leaves the menu
                // open.
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(webPlayerItem);
        
        // Load coupon for web player
        try {
            // A new query runs on every build of this section, matching active coupons not flagged
            // show_on_website whose title contains "Android", with the earliest start_date first.
            ParseQuery<ParseObject> couponQuery = ParseQuery.getQuery("Coupon");
            couponQuery.whereEqualTo("active", true);
            couponQuery.whereNotEqualTo("show_on_website", true);
            couponQuery.addAscendingOrder("start_date");
            couponQuery.whereContains("title", "Android");

            // The callback arrives asynchronously after the row is already added. Its error
            // argument is not checked, and a null or empty list leaves the existing coupon in
            // place; otherwise the earliest-starting match becomes the shared coupon.
            couponQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    try {
                        if(list != null && !list.isEmpty()) {
                            Constants.webPlayerCoupon = list.get(0);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Create the Chrome extension promotional button
     */
    private void createChromeExtensionButton(LayoutInflater inflater, LinearLayout container) {
        View chromeItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        chromeExtensionContainer = (LinearLayout) chromeItem;
        chromeExtensionText = chromeItem.findViewById(R.id.menu_text);
        TextView chromeDescription = chromeItem.findViewById(R.id.menu_tip);
        
        chromeExtensionText.setText(getStringByVersion(R.string.promo_432_chrome));
        chromeDescription.setText(getStringByVersion(R.string.promo_432_chrome_tip));
        
        chromeExtensionContainer.setOnClickListener(v -> {
            try {
                // Reads the same shared coupon as the web player row, so both dialogs show the
                // same offer.
                AlertHelper.showChromeExtensionPromoDialog(context, Constants.webPlayerCoupon);
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(chromeItem);
    }
    
    /**
     * Create the guide button
     */
    private void createGuideButton(LayoutInflater inflater, LinearLayout container) {
        View guideItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        guideContainer = (LinearLayout) guideItem;
        guideText = guideItem.findViewById(R.id.menu_text);
        TextView guideDescription = guideItem.findViewById(R.id.menu_tip);
        
        guideText.setText(getStringByVersion(R.string.promo_432_guide));
        guideDescription.setText(getStringByVersion(R.string.promo_432_guide_tip));
        
        guideContainer.setOnClickListener(v -> {
            try {
                AlertHelper.show432GuideDialog(context);
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(guideItem);
    }
    
    /**
     * Create the more apps button
     */
    private void createMoreButton(LayoutInflater inflater, LinearLayout container) {
        View moreItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        moreContainer = (LinearLayout) moreItem;
        moreText = moreItem.findViewById(R.id.menu_text);
        TextView moreDescription = moreItem.findViewById(R.id.menu_tip);
        
        moreText.setText(getStringByVersion(R.string.header_pelvinix_long));
        moreDescription.setText(getStringByVersion(R.string.header_pelvinix_description));
        
        moreContainer.setOnClickListener(v -> {
            try {
                AlertHelper.showMoreDialog(context);
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(moreItem);
    }
    
    /**
     * Create the newsletter subscription button
     */
    private void createNewsletterButton(LayoutInflater inflater, LinearLayout container) {
        View newsletterItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        newsletterContainer = (LinearLayout) newsletterItem;
        TextView newsletterText = newsletterItem.findViewById(R.id.menu_text);
        TextView newsletterDescription = newsletterItem.findViewById(R.id.menu_tip);
        
        newsletterText.setText(context.getString(R.string.newsletter_menu_title));
        newsletterDescription.setText(context.getString(R.string.newsletter_menu_tip));
        
        newsletterContainer.setOnClickListener(v -> {
            try {
                // Only a context that is itself an Activity gets the popup, with no wrapper walk;
                // otherwise the popup is skipped but the menu still closes.
                if (context instanceof Activity) {
                    AlertHelper.showNewsletterPopup((Activity) context);
                }
                closeMenu();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(newsletterItem);
        // Runs after newsletterContainer is set so the row starts out matching the stored
        // subscription state.
        updateNewsletterVisibility();
    }
    
    @Override
    public void updateState() {
        // Title colors are set only here, not during creation, so they keep the layout default
        // until updateState first runs.
        updateWebPlayerButtonColor();
        updateNewsletterVisibility();
    }

    private void updateNewsletterVisibility() {
        try {
            if (newsletterContainer == null) return;
            boolean isSignedIn = false;
            // A failing sign-in check is treated as signed out.
            try { isSignedIn = PulseIdentity.isSignedIn(); } catch (Exception e) { e.printStackTrace(); }
            // Combines the locally stored newsletter flag with the sign-in state; a subscribed
            // result hides the row, any other shows it. If reading the stored flag throws, the
            // outer catch leaves the visibility as it was.
            boolean subscribed = NewsletterGate.isSubscribed(
                    MusicService.localDataBase.getBoolean("newsletter_subscribed"), isSignedIn);
            newsletterContainer.setVisibility(subscribed ? View.GONE : View.VISIBLE);
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Update web player button color based on subscription status
     */
    private void updateWebPlayerButtonColor() {
        try {
            int color1 = context.getResources().getColor(android.R.color.holo_orange_light);
            int color2 = context.getResources().getColor(android.R.color.background_light);
            // An active subscription gives the light orange color, otherwise the light background
            // color is used; the same color goes to both titles, and a null title is skipped.
            int finalColor = Constants.subscriptionActivated ? color1 : color2;
            
            if (webPlayerText != null) {
                webPlayerText.setTextColor(finalColor);
            }
            if (chromeExtensionText != null) {
                chromeExtensionText.setTextColor(finalColor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    

    
    @Override
    public int getTitleResId() {
        return R.string.promo_menu_header;
    }
}
