/*
 * Titles the page's by-language row, loads the given station list into it, and only then shows the
 * row's parent container, so the row never appears empty.
 */
package view.pages;

import android.view.View;

import com.pelvinix.music_pitcher.R;

import objects.StreamingPlaylist;

class RadioPageByLanguageRunnable implements Runnable {
    final RadioPage radioPage;
    final Object object;

    RadioPageByLanguageRunnable(RadioPage radioPage, Object object) {
        this.radioPage=radioPage;
        this.object=object;
    }

    public void run() {
        try {
            radioPage.byLanguageHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.by_language));
            // A payload that is not a StreamingPlaylist throws on this cast and is caught, so the
            // parent container keeps its current visibility.
            radioPage.byLanguageHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, radioPage);
            ((View) radioPage.byLanguageHorizontalRecyclerView.getParent()).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
