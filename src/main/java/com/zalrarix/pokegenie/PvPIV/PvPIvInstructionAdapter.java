/*
 * Supplies instruction pages to a RecyclerView, binding a title and a body string for each
 * position from two parallel resource arrays. The page count comes from the caller and can exceed
 * the three defined texts. Positions past the end repeat the last page.
 */
package com.zalrarix.pokegenie.PvPIV;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.R;

/**
 * Pages of the PvP IV instructions.
 */
public class PvPIvInstructionAdapter extends RecyclerView.Adapter<PvPIvInstructionAdapter.PageHolder> {

    /**
     * TITLES and TEXTS are parallel: index i of each belongs to the same page, so they must keep
     * the same length and order.
     */
    private static final int[] TITLES = {R.string.pvp_ins_title_1, R.string.pvp_ins_title_2, R.string.pvp_ins_title_3};
    private static final int[] TEXTS = {R.string.pvp_ins_text_1, R.string.pvp_ins_text_2, R.string.pvp_ins_text_3};

    private final Context mContext;
    private final int pages;

    public PvPIvInstructionAdapter(Context context, int pages) {
        mContext = context;
        this.pages = pages;
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView text;

        PageHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.page_title);
            text = itemView.findViewById(R.id.page_content);
            // The shared page layout's footer is hidden on every page built here.
            itemView.findViewById(R.id.page_footer).setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.tools_instruction_page, parent, false);
        // Each page takes the parent's width when it is known. Before the parent is measured its
        // width is 0, and the page falls back to MATCH_PARENT.
        v.getLayoutParams().width = parent.getWidth() > 0 ? parent.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        return new PageHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // Clamped so that a position beyond the arrays reuses the last entry; with pages = 5,
        // positions 3 and 4 both show index 2.
        int page = Math.min(position, TITLES.length - 1);
        holder.title.setText(TITLES[page]);
        holder.text.setText(TEXTS[page]);
    }

    @Override
    public int getItemCount() {
        // The count comes from the constructor, not from the array lengths.
        return pages;
    }
}
