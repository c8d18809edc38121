/*
 * Builds the raid list page from its layout and forwards each user action on it to the callback:
 * the start of a scroll, pull-to-refresh, a sort change and a filter tap. Every call is guarded
 * against a null callback. The callback must be set before the view is created, because
 * onViewCreated picks the adapter's callback from it and, as its last step, reports the page and
 * its content as ready so the screen can fill dataArray. raidSegmentSelectedIndex and
 * updateFilterColor may be called from outside before the view exists and fall back quietly.
 */
package com.zalrarix.pokegenie.raidCord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Page 0 of the raid screen: the live raid list with its sort segment (popular / tier), the filter
 * button, pull-to-refresh and the "no results" note. The raid screen fills dataArray (the raids that
 * match the filter) and refreshes raidServerAdapter.
 */
public class RaidCordRaidSection extends Fragment {
    /**
     * Set by the raid screen before the view is created. If it also implements
     * RaidServerAdapterCallback, it serves as the adapter's callback too.
     */
    public RaidAdapterCallback callback = null;
    public RaidServerAdapter raidServerAdapter;
    public ListView listView;
    /**
     * Handed to raidServerAdapter when the view is created.
     */
    public ArrayList<ServerRaid> dataArray = new ArrayList<>();

    private SegmentedGroup sortSegment;
    private ImageButton filterButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.raid_cord_raid_section, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.raid_list_view);
        // The adapter gets a callback only when the screen's callback also implements
        // RaidServerAdapterCallback; otherwise it gets null.
        RaidServerAdapterCallback adapterCallback = callback instanceof RaidServerAdapterCallback
                ? (RaidServerAdapterCallback) callback : null;
        raidServerAdapter = new RaidServerAdapter(getContext(), dataArray, adapterCallback);
        listView.setAdapter(raidServerAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only leaving the idle state (a touch scroll or a fling) is reported; returning
                // to idle is not.
                if (scrollState != SCROLL_STATE_IDLE && callback != null) {
                    callback.listViewScrolled();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.raid_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (callback != null) {
                    callback.listViewPulledtoRefresh();
                }
                // The spinner is stopped at once, without waiting for whatever refresh the
                // callback starts.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        sortSegment = view.findViewById(R.id.raid_sort_segment);
        sortSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (callback != null) {
                    // The index comes from the segment's child order rather than checkedId, so it
                    // carries the 0/1 meaning documented on raidSegmentSelectedIndex.
                    callback.raidSegmentPressedAtIndex(raidSegmentSelectedIndex());
                }
            }
        });

        filterButton = view.findViewById(R.id.raid_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.filterButtonPressed();
                }
            }
        });
        // Colours the button from the current filter as soon as the button exists.
        updateFilterColor();

        // Reported last, after every view and listener is set, so the screen can fill the list and
        // read the segment index right away.
        if (callback != null) {
            callback.createdRaidSection(this);
            callback.raidContentViewCreated();
        }
    }

    /** 0: sorted by popularity, 1: by tier. */
    public int raidSegmentSelectedIndex() {
        // Before onViewCreated the segment is null, and 0 is the default.
        if (sortSegment == null) {
            return 0;
        }
        // With nothing checked, getCheckedRadioButtonId gives -1, no view is found and 0 is
        // returned.
        View checked = sortSegment.findViewById(sortSegment.getCheckedRadioButtonId());
        if (checked == null) {
            return 0;
        }
        // Position among the segment's children: with the second button checked, the result is 1.
        return sortSegment.indexOfChild(checked);
    }

    /** The filter button shows in the accent colour while a filter is set. */
    public void updateFilterColor() {
        // Does nothing while the view is not created, so the screen can call it after any filter
        // change.
        if (filterButton == null) {
            return;
        }
        int color = DATA_M.getM().raidFilterObject.hasFilter()
                ? GFun.getColorC(R.color.md_blue_600, getContext())
                : GFun.getColorC(R.color.md_grey_500, getContext());
        filterButton.setColorFilter(color);
    }
}
