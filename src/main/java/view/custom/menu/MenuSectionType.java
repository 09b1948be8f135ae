package view.custom.menu;

/**
 * The sections of the side menu; each section reports one of these so the menu can find it.
 */
public enum MenuSectionType {
    THEME,
    DESIGN,
    FILES,
    PLAYBACK,
    GENERAL,
    RADIO,
    CAST,
    PROMO,
    MORE
}
