/*
 * Titles the page's top-clicked row, fills it with the given station list, and then makes that
 * recycler view itself visible rather than its parent.
 */
package view.pages;

import android.view.View;

import com.pelvinix.music_pitcher.R;

import objects.StreamingPlaylist;

class RadioPageTopClickedRunnable implements Runnable {
    final RadioPage radioPage;
    final Object object;

    RadioPageTopClickedRunnable(RadioPage radioPage, Object object) {
        this.radioPage=radioPage;
        this.object=object;
    }

    public void run() {
        try {
            radioPage.topClickedHorizontalRecyclerView.setTitle(radioPage.getStringByVersion(R.string.top_clicked));
            // The cast throws for a non-StreamingPlaylist payload; the catch then skips the
            // visibility change, so the view stays as it was.
            radioPage.topClickedHorizontalRecyclerView.setRadioStations((StreamingPlaylist) object, radioPage);
            radioPage.topClickedHorizontalRecyclerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
