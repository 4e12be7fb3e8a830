/*
 * Backs a ViewPager with a plain list of fragments, so the page count and the fragment at each
 * position are read straight from that list.
 */
package app.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages come from fragments in the order they were added. getCount() returns the list size.
 */
public final class FragmentListPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * The list is raw, so getItem casts each entry to Fragment, and anything else stored here
     * directly fails at that cast.
     */
    public ArrayList fragments = new ArrayList<>();
    
    public FragmentListPagerAdapter(final FragmentManager fremgentManager) {
        super(fremgentManager);
    }
    
    @Override
    public final int getCount() {
        return fragments.size();
    }

    @Override
    public final Fragment getItem(final int index) {
        return (Fragment) fragments.get(index);
    }
    
    public final void addFragment(final Fragment fragment) {
        fragments.add(fragment);
    }
        
}
