/*
 * Provides the base page view that the app's tabbed pages extend. Each constructor inflates a
 * shared layout with a header card, back button, icon, title and a RecyclerContainer, and wires
 * the back button to the hosting Activity. Subclasses override restartViews, which onResume calls,
 * and the adapter-click and autoPlay hooks, whose defaults do nothing or return false. onPause
 * stores the recycler state in bundleRecyclerViewState so that a subclass can restore it after it
 * rebuilds its adapter. Most getters cast the context to Main to reach views that all pages share,
 * so the page must be built with a Main context.
 */
package view.pages;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.yarolegovich.lovelydialog.LovelyCustomDialog;

import managers.UI.Design;
import managers.callbacks.MusicCallback;
import managers.callbacks.OnAdapterItemClickListener;

import objects.Constants;

import view.containers.CustomCardView;
import view.containers.ExtraViewContainer;
import view.containers.InnerContainerView;
import view.containers.RecyclerContainer;
import view.containers.SlidingUpPanelLayout;
import view.custom.FoldersSelectionScanView;
import view.custom.PlaylistCreationView;
import view.custom.ToolbarHeaderView;

public class BasePage extends RelativeLayout implements OnAdapterItemClickListener, MusicCallback {
    /**
     * Private, so subclasses declare their own TAG; code in this class (selectSong,
     * GestureListener) always logs and passes this class's name, even when running on a GenrePage
     * or MainPage.
     */
    private String TAG = BasePage.class.getName();

    public ExtraViewContainer extraViewContainer;
    public FrameLayout baseFragmentContainer;

    public LinearLayout fragmentHeader;
    public ImageView fragmentHeaderBack;
    public ImageView fragmentHeaderIcon;
    public TextView fragmentHeaderTitle;
    public RecyclerContainer recyclerContainer;
    public CustomCardView fragmentHeaderCard;

    public FrameLayout playlistRearrangeContainer;

    /**
     * Written by onPause and by MainPage before it swaps adapters; read back through
     * recyclerContainer.restoreState by the subclasses.
     */
    public Bundle bundleRecyclerViewState;
    public LovelyCustomDialog lovelyCustomDialog;

    public BasePage(Context context) {
        super(context);
        init();
    }

    public BasePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, before any subclass field initialisers, so an override here
     * cannot rely on subclass fields.
     */
    protected void init() {
        try {
            inflate(getContext(), R.layout.fragment_base_container, this);

            baseFragmentContainer = findViewById(R.id.base_fragment_container);
            // Only the dark theme keeps the layout's own background; in the light theme it is
            // cleared.
            if (baseFragmentContainer != null && !Design.isDark()) {
                baseFragmentContainer.setBackground(null);
            }

            fragmentHeaderCard = findViewById(R.id.fragment_base_header_card);
            fragmentHeader = findViewById(R.id.fragment_base_header);
            fragmentHeaderBack = findViewById(R.id.fragment_base_back);
            fragmentHeaderIcon = findViewById(R.id.fragment_base_header_icon);
            fragmentHeaderTitle = findViewById(R.id.fragment_base_title);
            recyclerContainer = findViewById(R.id.recycler_container);
            playlistRearrangeContainer = findViewById(R.id.playlist_rearrange_container);


            // If the layout has no back view this throws; the outer catch absorbs it, so the
            // fields found above stay set.
            fragmentHeaderBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The context may be a ContextWrapper rather than the Activity itself, so
                        // it is unwrapped first; a null result throws here and is only logged.
                        scanForActivity(getContext()).onBackPressed();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Hook that onResume calls; empty here, and each subclass uses it to (re)build its list.
     */
    public void restartViews() {}

    public void onPause(){
        // Saves scroll and layout state so that restartViews can restore it after the adapter is
        // recreated.
        try{if(recyclerContainer!=null)bundleRecyclerViewState=recyclerContainer.saveState();}catch (Exception ex){ex.printStackTrace();}
    }

    public void onResume(){
        restartViews();
    }

    @Override
    public void continueLoad(int which, Object object) {

    }

    @Override
    public void onItemClick(RecyclerView.Adapter<?> adapter, int position, Object object) {

    }

    /**
     * Returning false leaves the long click unconsumed; both subclasses override this and return
     * true.
     */
    @Override
    public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, int position, Object object) {
        return false;
    }
    public void selectSong() {
        // Skips the call unless a song is chosen to play and a current list exists, so Main is
        // never asked to highlight against a null list.
        if (Constants.selectedSongToPlay != null && MusicService.currentSongsList != null) {
            Log.d(TAG, "selectSong");
            ((Main) getContext()).selectCurrentSongInRelevantList(TAG);
        }
    }

    /**
     * Default of false makes MainPage.setListAdapter fall through to selectSong.
     */
    public boolean autoPlay() {
        return false;
    }


    public ToolbarHeaderView getToolbarHeaderView() {
        return ((Main) getContext()).toolbarHeaderView;
    }

    public SlidingUpPanelLayout getSlidingUpPanel() {
        return ((Main) getContext()).slidingLayout;
    }

    /**
     * Returns null instead of throwing when the cast or lookup fails; GenrePage relies on the
     * later NullPointerException to fall back to its grid.
     */
    public InnerContainerView getInnerContainerView() {
        try {
            return ((Main) getContext()).innerContainerView;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ExtraViewContainer getExtraViewContainer() {
        try {
            return ((Main) getContext()).extraViewContainer;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public PlaylistCreationView getPlaylistCreationView() {
        return getExtraViewContainer().getPlaylistCreationView();
    }

    public FoldersSelectionScanView getFoldersSelectionScanView() {
        return getExtraViewContainer().getFoldersSelectionScanView();
    }

    public ViewPager getFragmentViewPager() {
        return ((Main) getContext()).viewPager;
    }

    /**
     * Returns the resource string unchanged unless whichPitch is LOVE; then every "432" becomes
     * "528", so "Tuned to 432 Hz" reads "Tuned to 528 Hz".
     */
    public String getStringByVersion(int stringId) {
        String lookup = getContext().getString(stringId);
        if (Constants.whichPitch != Constants.SWITCH_PITCH.NONE.getValue()) {
            if (Constants.whichPitch == Constants.SWITCH_PITCH.LOVE.getValue()) {
                return lookup.replaceAll("432", "528");
            }
        }
        return lookup;
    }

    /**
     * Walks the base-context chain recursively until it reaches an Activity; returns null for a
     * null context or a chain with no Activity.
     */
    public Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }

    /**
     * Inner (non-static) class so it can log with the enclosing page's TAG.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Compared against MotionEvent coordinates in pixels and fling velocity in pixels per
         * second.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is what lets GestureDetector go on to report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // A swipe must be mostly horizontal and pass both thresholds: diffX 150, diffY 40,
                // velocityX 300 logs "Swipe Right" and returns true; diffX 80 fails the distance
                // test and returns false.
                if (Math.abs(diffX) > Math.abs(diffY)
                        && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        Log.d(TAG, "Swipe Right");
                    } else {
                        Log.d(TAG, "Swipe Left");
                    }
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    }
}
