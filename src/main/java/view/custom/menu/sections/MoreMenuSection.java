/*
 * Builds the More section of the menu as a column of clickable rows and keeps some of them in step
 * with app-wide state. createSectionContent appends the rows in a fixed order. Each creator
 * inflates the shared clickable row layout, fills its title and tip, wires a click handler, and
 * keeps a field reference to any row whose text or visibility changes later. updateState reruns
 * the subscription and privacy-choices refreshers, which read the static flags in Constants and
 * the consent state from AdConsent. Both refreshers return early while their rows are unbuilt, so
 * updateState can run before creation, and setStoreVisible drives the store row from outside.
 */
package view.custom.menu.sections;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.R;

import managers.UI.AlertHelper;
import managers.ads.AdConsent;
import managers.other.IntentManager;

import objects.Constants;

import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * More menu section containing miscellaneous options like feedback and privacy policy.
 * 
 * This section includes:
 * - Store entry
 * - Subscription management
 * - Send feedback option
 * - Privacy policy link
 * - Privacy choices for consent management
 * - Exit application option
 */
public class MoreMenuSection extends BaseMenuSection {
    
    private LinearLayout privacyContainer;
    private LinearLayout exitContainer;
    private LinearLayout privacyChoicesContainer;
    private LinearLayout removeAdContainer;
    private TextView adRemovalText;
    private View storeContainer;
    /**
     * Remembers the requested store visibility so setStoreVisible can run before the store row
     * exists, with createStoreOption applying it on build; it defaults to false, so the row starts
     * hidden.
     */
    private boolean storeVisible;
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.MORE;
    }
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout container) {
        // Rows appear top to bottom in call order because each creator appends its row with
        // addView.
        createStoreOption(inflater, container);
        createSubscriptionOption(inflater, container);
        createFeedbackOption(inflater, container);
        createPrivacyPolicy(inflater, container);
        createPrivacyChoices(inflater, container);
        createExitOption(inflater, container);
    }
    
    /**
     * Create the feedback option
     */
    private void createFeedbackOption(LayoutInflater inflater, LinearLayout container) {
        // Inflating against the container without attaching gives the row the container's layout
        // parameters, and the explicit addView at the end adds it exactly once.
        View feedbackItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        LinearLayout feedbackContainer = (LinearLayout) feedbackItem;
        TextView feedbackTitle = feedbackItem.findViewById(R.id.menu_text);
        TextView feedbackDescription = feedbackItem.findViewById(R.id.menu_tip);
        
        feedbackTitle.setText(getStringByVersion(R.string.send_feedback));
        feedbackDescription.setText(getStringByVersion(R.string.send_feedback_tip));
        
        feedbackContainer.setOnClickListener(v -> AlertHelper.showFeedbackPopup(context));
        
        container.addView(feedbackItem);
    }
    
    /**
     * Create the subscription option
     */
    private void createSubscriptionOption(LayoutInflater inflater, LinearLayout container) {
        View removeAdItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        removeAdContainer = (LinearLayout) removeAdItem;
        adRemovalText = removeAdItem.findViewById(R.id.menu_text);
        TextView adRemovalSubtitle = removeAdItem.findViewById(R.id.menu_tip);
        
        adRemovalSubtitle.setText(getStringByVersion(R.string.subscription_benefits));
        
        // Initialize state
        updateSubscriptionState();
        
        // With neither flag set this opens the in-app subscription view tagged "menu"; an active
        // subscription or the pro flag opens the Play subscription help page in a viewer. Because
        // updateSubscriptionState hides this row when pro is set without a subscription, a
        // refreshed visible row reaches the outer else branch only when both flags are set.
        removeAdContainer.setOnClickListener(v -> {
            // Not pro: open the subscription view unless already subscribed
            if (!Constants.proActivated) {
                if (!Constants.subscriptionActivated) {
                    // Free version - open the subscription view
                    if (extraViewContainer != null) {
                        // Does nothing when no extra view container is attached.
                        extraViewContainer.initSubscriptionView("menu");
                    }
                } else {
                    // Active subscription - open the Google Play subscription help page
                    try {
                        // If no app can open the link, or starting the viewer fails for any other
                        // reason, the exception is printed and the click has no further effect.
                        Uri uri = Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Pro version - open the Google Play subscription help page
                try {
                    Uri uri = Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        container.addView(removeAdItem);
    }

    private void createStoreOption(LayoutInflater inflater, LinearLayout container) {
        storeContainer = featureRow(
                container,
                Feature.RAIL,
                0,
                context.getString(R.string.store_title),
                getStringByVersion(R.string.store_menu_subtitle),
                null,
                0xFFF2C14E,
                v -> {
                        // Walks the wrapper chain through getBaseContext until it reaches Main,
                        // since context may be a wrapper around it; if the chain ends at a
                        // non-wrapper that is not Main, the click does nothing.
                        Context unwrappedContext = context;
                        while (unwrappedContext instanceof ContextWrapper && !(unwrappedContext instanceof Main)) {
                                unwrappedContext = ((ContextWrapper) unwrappedContext).getBaseContext();
                        }
                        if (unwrappedContext instanceof Main) {
                                Main main = (Main) unwrappedContext;
                                if (main.menuView != null) {
                                        // The menu closes before the store opens; when menuView is
                                        // null only openStore runs.
                                        main.menuView.closeMenu();
                                }
                                main.openStore();
                        }
                }
        );
        // Applies the value stored by any earlier setStoreVisible call.
        storeContainer.setVisibility(storeVisible ? View.VISIBLE : View.GONE);
    }

    public void setStoreVisible(boolean visible) {
        storeVisible = visible;
        // Before the row is built only the field changes, and createStoreOption picks it up later.
        if (storeContainer != null) {
            storeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Create the privacy policy option
     */
    private void createPrivacyPolicy(LayoutInflater inflater, LinearLayout container) {
        View privacyItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        privacyContainer = (LinearLayout) privacyItem;
        TextView privacyTitle = privacyItem.findViewById(R.id.menu_text);
        TextView privacyDescription = privacyItem.findViewById(R.id.menu_tip);
        
        privacyTitle.setText(getStringByVersion(R.string.privacy_policy));
        privacyDescription.setText(getStringByVersion(R.string.privacy_policy_tip));
        
        privacyContainer.setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse("https://www.player-site.example/privacy-policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(privacyItem);
    }

    /**
     * Create the privacy choices (consent management) option
     */
    private void createPrivacyChoices(LayoutInflater inflater, LinearLayout container) {
        View privacyChoicesItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        privacyChoicesContainer = (LinearLayout) privacyChoicesItem;
        TextView title = privacyChoicesItem.findViewById(R.id.menu_text);
        TextView description = privacyChoicesItem.findViewById(R.id.menu_tip);

        title.setText(context.getString(R.string.privacy_choices));
        description.setText(context.getString(R.string.privacy_choices_tip));

        privacyChoicesContainer.setOnClickListener(v -> {
            Context unwrapped = context;
            // Same wrapper walk as the store row, but it stops at any Activity, since
            // showPrivacyOptions needs an Activity.
            while (unwrapped instanceof ContextWrapper && !(unwrapped instanceof Activity)) {
                unwrapped = ((ContextWrapper) unwrapped).getBaseContext();
            }
            if (unwrapped instanceof Activity) {
                AdConsent.showPrivacyOptions((Activity) unwrapped);
            }
        });

        // Runs after privacyChoicesContainer is set so the guard passes; the row is visible only
        // when AdConsent reports that privacy options are required, otherwise it is GONE.
        updatePrivacyChoicesState();
        container.addView(privacyChoicesItem);
    }

    private void updatePrivacyChoicesState() {
        if (privacyChoicesContainer == null) return;
        boolean required = AdConsent.privacyOptionsRequired(context);
        privacyChoicesContainer.setVisibility(required ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Create the exit application option
     */
    private void createExitOption(LayoutInflater inflater, LinearLayout container) {
        View exitItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        exitContainer = (LinearLayout) exitItem;
        TextView exitTitle = exitItem.findViewById(R.id.menu_text);
        TextView exitDescription = exitItem.findViewById(R.id.menu_tip);
        
        exitTitle.setText(getStringByVersion(R.string.exit_app));
        exitDescription.setText(getStringByVersion(R.string.exit_app_tip));
        
        // Exit is requested by starting the music service with the EXIT callback value as its
        // extra; nothing is finished directly here.
        exitContainer.setOnClickListener(v -> 
            IntentManager.startMusicServiceWithExtra(context, Constants.TYPE_CALLBACK.EXIT.getValue())
        );
        
        container.addView(exitItem);
    }
    
    @Override
    public void updateState() {
        updateSubscriptionState();
        updatePrivacyChoicesState();
    }

    /**
     * Update subscription state based on user's subscription status
     */
    private void updateSubscriptionState() {
        // Returns while the subscription row is unbuilt, for example when updateState runs before
        // createSectionContent.
        if (adRemovalText == null || removeAdContainer == null) return;
        // Three outcomes from the static flags: with pro false and subscription false, the buy
        // text with price shows and the row is visible; with subscription true, whatever pro is,
        // the trimmed cancel text shows; with pro true and subscription false, the row is hidden.
        if (!Constants.proActivated && !Constants.subscriptionActivated) {
            adRemovalText.setText(AlertHelper.subscribeCtaWithPrice(context, getStringByVersion(R.string.buy_full_app)));
            removeAdContainer.setVisibility(View.VISIBLE);
        } else if (Constants.subscriptionActivated) {
            adRemovalText.setText(getStringByVersion(R.string.cancel_subscribtion).trim());
            removeAdContainer.setVisibility(View.VISIBLE);
        } else {
            removeAdContainer.setVisibility(View.GONE);
        }
    }
    
    @Override
    public int getTitleResId() {
        return R.string.more_menu_header;
    }
}
