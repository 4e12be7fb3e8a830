package com.elvalio.itelmobiledialer.ims;

import com.google.android.material.tabs.TabLayout;

/** A tap on an options tab opens that option (the camera, or the pager page). */
public final class OptionsTabListener implements TabLayout.OnTabSelectedListener {
    private final MessageFragment fragment;

    public OptionsTabListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        MessageFragment.showMediaOption(fragment, tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        MessageFragment.showMediaOption(fragment, tab.getPosition());
    }
}
