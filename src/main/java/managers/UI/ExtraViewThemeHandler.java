package managers.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;

import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.google.android.material.button.MaterialButton;

import objects.Constants;
import objects.DesignPalette;

/**
 * Static helpers that recolour views from Constants.primaryColor and the stored
 * "main_theme_color"; every entry point returns quietly on a null view.
 */
public class ExtraViewThemeHandler {

    /**
     * Applique le thème au conteneur principal (gradient)
     */
    public static void applyContainerTheming(View containerView) {
        if (containerView == null) return;
        
        // Any exception while loading or tinting the gradient is printed and the container keeps
        // its previous background.
        try {
            // DrawableCompat.wrap lets setTint work on platform versions without native drawable
            // tinting.
            android.graphics.drawable.Drawable drawable = DrawableCompat.wrap(
                    ContextCompat.getDrawable(containerView.getContext(), R.drawable.gradient));
            DrawableCompat.setTint(drawable, Constants.primaryColor);
            containerView.setBackground(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applique le thème à l'en-tête (couleur harmonisée)
     */
    public static void applyHeaderTheming(View headerView) {
        if (headerView == null) return;
        
        // Mixing 50 % toward black keeps the header darker than the accent, so white header text
        // stays readable even on a light primary colour.
        int harmonizedHeaderColor = ColorUtils.blendARGB(Constants.primaryColor, Color.BLACK, 0.5f);
        headerView.setBackgroundColor(harmonizedHeaderColor);
        
        // Corriger les couleurs du texte pour le contraste avec le fond d'en-tête
        applyHeaderContentContrast(headerView);
    }

    /**
     * Corrige le contraste du texte dans l'en-tête pour rester visible
     */
    private static void applyHeaderContentContrast(View headerView) {
        if (headerView == null) return;
        
        try {
            // Parcourir tous les TextViews dans l'en-tête et les définir en blanc
            if (headerView instanceof TextView) {
                TextView textView = (TextView) headerView;
                // Préserver les compteurs existants, sinon définir en blanc
                if (textView.getId() != R.id.tabs_header_count && 
                    textView.getId() != R.id.play_list_header_count &&
                    textView.getId() != R.id.folder_header_count) {
                    textView.setTextColor(Color.WHITE);
                }
            } else if (headerView instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) headerView;
                // Recursion descends through every nested ViewGroup, so text deep inside the
                // header is reached too.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    applyHeaderContentContrast(parent.getChildAt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applique le thème à tous les textes du contenu (adaptation clair/sombre)
     */
    public static void applyTextTheming(View rootView) {
        if (rootView == null) return;
        
        try {
            applyTextRecursively(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No try/catch here: the public callers catch, so one failing child aborts the rest of the
     * walk.
     */
    private static void applyTextRecursively(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Ignorer les TextViews d'en-tête car elles sont gérées séparément
            if (!isHeaderText(textView)) {
                int color = getTextColorForCardType(view.getContext());
                textView.setTextColor(color);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                applyTextRecursively(parent.getChildAt(i));
            }
        }
    }

    /**
     * Vérifie si le TextView appartient à l'en-tête
     */
    private static boolean isHeaderText(TextView textView) {
        return textView.getId() == R.id.header_title || 
               textView.getId() == R.id.close ||
               isInHeaderContainer(textView);
    }

    /**
     * Vérifie si la vue est dans un conteneur d'en-tête
     */
    private static boolean isInHeaderContainer(View view) {
        // Walks up through every ancestor until a parent is not a View, such as the ViewRootImpl
        // at the top of the hierarchy.
        View current = (View) view.getParent();
        while (current != null) {
            int id = current.getId();
            if (id == R.id.header || 
                id == R.id.search_title_container || 
                id == R.id.folder_header) {
                return true;
            }
            if (current.getParent() instanceof View) {
                current = (View) current.getParent();
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Obtient la couleur du texte selon le type de carte (claire/sombre)
     */
    private static int getTextColorForCardType(Context context) {
        // Without a loaded database the dark colour is the default, the same as for a non-zero
        // theme.
        if (MusicService.localDataBase == null) {
            return ContextCompat.getColor(context, android.R.color.background_dark);
        }

        // Only the value 0 selects light text; any other value, including unknown ones, selects
        // dark text.
        int mainTheme = MusicService.localDataBase.getInt("main_theme_color");
        
        // mainTheme 0 = texte clair, sinon texte sombre
        if (mainTheme == 0) {
            return ContextCompat.getColor(context, android.R.color.background_light);
        } else {
            return ContextCompat.getColor(context, android.R.color.background_dark);
        }
    }

    /**
     * Obtient la couleur du texte inverse (opposée au type de carte)
     */
    public static int getTextColorForReverseCard(Context context) {
        // This default matches the reverse mapping for theme 0, not the opposite of
        // getTextColorForCardType's default, so both methods return dark when the database is
        // missing.
        if (MusicService.localDataBase == null) {
            return ContextCompat.getColor(context, android.R.color.background_dark);
        }

        int mainTheme = MusicService.localDataBase.getInt("main_theme_color");
        
        // mainTheme 0 = texte sombre, sinon texte clair
        if (mainTheme == 0) {
            return ContextCompat.getColor(context, android.R.color.background_dark);
        } else {
            return ContextCompat.getColor(context, android.R.color.background_light);
        }
    }

    /**
     * Applique le thème complet à une vue (pour tous les éléments de l'interface)
     */
    public static void applyCompleteTheming(View rootView, View headerView) {
        // Order matters: applyTextTheming recolours every TextView not recognised as header text,
        // so the header contrast pass runs again last to restore white on any header text it
        // changed.
        applyHeaderTheming(headerView);
        applyTextTheming(rootView);
        // Réappliquer le contraste de l'en-tête après l'application du texte
        applyHeaderContentContrast(headerView);
    }

    /**
     * Applique la palette au groupe de boutons des dialogues (défaut : fond clair).
     */
    public static void applyButtonGroupTheming(View btnCancel, View btnMiddle, View btnConfirm) {
        applyButtonGroupTheming(btnCancel, btnMiddle, btnConfirm, false);
    }

    /**
     * Applique la palette au groupe de boutons des dialogues.
     * @param onDark true quand le dialogue est rendu sur un fond sombre : surfaces,
     *               contours et textes utilisent alors des blancs ; sinon la palette du thème.
     */
    public static void applyButtonGroupTheming(View btnCancel, View btnMiddle, View btnConfirm, boolean onDark) {
        try {
            DesignPalette p = Design.palette();
            // Annuler : surface pleine ; bouton du milieu : contour seul ; confirmer : style CTA.
            int sBase = onDark ? 0x26FFFFFF : p.s3;
            int inkColor = onDark ? 0xFFFFFFFF : p.fg;
            int sPressed = onDark ? 0x29FFFFFF : p.s3;
            // Corner radius in dp, converted to pixels by Design for each button.
            float r = 14f;

            if (btnCancel != null) {
                btnCancel.setBackground(Design.pressable(Design.rounded(btnCancel.getContext(), sBase, r), sPressed));
                styleText(btnCancel, inkColor);
            }

            if (btnMiddle != null) {
                GradientDrawable outline = new GradientDrawable();
                outline.setCornerRadius(Design.dp(btnMiddle.getContext(), r));
                outline.setColor(Color.TRANSPARENT);
                // The middle button's fill is transparent, so only its 1.5 dp stroke and the
                // pressed overlay show.
                outline.setStroke(Design.dpi(btnMiddle.getContext(), 1.5f), onDark ? 0x40FFFFFF : p.s3);
                btnMiddle.setBackground(Design.pressable(outline, sPressed));
                styleText(btnMiddle, inkColor);
            }

            if (btnConfirm != null) {
                // Text is styled before the background is set: styleText clears any background
                // tint list, which would otherwise recolour the CTA background.
                styleText(btnConfirm, p.onConfirm);
                btnConfirm.setBackground(Design.confirm(btnConfirm.getContext(), p));
            }

            // Gaps are applied after styling so each button's margin is set once its position in
            // the parent is known.
            gap(btnCancel);
            gap(btnMiddle);
            gap(btnConfirm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Texte en casse normale sans espacement des lettres ; couleur du texte et des icônes.
     *  Retire relief/élévation/teinte Material pour que le fond dessiné reste visible. */
    private static void styleText(View b, int ink) {
        // Removing the state list animator and elevation drops the Material shadow and press lift
        // around the custom background.
        b.setStateListAnimator(null);
        b.setElevation(0f);
        // A leftover background tint would recolour the drawable just set by the caller.
        if (b.getBackgroundTintList() != null) b.setBackgroundTintList(null);
        // Non-text views only get the background cleanup; text colour, caps and icons need a
        // TextView.
        if (!(b instanceof TextView)) return;
        TextView tv = (TextView) b;
        tv.setTextColor(ink);
        tv.setAllCaps(false);
        tv.setLetterSpacing(0f);
        // MaterialButton colore son icône via iconTint — on l'aligne sur l'encre du texte.
        if (b instanceof com.google.android.material.button.MaterialButton) {
            ((com.google.android.material.button.MaterialButton) b)
                    .setIconTint(android.content.res.ColorStateList.valueOf(ink));
        }
        tv.setTypeface(Design.bold());
        androidx.core.widget.TextViewCompat.setCompoundDrawableTintList(
                tv, android.content.res.ColorStateList.valueOf(ink));
        // Both absolute and relative compound drawable arrays are tinted, since a layout may set
        // icons through either API; mutate keeps the tint from spreading to other users of the
        // same drawable.
        tintCompoundDrawables(tv.getCompoundDrawables(), ink);
        tintCompoundDrawables(tv.getCompoundDrawablesRelative(), ink);
    }

    /** Espacement entre boutons d'un LinearLayout horizontal : marge de début d'au moins
     *  10 dp, jamais appliquée au premier bouton. */
    private static void gap(View b) {
        if (b == null) return;
        if (!(b.getParent() instanceof LinearLayout)) return;
        LinearLayout ll = (LinearLayout) b.getParent();
        // Vertical groups are skipped because a start margin would shift the button sideways
        // instead of spacing it.
        if (ll.getOrientation() != LinearLayout.HORIZONTAL) return;
        if (ll.indexOfChild(b) == 0) return; // premier : jamais de déplacement.
        if (!(b.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
        int g = Design.dpi(b.getContext(), 10f);
        if (lp.getMarginStart() < g) {
            lp.setMarginStart(g);
            // setLayoutParams is needed so the parent re-lays out with the new margin.
            b.setLayoutParams(lp);
        }
    }

    private static void tintCompoundDrawables(android.graphics.drawable.Drawable[] ds, int ink) {
        if (ds == null) return;
        for (android.graphics.drawable.Drawable d : ds) {
            if (d == null) continue;
            d = DrawableCompat.wrap(d.mutate());
            DrawableCompat.setTint(d, ink);
        }
    }

    private static void tintCompoundDrawables(android.graphics.drawable.Drawable[] ds) {
        if (ds == null) return;
        for (android.graphics.drawable.Drawable d : ds) {
            if (d == null) continue;
            d = DrawableCompat.wrap(d.mutate());
            DrawableCompat.setTint(d, Color.WHITE);
        }
    }
}
