package com.elvalio.itelmobiledialer.ims;

import androidx.viewpager.widget.ViewPager;

/** A new options page hides the keyboard, which would cover it. */
public final class OptionsPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final MessageFragment fragment;

    public OptionsPageChangeListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        fragment.inputMethodManager.hideSoftInputFromWindow(fragment.messageInput.getWindowToken(), 0);
    }
}
