/*
 * Serves a caller-supplied list of fragments to a ViewPager, with page i being arrFrag.get(i). The
 * list is stored without copying, so the caller's changes are what the adapter reads.
 */
package com.cyvazo.adpters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class VpAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> arrFrag = null;

    public VpAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        arrFrag = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return arrFrag.get(position);
    }

    @Override
    public int getCount() {
        return arrFrag.size();
    }
}
