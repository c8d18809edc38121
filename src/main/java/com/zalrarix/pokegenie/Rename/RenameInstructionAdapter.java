/*
 * Fills a horizontal pager with instruction pages. With one page it binds the intro title and text
 * and hides the footer; otherwise each position takes the matching title and text from the two
 * parallel resource arrays. Only the last page can show the footer hint, and hideFlag suppresses
 * it there.
 */
package com.zalrarix.pokegenie.Rename;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.R;

/**
 * Pages of the name generator instructions (4 pages), or its single intro page (1 page).
 * hideFlag hides the closing hint of the last page.
 */
public class RenameInstructionAdapter extends RecyclerView.Adapter<RenameInstructionAdapter.PageHolder> {

    private static final int[] TITLES = {R.string.rename_ins_title_1, R.string.rename_ins_title_2, R.string.rename_ins_title_3, R.string.rename_ins_title_4};
    private static final int[] TEXTS = {R.string.rename_ins_text_1, R.string.rename_ins_text_2, R.string.rename_ins_text_3, R.string.rename_ins_text_4};

    private final Context mContext;
    private final int pages;
    private final boolean hideFlag;

    public RenameInstructionAdapter(Context context, int pages, boolean hideFlag) {
        mContext = context;
        this.pages = pages;
        this.hideFlag = hideFlag;
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView text;
        TextView footer;

        PageHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.page_title);
            text = itemView.findViewById(R.id.page_content);
            footer = itemView.findViewById(R.id.page_footer);
        }
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.tools_instruction_page, parent, false);
        // Each page is sized to the parent's current width so one page fills the view; before the
        // parent is laid out its width is 0, and MATCH_PARENT is used instead.
        v.getLayoutParams().width = parent.getWidth() > 0 ? parent.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        return new PageHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        if (pages == 1) {
            holder.title.setText(R.string.rename_intro_title);
            holder.text.setText(R.string.rename_intro_text);
            holder.footer.setVisibility(View.GONE);
            return;
        }
        // Positions past the arrays reuse the fourth page, so a pages count above 4 repeats it
        // instead of going out of bounds.
        int page = Math.min(position, TITLES.length - 1);
        holder.title.setText(TITLES[page]);
        holder.text.setText(TEXTS[page]);
        // With pages 4 and hideFlag false, only position 3 shows the footer; the visibility is set
        // on every bind because holders are recycled.
        boolean last = position == pages - 1;
        holder.footer.setVisibility(last && !hideFlag ? View.VISIBLE : View.GONE);
        holder.footer.setText(R.string.rename_ins_footer);
    }

    @Override
    public int getItemCount() {
        return pages;
    }
}
