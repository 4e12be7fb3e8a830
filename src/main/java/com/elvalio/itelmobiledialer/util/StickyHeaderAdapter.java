package com.elvalio.itelmobiledialer.util;

/**
 * A list adapter whose row can be removed (after the user confirms).
 */
public interface StickyHeaderAdapter {
    void remove(int position);
}
