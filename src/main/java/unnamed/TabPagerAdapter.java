/*
 * Feeds a ViewPager from a fixed list of fragments and a parallel array of titles. Position
 * indexes both, so titles needs at least as many entries as there are fragments.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter{

	private List<BaseFragment> fragments;
	private String[] titles = new String[0];

	public TabPagerAdapter(FragmentManager fm, List<BaseFragment> fragments, String[] titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override public Fragment getItem(int position) {

		// Returns the stored instance rather than creating a new fragment.
		return fragments.get(position);
	}

	@Override public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

}
