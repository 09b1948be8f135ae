/*
 * Builds the cast section of the menu: a cast activation row and a cast devices row, each inflated
 * from a layout, filled with version-specific strings and added to the section container in that
 * order. The activation row holds a pro label. Its visibility is set in updateState from the two
 * subscription flags in Constants, and the row's click handler reads that same visibility as its
 * lock test. A click while the label shows closes the menu and opens the subscription view with
 * the key "cast".
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvinix.music_pitcher.R;

import objects.Constants;

import view.custom.ProLabelView;
import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

/**
 * Cast menu section containing cast activation and device management
 */
public class CastMenuSection extends BaseMenuSection {
    
    // Cast UI components
    private LinearLayout castActivateContainer;
    /**
     * Set once the rows are built, so they stay null until createSectionContent has run.
     */
    private TextView castActivateText;
    private LinearLayout castDevicesContainer;
    private ProLabelView castProLabel;
    private TextView castingTipText;
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.CAST;
    }
    
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout sectionContainer) {
        createCastActivationOption(inflater, sectionContainer);
        createCastDevicesOption(inflater, sectionContainer);
    }
    
    /**
     * Cast activation option
     */
    private void createCastActivationOption(LayoutInflater inflater, LinearLayout container) {
        View castActivateItem = inflater.inflate(R.layout.menu_item_with_image, container, false);
        
        // The cast requires the root of menu_item_with_image to be a LinearLayout; a different
        // root type would throw ClassCastException here.
        castActivateContainer = (LinearLayout) castActivateItem;
        castActivateText = castActivateItem.findViewById(R.id.menu_text);
        TextView tipText = castActivateItem.findViewById(R.id.menu_tip);
        castProLabel = castActivateItem.findViewById(R.id.menu_pro_label);
        View imageView = castActivateItem.findViewById(R.id.menu_image);
        
        // Hide image view (not needed for cast)
        imageView.setVisibility(View.GONE);
        
        // Set content
        castActivateText.setText(getStringByVersion(R.string.cast_activate_title));
        tipText.setText(getStringByVersion(R.string.cast_activate_tip));
        
        // Locked cast opens the subscription view
        castActivateContainer.setOnClickListener(view -> {
            // The label's visibility is the only lock check, so this handler depends on
            // updateState having run. Until then the label keeps whatever visibility the layout
            // gives it. extraViewContainer is checked because it is an inherited field that may
            // not be set.
            if (castProLabel.getVisibility() == View.VISIBLE && extraViewContainer != null) {
                // The menu is closed before the subscription view is opened.
                closeMenu();
                extraViewContainer.initSubscriptionView("cast");
            }
        });
        
        container.addView(castActivateItem);
    }
    
    /**
     * Cast devices option
     */
    private void createCastDevicesOption(LayoutInflater inflater, LinearLayout container) {
        View castDevicesItem = inflater.inflate(R.layout.menu_item_clickable, container, false);
        
        // Same LinearLayout requirement as the activation row, here for the root of
        // menu_item_clickable.
        castDevicesContainer = (LinearLayout) castDevicesItem;
        TextView deviceText = castDevicesItem.findViewById(R.id.menu_text);
        TextView tipText = castDevicesItem.findViewById(R.id.menu_tip);
        
        // Set content
        deviceText.setText(getStringByVersion(R.string.cast_devices_title));
        tipText.setText(getStringByVersion(R.string.cast_devices_tip));
        
        // Click does nothing yet
        castDevicesContainer.setOnClickListener(view -> {
        });
        
        container.addView(castDevicesItem);
    }
    
    public void initCast() {
    }
    
    @Override
    public void updateState() {
        // The label update runs second, and it only acts once the activation row exists because it
        // null-checks the label.
        updateCastState();
        updateProLabelVisibility();
    }
    
    private void updateCastState() {
    }
    
    /**
     * Update pro label visibility based on subscription status
     */
    private void updateProLabelVisibility() {
        if (castProLabel != null) {
            // Show pro label if cast is locked
            boolean isCastLocked = (!Constants.proActivated && !Constants.subscriptionActivated);
            castProLabel.setVisibility(isCastLocked ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public int getTitleResId() {
        return R.string.cast_menu_header;
    }
}
