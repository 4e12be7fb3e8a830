package app.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.d0_2;

import java.util.ArrayList;

/**
 * Pages come from fragments in the order they were added. c() returns the list size.
 */
public final class FragmentListPagerAdapter extends d0_2 {
    
    public ArrayList fragments = new ArrayList<>();
    
    public FragmentListPagerAdapter(final FragmentManager fremgentManager) {
        super(fremgentManager);
    }
    
    @Override
    public final int c() {
        return fragments.size();
    }

    @Override
    public final Fragment k(final int index) {
        // index must be between 0 and size - 1. The raw list needs the cast.
        return (Fragment) fragments.get(index);
    }
    
    public final void addFragment(final Fragment fragment) {
        fragments.add(fragment);
    }
        
}
