package com.elvalio.itelmobiledialer.ims;

/** Jumps to the next text row holding the search text. */
public final class SearchDownListener extends SearchUpListener {
    public SearchDownListener(MessageFragment fragment) {
        super(fragment, 1);
    }
}
