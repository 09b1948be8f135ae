/*
 * All-songs adapter whose only change to the base is the section index text. The static helper
 * sectionTextForSort, which the genre and playlist adapters share, reads a stored sort option and
 * returns the first character of the matching song field.
 */
package view.adapters.list;

import android.content.Context;

import com.pelvinix.music_pitcher.MusicService;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;
import objects.Song;

/*
Adapter for the all-songs list.
Gives the section index text of each song according to the list's sort option ("sort_by").
 */
public class SongListAdapter extends AdvancedArrayAdapter {

    public SongListAdapter(Context context, OnAdapterItemClickListener listener, int layoutResourceId, LinkedList<String> songIds) {
        super(context, listener, layoutResourceId, songIds);
    }

    @Override
    public String getSectionText(int position) {
        return sectionTextForSort(getItem(position), "sort_by");
    }

    /**
     * First letter of the field the list is sorted by (artist, album, otherwise the title), read
     * from the stored sort option under sortKey; "" when it can't be read.
     */
    static String sectionTextForSort(Song song, String sortKey) {
        try {
            // The option is read again on every call, so a changed sort setting shows up without
            // recreating the adapter.
            String sortBy = MusicService.localDataBase != null ? MusicService.localDataBase.getString(sortKey) : null;
            String text = song.getTitle();
            // The comparisons ignore case; any other stored value, or none, falls back to the
            // title.
            if (sortBy != null && sortBy.equalsIgnoreCase(Constants.artistTag)) {
                text = song.getArtist();
            } else if (sortBy != null && sortBy.equalsIgnoreCase(Constants.albumTag)) {
                text = song.getAlbum();
            }
            // A title "Yesterday" with no sort option gives "Y". A null or empty field throws
            // here, and the catch turns that into "".
            return text.substring(0, 1);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null song, yields an empty section label rather than an
            // exception.
            return "";
        }
    }
}
