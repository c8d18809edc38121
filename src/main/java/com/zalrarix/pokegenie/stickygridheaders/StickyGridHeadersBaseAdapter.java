package com.zalrarix.pokegenie.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter whose items are split into sections, each with a header, for
 * StickyGridHeadersGridView. Item positions are the plain positions of the items, headers left
 * out.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {
    int getNumHeaders();

    int getCountForHeader(int header);

    View getHeaderView(int header, View convertView, ViewGroup parent);
}
