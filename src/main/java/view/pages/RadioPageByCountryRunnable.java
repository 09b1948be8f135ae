/*
 * Titles the page's by-country row, fills it with the given station list, and only then makes the
 * row's parent container visible, so it never appears empty.
 */
package view.pages;

import android.view.View;

import com.pelvinix.music_pitcher.R;

import objects.StreamingPlaylist;

class RadioPageByCountryRunnable implements Runnable {
    final RadioPage radioPage;
    final Object object;

    RadioPageByCountryRunnable(RadioPage radioPage, Object object) {
        this.radioPage=radioPage;
        this.object=object;
    }

    public void run() {
        try {
            radioPage.byCountryHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.by_country));
            // The payload is cast here, so a non-StreamingPlaylist object throws and is caught
            // below before the parent is made visible.
            radioPage.byCountryHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, radioPage);
            ((View) radioPage.byCountryHorizontalRecyclerView.getParent()).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
