/*
 * Titles the page's by-codec row, loads the given station list into it, and only then shows the
 * row's parent container, so the row appears already filled.
 */
package view.pages;

import android.view.View;

import com.pelvinix.music_pitcher.R;

import objects.StreamingPlaylist;

class RadioPageByCodecRunnable implements Runnable {
    final RadioPage radioPage;
    final Object object;

    RadioPageByCodecRunnable(RadioPage radioPage, Object object) {
        this.radioPage=radioPage;
        this.object=object;
    }

    public void run() {
        try {
            radioPage.byCodecHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.by_codec));
            // A payload that is not a StreamingPlaylist throws here and is caught, leaving the
            // parent's visibility unchanged.
            radioPage.byCodecHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object,radioPage);
            ((View) radioPage.byCodecHorizontalRecyclerView.getParent()).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
