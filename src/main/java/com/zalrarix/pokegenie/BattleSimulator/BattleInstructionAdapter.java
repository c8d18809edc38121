/*
 * Supplies up to three instruction pages to a RecyclerView, each page taking its title and text
 * strings from the parallel TITLES and TEXTS arrays at its position. The constructor clamps the
 * page count to 0 to 3, so onBindViewHolder never indexes past the arrays. onCreateViewHolder
 * sizes every page to the list's width.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.R;

/**
 * The pages of the battle simulator instructions (shown in a horizontal, page-snapping list).
 */
public class BattleInstructionAdapter extends RecyclerView.Adapter<BattleInstructionAdapter.PageHolder> {
    static final int[] TITLES = {R.string.battle_ins_title_1, R.string.battle_ins_title_2, R.string.battle_ins_title_3};
    static final int[] TEXTS = {R.string.battle_ins_text_1, R.string.battle_ins_text_2, R.string.battle_ins_text_3};

    final Context context;
    final int pageCount;

    public BattleInstructionAdapter(Context context, int pageCount) {
        this.context = context;
        // Example: 5 gives 3, -1 gives 0, and 2 shows only the first two pages.
        this.pageCount = Math.min(Math.max(pageCount, 0), TITLES.length);
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;

        PageHolder(View view) {
            super(view);
            title = view.findViewById(R.id.battle_ins_title);
            text = view.findViewById(R.id.battle_ins_text);
        }
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the view layout params from the
        // parent, which the width change below relies on.
        View view = LayoutInflater.from(context).inflate(R.layout.battle_ins_page, parent, false);
        // one page fills the list's width
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Before the list is measured its width is 0, so MATCH_PARENT is used instead of building
        // a zero-width page.
        params.width = parent.getMeasuredWidth() > 0 ? parent.getMeasuredWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(params);
        return new PageHolder(view);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        holder.title.setText(context.getString(TITLES[position]));
        holder.text.setText(context.getString(TEXTS[position]));
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }
}
