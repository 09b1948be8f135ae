/*
 * Builds the radio section of the settings menu and keeps its widgets in step with stored
 * preferences. createSectionContent inflates a vote-indicator switch and a sort row into the given
 * container. The other create methods build further rows (favourite and recent stations, listening
 * stats, suggestions, start buffer) with the same inflate, bind and add steps. The widget fields
 * set while building are read later by updateState, which re-reads each stored flag and the sort
 * label, so a row must be built before an update can refresh it. Each switch shows the inverse of
 * a stored "hide_" flag.
 */
package view.custom.menu.sections;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import managers.UI.AlertHelper;
import managers.UI.RadioSortPopup;
import managers.UI.StationSuggestionsPopup;
import managers.stream.StreamingHelper;

import objects.RadioBufferConfig;

import view.custom.menu.BaseMenuSection;
import view.custom.menu.MenuSectionType;

public class RadioMenuSection extends BaseMenuSection {
    
    // UI Components
    private SwitchCompat voteIndicatorSwitch;
    /**
     * Each widget field stays null until its create method has inflated the row, which is why
     * every update method checks for null before touching one.
     */
    private SwitchCompat favouriteRadioSwitch;
    private SwitchCompat recentRadioSwitch;
    private SwitchCompat listeningStatsSwitch;
    private LinearLayout radioSortContainer;
    private TextView radioSortByText;
    private TextView radioSortedByText;
    /**
     * Kept as a field so the tip can be rewritten both from the suggestions popup callback and
     * from updateSwitchStates.
     */
    private TextView suggestionsTip;
    private LinearLayout radioBufferContainer;
    
    @Override
    public MenuSectionType getSectionType() {
        return MenuSectionType.RADIO;
    }
    
    /**
     * Rows appear top to bottom in the order they are added here: the vote indicator first, then
     * the sort row.
     */
    @Override
    protected void createSectionContent(LayoutInflater inflater, LinearLayout contentContainer) {
        createVoteIndicatorToggle(inflater, contentContainer);
        createRadioSortOption(inflater, contentContainer);
    }
    
    private void createVoteIndicatorToggle(LayoutInflater inflater, LinearLayout container) {
        // Inflated with attachToRoot false so the row gets the container's layout params but is
        // attached only by the explicit addView at the end of the method.
        View voteIndicatorOption = inflater.inflate(R.layout.menu_item_switch, container, false);
        voteIndicatorSwitch = voteIndicatorOption.findViewById(R.id.menu_switch);
        voteIndicatorSwitch.setText(getStringByVersion(R.string.radio_bypass_show_title));
        TextView voteIndicatorTip = voteIndicatorOption.findViewById(R.id.menu_tip);
        voteIndicatorTip.setText(getStringByVersion(R.string.radio_bypass_show_tip));
        
        // The stored flag means hidden, so the switch shows its inverse: hide_vote false makes the
        // switch start checked.
        voteIndicatorSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_vote"));
        
        voteIndicatorSwitch.setOnClickListener(v -> {
            try {
                // Flips the stored flag itself instead of reading isChecked, so flag and switch
                // stay inverse as long as they started in step. For example, hide_vote false with
                // the switch checked, then a click, gives stored true and an unchecked switch.
                MusicService.localDataBase.putBoolean("hide_vote", !MusicService.localDataBase.getBoolean("hide_vote"));
                
                // The adapter refresh is skipped when the menu is hosted outside Main or the radio
                // page has not been created yet; the flag is still saved in either case.
                if (context instanceof Main && ((Main) context).radioPage != null) {
					((Main) context).radioPage.refreshAllAdapters();
                }
            } catch (Exception e) {
                // Exceptions are printed and swallowed, so a failure after putBoolean leaves the
                // new flag stored.
                e.printStackTrace();
            }
        });
        
        container.addView(voteIndicatorOption);
    }
    
    private void createFavouriteRadioToggle(LayoutInflater inflater, LinearLayout container) {
        View favouriteOption = inflater.inflate(R.layout.menu_item_switch, container, false);
        favouriteRadioSwitch = favouriteOption.findViewById(R.id.menu_switch);
        favouriteRadioSwitch.setText(getStringByVersion(R.string.favourite_stations));
        TextView favouriteTip = favouriteOption.findViewById(R.id.menu_tip);
        // This row has no tip; GONE removes the tip's space as well as hiding it.
        favouriteTip.setVisibility(View.GONE);
        
        favouriteRadioSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_radio_favourites"));
        
        favouriteRadioSwitch.setOnClickListener(v -> {
            try {
                // Same inverse-flag toggle as the vote switch, here for hide_radio_favourites.
                MusicService.localDataBase.putBoolean("hide_radio_favourites", !MusicService.localDataBase.getBoolean
                        ("hide_radio_favourites"));
                // Called after the flag is written, so initFavouritesIfNeeded sees the new value.
                // It receives the radio page's favourites recycler and the page itself.
                StreamingHelper.initFavouritesIfNeeded(((Main) context).radioPage.favoritesHorizontalRecyclerView,
                        ((Main) context).radioPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(favouriteOption);
    }
    
    private void createRecentRadioToggle(LayoutInflater inflater, LinearLayout container) {
        View recentOption = inflater.inflate(R.layout.menu_item_switch, container, false);
        recentRadioSwitch = recentOption.findViewById(R.id.menu_switch);
        recentRadioSwitch.setText(getStringByVersion(R.string.recent_stations));
        TextView recentTip = recentOption.findViewById(R.id.menu_tip);
        recentTip.setVisibility(View.GONE);
        
        recentRadioSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_radio_recent"));
        
        recentRadioSwitch.setOnClickListener(v -> {
            try {
                // Same inverse-flag toggle, here for hide_radio_recent.
                MusicService.localDataBase.putBoolean("hide_radio_recent", !MusicService.localDataBase.getBoolean
                        ("hide_radio_recent"));
                // Runs after the flag change, handing the radio page's recents recycler and the
                // page to initRecentsIfNeeded.
                StreamingHelper.initRecentsIfNeeded(((Main) context).radioPage.recentsHorizontalRecyclerView,
                        ((Main) context).radioPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(recentOption);
    }
    
    private void createListeningStatsToggle(LayoutInflater inflater, LinearLayout container) {
        View listeningStatsOption = inflater.inflate(R.layout.menu_item_switch, container, false);
        listeningStatsSwitch = listeningStatsOption.findViewById(R.id.menu_switch);
        listeningStatsSwitch.setText(getStringByVersion(R.string.listening_stats_title));
        
        TextView listeningStatsTip = listeningStatsOption.findViewById(R.id.menu_tip);
        listeningStatsTip.setText(getStringByVersion(R.string.recent_show_tip));
        listeningStatsOption.findViewById(R.id.menu_tip).setVisibility(View.VISIBLE);
        
        // Uses the key hide_recent, which is separate from the hide_radio_recent flag behind the
        // recent-stations switch.
        listeningStatsSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_recent"));
        
        listeningStatsSwitch.setOnClickListener(v -> {
            try {
                MusicService.localDataBase.putBoolean("hide_recent", !MusicService.localDataBase.getBoolean("hide_recent"));
                
                // Only the stats card is refreshed, and only when the menu is hosted by Main and
                // its radio page exists.
                if (context instanceof Main && ((Main) context).radioPage != null) {
                    ((Main) context).radioPage.updateRadioStatsCard();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        
        container.addView(listeningStatsOption);
    }

    private void createSuggestionsRow(LayoutInflater inflater, LinearLayout container) {
        View suggestOption = inflater.inflate(R.layout.menu_item_with_image, container, false);
        ImageView suggestImage = suggestOption.findViewById(R.id.menu_image);
        TextView suggestText = suggestOption.findViewById(R.id.menu_text);
        suggestionsTip = suggestOption.findViewById(R.id.menu_tip);
        View suggestProLabel = suggestOption.findViewById(R.id.menu_pro_label);

        // findViewById returns null when the layout has no such view, hence the check before
        // hiding the label for this row.
        if (suggestProLabel != null) suggestProLabel.setVisibility(View.GONE);
        iconTile(suggestImage, R.drawable.ic_suggest_sparkle);

        suggestText.setText(context.getString(R.string.suggest_settings_title));
        suggestionsTip.setText(StationSuggestionsPopup.tip(context));
        // The popup gets a callback that rewrites the tip, so the summary reflects choices made in
        // the popup once it calls back.
        suggestOption.setOnClickListener(v -> StationSuggestionsPopup.show(context,
                () -> suggestionsTip.setText(StationSuggestionsPopup.tip(context))));

        container.addView(suggestOption);
    }

    private void createRadioSortOption(LayoutInflater inflater, LinearLayout container) {
        View radioSortOption = inflater.inflate(R.layout.menu_item_clickable, container, false);
        // The cast requires the root of menu_item_clickable to be a LinearLayout; the root itself
        // is the click target.
        radioSortContainer = (LinearLayout) radioSortOption;
        radioSortByText = radioSortOption.findViewById(R.id.menu_text);
        radioSortedByText = radioSortOption.findViewById(R.id.menu_tip);
        
        // Runs after both text views are found, since updateRadioSortState does nothing while
        // either is still null.
        updateRadioSortState();
        
        // Nothing here updates the label after the popup closes; the label is rewritten when
        // updateState runs.
        radioSortContainer.setOnClickListener(v -> RadioSortPopup.show(context));
        
        container.addView(radioSortOption);
    }

    private void createRadioBufferSetting(LayoutInflater inflater, LinearLayout container) {
        View bufferOption = inflater.inflate(R.layout.menu_item_clickable, container, false);
        radioBufferContainer = (LinearLayout) bufferOption;
        TextView bufferName = bufferOption.findViewById(R.id.menu_text);
        TextView bufferValue = bufferOption.findViewById(R.id.menu_tip);

        bufferName.setText(getStringByVersion(R.string.radio_buffer_setting));
        // Reads radio_start_buffer_ms, passes it through RadioBufferConfig.sanitize and formats it
        // as seconds into rb_menu_value. It is kept as a Runnable so the same code fills the first
        // value and runs again from the dialog.
        Runnable refresh = () -> bufferValue.setText(context.getString(R.string.rb_menu_value,
                AlertHelper.formatSeconds(RadioBufferConfig.sanitize(
                        MusicService.localDataBase.getInt("radio_start_buffer_ms")))));
        refresh.run();

        // The dialog receives refresh so the shown value can be redrawn after a change there.
        radioBufferContainer.setOnClickListener(v -> AlertHelper.showRadioBufferDialog(context, refresh));

        container.addView(bufferOption);
    }

    /**
     * Can run before or after the rows are built; any row not yet built is skipped by the null
     * checks in both helpers.
     */
    @Override
    public void updateState() {
        updateRadioSortState();
        updateSwitchStates();
    }
    
    private void updateRadioSortState() {
        if (radioSortByText != null && radioSortedByText != null) {
            radioSortByText.setText(context.getString(R.string.radio_sort_title));
            // The tip reads as the sorted_by text, a colon and a space, then RadioSortPopup.label;
            // a label X gives "<sorted_by>: X".
            radioSortedByText.setText(getStringByVersion(R.string.sorted_by) + ": " + RadioSortPopup.label(context));
        }
    }
    
    private void updateSwitchStates() {
        if (voteIndicatorSwitch != null) {
            voteIndicatorSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_vote"));
        }

        if (favouriteRadioSwitch != null) {
            favouriteRadioSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_radio_favourites"));
        }

        if (recentRadioSwitch != null) {
            recentRadioSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_radio_recent"));
        }

        if (listeningStatsSwitch != null) {
            listeningStatsSwitch.setChecked(!MusicService.localDataBase.getBoolean("hide_recent"));
        }

        // The suggestions tip is rebuilt here too, so suggestion changes made outside the popup
        // callback show up on the next update.
        if (suggestionsTip != null) {
            suggestionsTip.setText(StationSuggestionsPopup.tip(context));
        }
    }
    
    @Override
    public int getTitleResId() {
        return R.string.radio_menu_header;
    }
}
