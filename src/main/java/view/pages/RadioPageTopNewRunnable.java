/*
 * Titles the page's top-new row, loads the given station list into it, and then makes that
 * recycler view itself visible, not its parent.
 */
package view.pages;

import android.view.View;

import com.pelvinix.music_pitcher.R;

import objects.StreamingPlaylist;

class RadioPageTopNewRunnable implements Runnable {
    final RadioPage radioPage;
    final Object object;

    RadioPageTopNewRunnable(RadioPage radioPage, Object object) {
        this.radioPage=radioPage;
        this.object=object;
    }

    public void run() {
        try {
            radioPage.topNewHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.top_new));
            // A payload other than a StreamingPlaylist throws on this cast and is caught, so the
            // view's visibility is left unchanged.
            radioPage.topNewHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object,radioPage);
            radioPage.topNewHorizontalRecyclerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
