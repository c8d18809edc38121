package com.zalrarix.pokegenie.raidCord;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * The two pages of the raid screen: 0 the raid list (RaidCordRaidSection), 1 hosting
 * (RaidCordHostSection). Each section gets the raid fragment as its callback before its view is
 * created; the host section is announced here (it stashes what it gets until its view exists), the
 * raid list announces itself once its list is set up.
 */
public class RaidSlidePagerAdapter extends FragmentStateAdapter {
    private static final int NUM_PAGES = 2;

    private final RaidCordFragment raidCordFragment;

    public RaidSlidePagerAdapter(FragmentActivity fa, RaidCordFragment fragment) {
        super(fa);
        raidCordFragment = fragment;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            RaidCordRaidSection section = new RaidCordRaidSection();
            section.callback = raidCordFragment;
            return section;
        }
        RaidCordHostSection section = new RaidCordHostSection();
        section.callback = raidCordFragment;
        raidCordFragment.createdHostSection(section);
        return section;
    }

    @Override
    public int getItemCount() {
        return NUM_PAGES;
    }
}
