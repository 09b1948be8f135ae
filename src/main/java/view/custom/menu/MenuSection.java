package view.custom.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import view.containers.ExtraViewContainer;

/**
 * One collapsible section of the side menu (ModularMenuView).
 */
public interface MenuSection {

    MenuSectionType getSectionType();

    /**
     * Builds the section's view (header plus its content container); the caller adds it to
     * parent.
     */
    View createView(Context context, ViewGroup parent);

    void setExtraViewContainer(ExtraViewContainer extraViewContainer);

    /** Re-reads the stored values the section's rows show. */
    void updateState();

    boolean isExpanded();

    void setExpanded(boolean expanded);

    int getTitleResId();
}
