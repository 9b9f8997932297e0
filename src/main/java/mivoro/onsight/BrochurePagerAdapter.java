/*
 * Serves a fixed list of fragments to a pager by position. The list is held as given, not copied,
 * so its size at each getCount call sets the page count.
 */
package mivoro.onsight;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a brochure, one fragment per screen.
 */
public class BrochurePagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final List<Fragment> fragments;

    public BrochurePagerAdapter(FragmentManager fragmentManager, Context context, List<Fragment> fragments) {
        super(fragmentManager);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie within the list, since List.get throws for an out-of-range index.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
