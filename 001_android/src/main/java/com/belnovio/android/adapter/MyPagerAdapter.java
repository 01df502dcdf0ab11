package com.belnovio.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of fragments with a title each, in the same order.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> _fragments;
	private final List<String> _titles;

	public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
		super(fm);
		_fragments = fragments;
		_titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return _fragments.get(position);
	}

	@Override
	public int getCount() {
		return _fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return _titles.get(position);
	}
}
