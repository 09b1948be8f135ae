/*
 * Binds artist entries to tiles or list rows, labelling each with the artist name and, in list
 * mode, an album-count badge. It also loads either an artist image or the song's own art through
 * Glide. The full constructor precomputes one album count per item into a list that is read by
 * position during binding, while the mini constructor fills that list with zeros. The
 * artist_as_list setting is read from MusicService.localDataBase on every bind and decides both
 * whether the count appears and whether the image is hidden. The static applyBadgePillStyle is
 * also called by the album and genre adapters to style their count badges.
 */
package view.adapters.grid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.SongsMetaDataHelper;

import objects.Constants;
import objects.Song;

public class ArtistGridAdapter extends AdvancedGridAdapter {
    private String TAG = ArtistGridAdapter.class.getName();
    /**
     * Album counts indexed in parallel with the adapter items. Only the constructors fill it, so
     * it reflects the items as they were at construction.
     */
    private List<Integer> albumsInArtist=new ArrayList<>();

    public ArtistGridAdapter(final Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects) {
        super(context, listener, resource, objects,true);
        this.mini = false;

        try {
            for (int x = 0; x < objects.size(); x++) {
                // Makes one countArtistAlbums call per item up front, so binding reads a stored
                // number instead of counting on every scroll.
                albumsInArtist.add(ArrayHelper.countArtistAlbums(getItem(x).getArtist()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Mini mode skips counting albums; every artist gets a count of 0.
    public ArtistGridAdapter(final Context context, OnAdapterItemClickListener listener, int resource, LinkedList<String> objects, boolean mini) {
        super(context, listener, resource, objects, true);
        this.mini = mini;

        for (int x = 0; x < objects.size(); x++) {
            albumsInArtist.add(0);
        }
    }
    @Override
    public AdvancedGridAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every artist item, mini or not, uses the song tile layout, sized by decideDimensions.
        View itemView  = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_tile, parent, false);

        decideDimensions(itemView,viewType);
        return new ViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final AdvancedGridAdapter.ViewHolder holder, final int position) {
        try {
            super.onBindViewHolder(holder, position);

            holder.moreButtonAltContainer.setVisibility(mini ? View.GONE : View.VISIBLE);
            holder.songText.setText(getItem(position).getArtist());
            // The count is touched only in list mode; outside it, this method leaves the badge as
            // the shared binding set it.
            if (MusicService.localDataBase.getBoolean("artist_as_list")) {
                holder.count.setVisibility(mini ? View.GONE : View.VISIBLE);
                // The plural is used only above one: 1 gives "1 album" and 3 gives "3 albums".
                // Mini zeros would read "0 album", but mini keeps the badge hidden.
                holder.count.setText(albumsInArtist.get(position) + ((albumsInArtist.get(position) > 1) ? " albums" : " album"));

                applyBadgePillStyle(holder.count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOneTimeViewAlbumCover(ImageView songAlbumArt, Song song) {

        if (MusicService.localDataBase.getBoolean("artist_as_list")) {
            songAlbumArt.setVisibility(View.GONE);
        } else {
            songAlbumArt.setVisibility(View.VISIBLE);
            try {

                String[] artistImageExtras = new String[2];
                try {
                    // If this throws, artistImageExtras stays a two-slot array of nulls, so the
                    // song's own art is used below.
                    artistImageExtras = SongsMetaDataHelper.getArtistImageExtras(song.getArtist()  );
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The song's art is the default. A non-empty first entry from the artist extras
                // replaces it.
                Object artistThumb = song.getAlbumArtForDisplay(false);
                if (artistImageExtras != null && artistImageExtras[0] != null && artistImageExtras[0].length() > 0) {
                    artistThumb = artistImageExtras[0];
                }
                Log.d(TAG,"setOneTimeViewAlbumCover artistThumb: "+artistThumb);

                // Staggered grids center-crop the image. The plain grid applies no crop transform
                // and caches all variants on disk.
                if (MusicService.localDataBase.getBoolean("staggered_grid")){
                    Glide.with(getContext()).clear(songAlbumArt);
                    Glide.with(getContext()).load(artistThumb)

                            .thumbnail(0.1f)
                            .placeholder(R.drawable.default_thumb)
                            .error(R.drawable.default_thumb)
                            .centerCrop()
                            .into(songAlbumArt);
                }else {
                    Glide.with(getContext()).clear(songAlbumArt);
                    Glide.with(getContext()).load(artistThumb)
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.default_thumb)
                            .error(R.drawable.default_thumb)
                            .into(songAlbumArt);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getSectionText(int position) {
        try{
            return getItem(position).getArtist().substring(0, 1);
        } catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    // Softly tinted badge pill for count labels: tints only the badge
    // background with the primary colour and sets a contrasting text colour.
    public static void applyBadgePillStyle(TextView badge) {
        try {
            Drawable bg = badge.getBackground();
            if (bg != null) {
                // mutate() gives this badge its own drawable state, so tinting it does not
                // recolour other views that share the same background resource.
                Drawable tinted = DrawableCompat.wrap(bg.mutate());
                // A primary colour of 0 counts as unset and selects the fallback.
                int primary = Constants.primaryColor != 0
                        ? Constants.primaryColor
                        : 0xFF969494; // fallback when no primary colour is set
                // An alpha of 51 out of 255 is 20%, which gives a faint wash of the primary colour
                // behind the text.
                DrawableCompat.setTint(tinted, ColorUtils.setAlphaComponent(primary, 51)); // 20% alpha
                badge.setBackground(tinted);
            }
            // Text colour follows the active theme.
            int themeColor = MusicService.localDataBase.getInt("main_theme_color");
            // A theme value of 0 gives white text; any other value gives black.
            badge.setTextColor(themeColor == 0 ? Color.WHITE : Color.BLACK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
