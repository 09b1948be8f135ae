/*
 * Drives album and artist rows on top of AdvancedArrayAdapter: each bind shows the item number
 * when it is meaningful, and sends taps and long presses to the shared listener along with the
 * bound position and item. getSectionText builds the fast-scroll label for a row. For artist lists
 * it first checks whether an album inside the artist is open, then reads the matching sort
 * preference from MusicService.localDataBase. Other lists use the local sortBy value instead.
 */
package view.adapters.list;

import android.content.Context;
import android.view.View;

import com.pelvinix.music_pitcher.MusicService;

import java.util.LinkedList;

import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

/*
Adapter for album and artist lists.
Gives the section index text of each element according to the active sort option.
 */
public class AlbumArtistArrayAdapter extends AdvancedArrayAdapter {

  /**
   * Sort option for non-artist lists; it is private and only set here, so non-artist labels always
   * take the "name" branch.
   */
  private String sortBy = "name";
  /**
   * Compared case-insensitively with Constants.artistTag; a null value throws inside
   * getSectionText, which then returns "".
   */
  private String albumOrArtist;

  public AlbumArtistArrayAdapter(
      Context context,
      OnAdapterItemClickListener listener,
      int itemResourceId,
      LinkedList<String> data,
      String albumOrArtist) {
    super(context, listener, itemResourceId, data, true);
    this.albumOrArtist = albumOrArtist;
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, final int position) {
    try {
      super.onBindViewHolder(holder, position);

      // Made visible on every bind, even when the number text below is left unchanged.
      holder.track_number.setVisibility(View.VISIBLE);

      // Numbers -1 and 0 are skipped, so the view keeps its previous text; otherwise text is only
      // set when it differs, e.g. number 7 over text "7" causes no update.
      if (getItem(position).getNumber() != -1
          && getItem(position).getNumber() != 0
          && !holder.track_number.getText().toString().equalsIgnoreCase(String.valueOf(getItem(position).getNumber()))) {
        holder.track_number.setText(String.valueOf(getItem(position).getNumber()));
      }

      // The click reports the position given to this bind, and looks up the item at that index
      // when tapped.
      holder.songMainLayout.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (listener != null) {
                listener.onItemClick(
                    AlbumArtistArrayAdapter.this, position, getItem(position));
              }
            }
          });

      holder.songMainLayout.setOnLongClickListener(
          new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
              if (listener != null) {
                listener.onItemLongClick(
                    AlbumArtistArrayAdapter.this, position, getItem(position));
              }
              // Returning true consumes the long press, so the plain click does not also fire.
              return true;
            }
          });
    } catch (Exception e) {
      // A failure mid-bind leaves the row partly bound instead of crashing the list.
      e.printStackTrace();
    }
  }

  @Override
  public String getSectionText(int position) {
    try {
      // Artist adapter: either inside one of the artist's albums, or the artist's own list,
      // each with its own sort option.
      if (albumOrArtist.equalsIgnoreCase(Constants.artistTag)) {
        // A value of -1 or below means no album is open inside the artist.
        if (Constants.currentlySelectedAlbumInArtist > -1) {
          // if sort by number
          if (MusicService.localDataBase.getString("sort_inner_artist_album_by")
              .equalsIgnoreCase("number")) {
            // Negative numbers are shown as 0, e.g. -1 gives the label "0".
            return String.valueOf(
                getItem(position).getNumber() >= 0 ? getItem(position).getNumber() : 0);
          }
          // if sort by name
          else if (MusicService.localDataBase.getString("sort_inner_artist_album_by")
              .equalsIgnoreCase("name")) {
            // First character of the title; an empty title throws, and the catch returns "".
            return getItem(position).getTitle().substring(0, 1);
          }
        } else {
          // if sort by number
          if (MusicService.localDataBase.getString("sort_inner_artist_by")
              .equalsIgnoreCase("number")) {
            return String.valueOf(
                getItem(position).getNumber() >= 0 ? getItem(position).getNumber() : 0);
          }
          // if sort by name
          else if (MusicService.localDataBase.getString("sort_inner_artist_by")
              .equalsIgnoreCase("name")) {
            return getItem(position).getTitle().substring(0, 1);
          }
          // if sort by album
          else if (MusicService.localDataBase.getString("sort_inner_artist_by")
              .equalsIgnoreCase(Constants.albumTag)) {
            // Album sort labels rows by the first character of the album name.
            return getItem(position).getAlbum().substring(0, 1);
          }
        }
      } else {
        // if sort by number
        if (sortBy.equalsIgnoreCase("number")) {
          return String.valueOf(
              getItem(position).getNumber() >= 0 ? getItem(position).getNumber() : 0);
        }
        // if sort by name
        else if (sortBy.equalsIgnoreCase("name")) {
          return getItem(position).getTitle().substring(0, 1);
        }
      }

      // Fallback when the sort preference matches none of the checked options.
      return getItem(position).getTitle().substring(0, 1);
    } catch (Exception e) {
      e.printStackTrace();
      // Empty label on any failure, such as a null preference value or empty title.
      return "";
    }
  }
}
