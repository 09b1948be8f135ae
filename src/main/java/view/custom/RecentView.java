package view.custom;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import managers.UI.PlayerUiHelper;
import managers.callbacks.OnAdapterItemClickListener;
import managers.data.ArrayHelper;
import managers.data.MusicPlayingHelper;
import managers.data.SongsQueryManager;
import managers.data.database.LocalDataBase;

import objects.Constants;
import objects.Song;

import view.adapters.grid.RecentGridAdapter;
import view.containers.RecyclerContainer;
import view.custom.menu.MenuSectionType;

public class RecentView
        extends
        RelativeLayout
        implements
        OnAdapterItemClickListener {

    private static final String TAG = RecentView.class.getName();

    public RelativeLayout recentsContainer;
    public ImageView close;
    public RecentGridAdapter recentGridAdapter;

    private RecyclerView recentGridRecycler;
    private LinkedList<String> recentList;

    public RecentView(Context context) {
        super(context);
        this.init();
    }

    public RecentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public RecentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    /**
     * Init widget when instantiated
     */
    private void init() {

        inflate(getContext(), R.layout.view_recents, this);

        recentsContainer = findViewById(R.id.recents_container);
        close = findViewById(R.id.dismiss_recent);
        recentGridRecycler = findViewById(R.id.recent_grid);

        try {
            // A stored theme colour of 0 picks the darkening tint; any other value picks the
            // lightening tint. Failures are logged and leave the default background.
            if(MusicService.localDataBase.getInt("main_theme_color")==0)
                setPlainBackColor(ContextCompat.getColor(getContext(), R.color.darken_screen_light));
            else
                setPlainBackColor(ContextCompat.getColor(getContext(), R.color.lighten_screen_light));
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Toggle the recents visibility
        close.setOnClickListener(v -> {
            try {
                // Flips the stored hide flag, then rebuilds the main list so the recents show or
                // hide.
                MusicService.localDataBase.putBoolean("hide_recent", !MusicService.localDataBase.getBoolean("hide_recent"));
                ((Main) getContext()).mainPage.setListAdapter(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ((Main) getContext()).menuView.updateSection(MenuSectionType.DESIGN);
        });
    }

    /**
     * Tints the recents container background
     * @param color to apply (primary, secondary...)
     */
    public void setPlainBackColor(int color) {

        // This creates the shared database if it is missing, although this method itself does not
        // use it.
        if (MusicService.localDataBase == null)
            MusicService.localDataBase = new LocalDataBase(getContext());

        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.white_rounded_more));
        DrawableCompat.setTint(drawable, color);

        recentsContainer.setBackground(drawable);

    }

    /**
     * Updating recent grid
     * @param force reload the recent list even if it is already loaded
     */
    public void setRecentGridAdapter(boolean force) {

        try {

            // The list is reloaded only when forced or when nothing is loaded yet; otherwise the
            // cached ids are shown again.
            if (force || recentList==null || recentList.isEmpty()) {
                recentList = SongsQueryManager.getRecentMusicTracks(getContext());

                // No songs left for the recent ids
                LinkedList<Song> songs = ArrayHelper.getSongsFromIds(recentList);

                // When none of the recent ids match a song that still exists, the view stops here
                // and refreshes the design menu section instead of showing an empty grid.
                if(songs==null || songs.isEmpty()) {
                    ((Main) getContext()).menuView.updateSection(MenuSectionType.DESIGN);
                    return;
                }
            }

            if (recentList != null && recentList.size() > 0) {

                recentGridAdapter = new RecentGridAdapter(getContext(), this, R.layout.item_recent_tile, recentList);

                // Four-column grid in portrait, a linear list otherwise
                if (MusicPlayingHelper.getScreenOrientation(new WeakReference<>((Main) getContext())) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    recentGridRecycler.setLayoutManager(new RecyclerContainer.WrapContentGridLayoutManager(getContext(), 4));
                    recentGridRecycler.setAdapter(recentGridAdapter);
                    recentGridRecycler.setItemAnimator(null);
                }
                else {
                    recentGridRecycler.setLayoutManager(new RecyclerContainer.WrapContentLinearLayoutManager(getContext()));
                    recentGridRecycler.setAdapter(recentGridAdapter);
                    recentGridRecycler.setItemAnimator(null);
                }

                close.setColorFilter(Constants.primaryColor);
                // The position in the click maps straight to the loaded id list, so the adapter
                // and recentList must stay in step.
                recentGridAdapter.notifyItemRangeChanged(0, recentList.size());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * onItemClick go to the clicked song's album
     * @param adapter of the item clicked
     * @param position of the item in the list
     * @param extra object that was assigned to the item
     */
    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object extra) {

        try {

            // Looks up the song again from its stored id at click time; a missing song or position
            // is caught and logged.
            final Song song = ArrayHelper.getSongFromId(recentList.get(position));

            PlayerUiHelper.goSelectedSongAlbum(new WeakReference<>((Main) getContext()), song, true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the context itself if it is an Activity, otherwise unwraps context wrappers
     *
     * @param context to start from
     * @return the Activity found, or null
     */
    private Activity scanForActivity(Context context) {

        if (context == null)
            return null;
        else if (context instanceof Activity)
            return (Activity) context;
        else if (context instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) context).getBaseContext());

        return null;
    }

    /**
     * onItemLongClick does nothing
     * @param adapter the RecyclerView adapter
     * @param position of the item in the list
     * @param extra variable assigned to the clicked item
     * @return always true
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object extra) {
        // Returning true consumes the long press so that no further handling follows.
        return true;
    }

}
