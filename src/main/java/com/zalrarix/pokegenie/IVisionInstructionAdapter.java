package com.zalrarix.pokegenie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pages of the IVision help modal (BaseActivity.showIvisionInstructionModal), one page per item
 * of a horizontal RecyclerView.
 */
public class IVisionInstructionAdapter extends RecyclerView.Adapter<IVisionInstructionAdapter.PageViewHolder> {
    private static final int[] TITLES = {R.string.ivision_ins_title_1, R.string.ivision_ins_title_2};
    private static final int[] DETAILS = {R.string.ivision_ins_details_1, R.string.ivision_ins_details_2};

    private final Context mContext;
    private final int pageCount;

    public IVisionInstructionAdapter(Context context, int pageCount) {
        this.mContext = context;
        this.pageCount = Math.min(pageCount, TITLES.length);
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView details;

        PageViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.ins_page_title);
            details = itemView.findViewById(R.id.ins_page_details);
        }
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.instruction_page, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        holder.title.setText(TITLES[position]);
        holder.details.setText(DETAILS[position]);
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }
}
