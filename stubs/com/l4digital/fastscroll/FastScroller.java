// Stand-in for com.l4digital.fastscroll.FastScroller (L4 Digital's FastScroll library), which no
// registry serves. Written from the app's callers, which use only its SectionIndexer: the list and
// grid adapters implement it to name the section (the bubble text) of an adapter position.
package com.l4digital.fastscroll;

/**
 * Not a View here, unlike the library's FastScroller.
 */
public class FastScroller {

    /** Gives the section text shown for an adapter position while fast scrolling. */
    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
