package managers.UI;

import android.content.Context;
import android.content.res.Configuration;

import com.pelvinix.music_pitcher.R;

import objects.GridFit;

/**
 * Dimensionnement des grilles d'albums en paysage : nombre de colonnes et largeur
 * de tuile calculés depuis la largeur disponible du contenu.
 */
public final class GridSizing {

    /**
     * Upper bound on landscape columns, however wide the content pane is.
     */
    private static final int MAX_COLS = 5;

    private GridSizing() { }

    /** Vrai si l'écran est en orientation paysage. */
    public static boolean landscape(Context context) {
        return context != null
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int gap(Context context) {
        return Design.dpi(context, 8f);
    }

    /**
     * Largeur disponible du content pane de l'activité, en px ; à défaut, la largeur
     * de l'écran.
     */
    public static int contentWidth(Context context) {
        android.content.Context c = context;
        try {
            // Unwraps ContextWrapper layers until an Activity is reached, so the content pane can
            // be measured even from a wrapped context.
            while (c instanceof android.content.ContextWrapper && !(c instanceof android.app.Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (c instanceof android.app.Activity) {
                android.view.View content = ((android.app.Activity) c).findViewById(android.R.id.content);
                // A width of 0 means the pane has not been laid out yet, so the display width is
                // used instead.
                if (content != null && content.getWidth() > 0) return content.getWidth();
            }
        } catch (Exception ignored) {
            // Repli sur la largeur de l'écran.
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Colonnes paysage pour le content pane actuel (bibliothèque). */
    public static int landscapeSpan(Context context) {
        // The icon size dimension sets the floor from which GridFit derives the minimum landscape
        // tile width.
        int floor = (int) context.getResources().getDimension(R.dimen.size_icon);
        return Math.min(MAX_COLS, GridFit.span(contentWidth(context), GridFit.landscapeTile(floor), gap(context), 1));
    }

    /** Largeur de tuile paysage ajustée (bibliothèque). */
    public static int landscapeTile(Context context) {
        // Tile width is computed again from the column count so the tiles and gaps fill the
        // content width.
        return GridFit.tileInColumn(contentWidth(context), landscapeSpan(context), gap(context));
    }

}
