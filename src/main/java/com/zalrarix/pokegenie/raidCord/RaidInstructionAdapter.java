/*
 * Supplies a caller-given number of instruction pages to a RecyclerView. Each page is inflated
 * from one layout, sized to the pager's width and filled from three parallel resource tables by
 * position. The page count comes from the caller and may differ from the tables' length, so
 * positions are clamped to the last entry.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.R;

/**
 * Pages of the remote raid instructions (joining a queue, the lobby, adding the host, hosting,
 * feedback and levels), shown in the instruction modal's horizontal pager.
 */
public class RaidInstructionAdapter extends RecyclerView.Adapter<RaidInstructionAdapter.PageHolder> {

    /**
     * TITLES, TEXTS and IMAGES are parallel: index i of each belongs to the same page, so all
     * three must keep the same length.
     */
    private static final int[] TITLES = {R.string.raid_ins_title_1, R.string.raid_ins_title_2,
            R.string.raid_ins_title_3, R.string.raid_ins_title_4, R.string.raid_ins_title_5};
    private static final int[] TEXTS = {R.string.raid_ins_text_1, R.string.raid_ins_text_2,
            R.string.raid_ins_text_3, R.string.raid_ins_text_4, R.string.raid_ins_text_5};
    private static final int[] IMAGES = {R.drawable.raid_instruction_guest, R.drawable.open_lobby,
            R.drawable.raid_invite, R.drawable.host_outline, R.drawable.guest_outline};

    private final Context mContext;
    private final int pages;

    public RaidInstructionAdapter(Context context, int pages) {
        mContext = context;
        this.pages = pages;
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView text;

        PageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.raid_ins_image);
            title = itemView.findViewById(R.id.raid_ins_title);
            text = itemView.findViewById(R.id.raid_ins_text);
        }
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.raid_instruction_page, parent, false);
        // Each page takes the parent's full width, so one page fills the pager. Before the parent
        // is laid out its width is 0, and MATCH_PARENT is used instead.
        v.getLayoutParams().width = parent.getWidth() > 0 ? parent.getWidth() : ViewGroup.LayoutParams.MATCH_PARENT;
        return new PageHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // Positions past the tables repeat the last page: with pages = 7, positions 5 and 6 both
        // show index 4.
        int page = Math.min(position, TITLES.length - 1);
        holder.image.setImageResource(IMAGES[page]);
        holder.title.setText(TITLES[page]);
        holder.text.setText(TEXTS[page]);
    }

    @Override
    public int getItemCount() {
        // The caller's count, not the table length, sets how many pages show.
        return pages;
    }
}
