/*
 * A label view that applies ProLabelView's subscription look from every constructor; the
 * three-argument constructor also installs a click listener with an empty body.
 */
package view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SubLabelView extends ProLabelView{
    private String TAG = SubLabelView.class.getName();

    public SubLabelView(Context context) {
        super(context);
        setSubscription();
    }

    public SubLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSubscription();
    }

    public SubLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSubscription();
        // Setting a listener marks the view clickable, so taps on it are handled here without any
        // action.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public void setSubscription() {
        // Delegates to ProLabelView's subscription look.
        super.setSubscription();
    }
}
