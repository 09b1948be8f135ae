/*
 * Holds fifteen captured values (five Views, three SwitchCompat switches, two TextViews, two
 * booleans, an int, a float and a Runnable) so they can run later as a Runnable. Its run method
 * passes them, in constructor order, to AlertHelper's static _lambda$showAdvancedAudioSettings$25.
 */
package managers.UI;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public final /* synthetic */ class AlertHelper$$ExternalSyntheticLambda3
        implements Runnable {
    public final /* synthetic */ View f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ float f$2;
    public final /* synthetic */ View f$3;
    public final /* synthetic */ SwitchCompat f$4;
    public final /* synthetic */ View f$5;
    public final /* synthetic */ TextView f$6;
    public final /* synthetic */ View f$7;
    public final /* synthetic */ SwitchCompat f$8;
    public final /* synthetic */ SwitchCompat f$9;
    public final /* synthetic */ boolean f$10;
    public final /* synthetic */ TextView f$11;
    public final /* synthetic */ boolean f$12;
    public final /* synthetic */ View f$13;
    public final /* synthetic */ Runnable f$14;

    /**
     * Each argument goes into the final field of the same position, so the captured values cannot
     * change after construction.
     */
    public /* synthetic */ AlertHelper$$ExternalSyntheticLambda3(View view, int n, float f, View view2, SwitchCompat switchCompat, View view3, TextView textView, View view4, SwitchCompat switchCompat2, SwitchCompat switchCompat3, boolean bl, TextView textView2, boolean bl2, View view5, Runnable runnable) {
        this.f$0 = view;
        this.f$1 = n;
        this.f$2 = f;
        this.f$3 = view2;
        this.f$4 = switchCompat;
        this.f$5 = view3;
        this.f$6 = textView;
        this.f$7 = view4;
        this.f$8 = switchCompat2;
        this.f$9 = switchCompat3;
        this.f$10 = bl;
        this.f$11 = textView2;
        this.f$12 = bl2;
        this.f$13 = view5;
        this.f$14 = runnable;
    }

    @Override
    public final void run() {
        // Argument order must match the target's parameter list exactly. Several arguments share a
        // type, so a swap would still compile but would pass the wrong view or flag.
        AlertHelper._lambda$showAdvancedAudioSettings$25(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14);
    }
}
