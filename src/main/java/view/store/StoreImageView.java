/*
 * An image view with rounded corners taken from a dimension resource, whose height follows from
 * its width and a width-to-height ratio, so cards keep a fixed shape whatever picture loads.
 */
package view.store;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvinix.music_pitcher.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;

public class StoreImageView extends ShapeableImageView {

    private float aspect = 1f;

    public StoreImageView(@NonNull Context context) {
        super(context);
        init();
    }

    public StoreImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StoreImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float radius = getResources().getDimension(R.dimen.store_image_radius);
        setShapeAppearanceModel(ShapeAppearanceModel.builder().setAllCornerSizes(radius).build());
    }

    // Width:height, so 16:9 is 16f / 9f.
    public void setAspect(float aspect) {
        // Non-positive values are ignored, which keeps onMeasure from dividing by zero; an
        // unchanged value skips the relayout.
        if (aspect > 0f && aspect != this.aspect) {
            this.aspect = aspect;
            requestLayout();
        }
    }

    public void setCornerRadius(float px) {
        setShapeAppearanceModel(ShapeAppearanceModel.builder().setAllCornerSizes(px).build());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Without a definite width the ratio cannot apply, so normal measurement is used.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Height ignores heightMeasureSpec; e.g. width 300 px with aspect 5 gives 60 px.
        setMeasuredDimension(width, Math.round(width / aspect));
    }
}
