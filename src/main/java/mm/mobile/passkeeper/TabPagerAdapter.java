/*
 * Serves fragments registered through addPage to a ViewPager, keyed by position in two
 * SparseArrays holding each page and its tab title. getCount is the number of registered pages, so
 * positions are expected to run from 0 without gaps. getFavoritesPage reads position 0 and
 * getAllPage reads position 1, and each casts to its fragment type.
 */
package mm.mobile.passkeeper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

class TabPagerAdapter extends FragmentPagerAdapter {

    private SparseArray<Fragment> fragments;
    private SparseArray<String> titles;

    TabPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new SparseArray<>();
        titles = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int position) {
        // Null for a position that was never added.
        return fragments.get(position);
    }

    void addPage(int position, Fragment fragment, String title) {
        // Adding at an existing position replaces both the fragment and its title without changing
        // the count.
        fragments.put(position, fragment);
        titles.put(position, title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    AllFragment getAllPage() {
        // Throws ClassCastException if position 1 holds another fragment type.
        return ((AllFragment) fragments.get(1));
    }

    FavoritesFragment getFavoritesPage() {
        return ((FavoritesFragment) fragments.get(0));
    }
}
