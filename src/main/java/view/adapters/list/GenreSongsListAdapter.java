/*
 * Songs-of-a-genre adapter; it differs from the base only in the section text, which follows the
 * sort option stored under "sort_inner_genre_by".
 */
package view.adapters.list;

import android.content.Context;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

/*
Adapter for the songs of a genre.
Gives the section index text of each song according to the genre list's sort option.
 */
public class GenreSongsListAdapter extends AdvancedArrayAdapter {

    public GenreSongsListAdapter(Context context, OnAdapterItemClickListener listener, int layoutResourceId, LinkedList<String> songIds) {
        super(context, listener, layoutResourceId, songIds);
    }

    @Override
    public String getSectionText(int position) {
        // The shared helper picks the field from the stored option and returns "" when the song or
        // its field can't be read.
        return SongListAdapter.sectionTextForSort(getItem(position), "sort_inner_genre_by");
    }
}
