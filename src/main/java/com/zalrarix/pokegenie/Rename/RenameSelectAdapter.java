/*
 * Backs a sticky-header grid: headers supplies one header per section with its totalCount, and the
 * blocks list holds all sections' cells one after another, so the counts must add up to
 * blocks.size() for the sections to line up. updateData swaps in new lists and the two expand
 * flags, and getHeaderView reads those flags to label each toggled header.
 */
package com.zalrarix.pokegenie.Rename;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;

/**
 * The grid of blocks to pick from, in sections. Each header's totalCount is the number of blocks
 * of its section, in list order.
 */
public class RenameSelectAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {

    private final Context mContext;
    private ArrayList<RenameBlock> blocks = new ArrayList<>();
    private ArrayList<RenameHeaderToggleObject> headers = new ArrayList<>();
    private boolean ivShowAll = false;
    private boolean moveShowAll = false;

    public RenameSelectAdapter(Context context) {
        mContext = context;
    }

    /**
     * Only stores the references and does not call notifyDataSetChanged, so the grid redraws with
     * the new data only after it is notified.
     */
    public void updateData(ArrayList<RenameBlock> blocks, ArrayList<RenameHeaderToggleObject> headers, boolean ivShowAll, boolean moveShowAll) {
        this.blocks = blocks;
        this.headers = headers;
        this.ivShowAll = ivShowAll;
        this.moveShowAll = moveShowAll;
    }

    @Override
    public int getNumHeaders() {
        return headers.size();
    }

    @Override
    public int getCountForHeader(int header) {
        return headers.get(header).totalCount;
    }

    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.rename_select_header, parent, false);
        }
        RenameHeaderToggleObject obj = headers.get(header);
        ((TextView) convertView.findViewById(R.id.header_title)).setText(obj.title);
        TextView toggle = convertView.findViewById(R.id.header_toggle);
        if (obj.hasToggle) {
            // The section whose refName is "Move" follows moveShowAll; every other section with a
            // toggle follows ivShowAll. An expanded section offers "show less", a collapsed one
            // "show all".
            boolean showAll = "Move".equals(obj.refName) ? moveShowAll : ivShowAll;
            toggle.setVisibility(View.VISIBLE);
            toggle.setText(showAll ? R.string.show_less : R.string.show_all);
        } else {
            // Hidden explicitly because a recycled header view may come from a section that had a
            // toggle.
            toggle.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return blocks.size();
    }

    @Override
    public RenameBlock getItem(int position) {
        return blocks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.rename_select_cell, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.cell_text)).setText(blocks.get(position).name(mContext));
        return convertView;
    }
}
