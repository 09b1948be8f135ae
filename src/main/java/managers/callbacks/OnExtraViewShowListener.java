/*
 * Lets a container ask its owner to swap between two views in either direction: one view goes out
 * and the other comes in.
 */
package managers.callbacks;

import android.view.View;

/**
 * Shows and hides the panels of the extra view container. toView is added INVISIBLE, and the
 * listener reveals it.
 */
public interface OnExtraViewShowListener
{
	 void showExtraView(View fromView, View toView);
	 void hideExtraView(View fromView, View toView);
}
