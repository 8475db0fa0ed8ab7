/*
 * Supplies three pages to a ViewPager: the user's own themes and two community theme lists, one
 * set to top and one to latest through a KEY_TYPE argument. getItem builds each fragment and
 * stores it in a field, so the hosting screen can reach it through the getters.
 */
package com.fortysevendeg.ninecardslauncher.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fortysevendeg.ninecardslauncher.fragments.ListCommunityThemesFragment;
import com.fortysevendeg.ninecardslauncher.fragments.ListMyThemesFragment;

import roboguice.fragment.RoboFragment;

public class ThemesPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The array order fixes page positions (0 my themes, 1 top, 2 new), and getCount is its
	 * length, 3.
	 */
	private static String[] titles = { "mythemes", "top", "new" };

    private ListMyThemesFragment myThemesFragment;

    private ListCommunityThemesFragment topFragment;

    private ListCommunityThemesFragment newFragment;

	public ThemesPagerAdapter(FragmentManager fm) {
		super(fm);
	}

    /**
     * The getters return null until getItem has built that page, since only getItem sets these
     * fields.
     */
    public ListMyThemesFragment getMyThemesFragment() {
        return myThemesFragment;
    }

    public ListCommunityThemesFragment getTopFragment() {
        return topFragment;
    }

    public ListCommunityThemesFragment getNewFragment() {
        return newFragment;
    }

    @Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Fragment getItem(int position) {
        // Stays null for any position outside 0 to 2, and null is then returned.
        RoboFragment fragment = null;
		if (position == 0) {
            myThemesFragment = new ListMyThemesFragment();
            fragment = myThemesFragment;
		} else if (position == 1) {
            topFragment = new ListCommunityThemesFragment();
            Bundle data = new Bundle();
            data.putString(ListCommunityThemesFragment.KEY_TYPE, ListCommunityThemesFragment.KEY_TOP);
            topFragment.setArguments(data);
            fragment = topFragment;
        } else if (position == 2) {
            // The "new" page lists the latest themes.
            newFragment = new ListCommunityThemesFragment();
            Bundle data = new Bundle();
            data.putString(ListCommunityThemesFragment.KEY_TYPE, ListCommunityThemesFragment.KEY_LATEST);
            newFragment.setArguments(data);
            fragment = newFragment;
        }
        return fragment;
	}

}
