/*
 * One callback reports a touch event together with the view it fell outside of.
 */
package managers.callbacks;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch that landed outside view (an expanded menu), so the owner can close it.
 */
public interface OnTouchOutsideViewListener
{
	 void onTouchOutside(View view, MotionEvent event);
}
