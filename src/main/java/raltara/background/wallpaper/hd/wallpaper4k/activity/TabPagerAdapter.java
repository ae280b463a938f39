/*
 * Adds tab titles to the list-backed pager adapter: the page at position i is titled by
 * titles.get(i). Both lists are kept as passed, so the caller must give them the same length and
 * order.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import brivanor.system.wallpaper.viewpage.FragmentListAdapter;

/**
 * Pages of a tabbed screen, each with its tab's title (same order as the pages).
 */
public class TabPagerAdapter extends FragmentListAdapter {
    private final List<String> titles;

    public TabPagerAdapter(FragmentManager manager, ArrayList<Fragment> fragments, List<String> titles) {
        super(manager, fragments);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A titles list shorter than the fragment list throws IndexOutOfBoundsException for the
        // pages that have no title.
        return titles.get(position);
    }
}
