/*
 * Builds a promotional panel from the view_promotion layout with three buttons: cancel, unlock and
 * buy. Each constructor inflates the layout, looks up the buttons, sets their text color from the
 * stored main_theme_color value and then wires their clicks. Every click first asks the
 * ExtraViewContainer to hide this panel, passing the pressed button. After that, unlock starts a
 * payment request through the hosting Main activity, and buy opens the URL held in the
 * share_pro_url string. Only the constructor that takes a container sets that field; the other
 * three leave it null.
 */
package view.custom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;

import view.containers.ExtraViewContainer;

public class PromoView extends RelativeLayout {

    private final String TAG = PromoView.class.getName();
    public AppCompatButton cancel,unlock,buy;
    public ExtraViewContainer extraViewContainer;
    public PromoView(Context context) {
        super(context);
        init();
    }

    public PromoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PromoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    /**
     * The only constructor that receives the container the click handlers hide the panel through.
     */
    public PromoView(Context context, ExtraViewContainer extraViewContainer) {
        super(context);
        this.extraViewContainer = extraViewContainer;
        init();
    }
    /**
     * Order matters here: the layout must be inflated into this view before findViews can find the
     * buttons, and the buttons must exist before listeners can be attached to them.
     */
    private void init() {
        inflate(getContext(), R.layout.view_promotion,this);
        findViews();
        setOnClicksAndActions();
    }

    private void findViews() {
        cancel = (AppCompatButton) findViewById(R.id.cancel);
        unlock = (AppCompatButton) findViewById(R.id.unlock);
        buy = (AppCompatButton) findViewById(R.id.buy);
        //check theme to set text color
        if (MusicService.localDataBase.getInt("main_theme_color")==0) {
            cancel.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            unlock.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));
            buy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_light));

        }else{
            cancel.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            unlock.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
            buy.setTextColor(ContextCompat.getColor(getContext(), android.R.color.background_dark));
        }

    }

    private void setOnClicksAndActions() {
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                extraViewContainer.hideView(cancel,PromoView.this);

            }
        });
        unlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden before billing starts. Any failure is caught and printed so
                // the click cannot crash the app, including a ClassCastException when the context
                // is not a Main.
                extraViewContainer.hideView(unlock,PromoView.this);
                //start the billing flow
                try {
                    ((Main)getContext()).billingManager.requestPayment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can handle the ACTION_VIEW intent, startActivity throws
                // ActivityNotFoundException and this catch prints it. The panel has already been
                // hidden by then.
                try {
                    extraViewContainer.hideView(buy,PromoView.this);
                    //open the pro version link
                    Uri uri= Uri.parse(getContext().getString(R.string.share_pro_url));
                    Intent myIntent = new Intent(Intent.ACTION_VIEW,uri);
                    getContext().startActivity(myIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }



}
