/*
 * Adapter for a playlist's songs; it differs from the base only in the section text, which follows
 * the sort option stored under "sort_inner_playlist_by".
 */
package view.adapters.list;

import android.content.Context;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

/*
Adapter for the songs of a playlist (and of the play-next queue).
Gives the section index text of each song according to the playlist's sort option.
 */
public class PlayListSongsListAdapter extends AdvancedArrayAdapter {

    public PlayListSongsListAdapter(Context context, OnAdapterItemClickListener listener, int layoutResourceId, LinkedList<String> songIds) {
        super(context, listener, layoutResourceId, songIds);
    }

    @Override
    public String getSectionText(int position) {
        // The same helper as the all-songs list, read with the playlist's own sort key.
        return SongListAdapter.sectionTextForSort(getItem(position), "sort_inner_playlist_by");
    }
}
