/*
 * Shows the template's blocks as chips and turns taps, close taps and long presses into calls on
 * the two listeners, which receive the chip's current adapter position. The blocks list is the
 * caller's own object, so onItemMove reorders the caller's list directly and only then tells the
 * RecyclerView. A drag begins in the long-press handler through onStartDrag, and onDragFinished
 * passes the end of a drag on to the same drag listener.
 */
package com.zalrarix.pokegenie.Rename;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrarix.pokegenie.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The template's blocks as a horizontal row of chips. The list is shared with the editing screen
 * and reordered in place by drags.
 */
public class RenameChipAdapter extends RecyclerView.Adapter<RenameChipAdapter.ChipHolder> {

    private final Context mContext;
    private final ArrayList<RenameBlock> blocks;
    private final RenameClickListener clickListener;
    private final OnStartDragListener dragListener;

    /**
     * Keeps the caller's list itself rather than a copy; changes made to it elsewhere show only
     * after the adapter is notified.
     */
    public RenameChipAdapter(Context context, ArrayList<RenameBlock> blocks, RenameClickListener clickListener, OnStartDragListener dragListener) {
        mContext = context;
        this.blocks = blocks;
        this.clickListener = clickListener;
        this.dragListener = dragListener;
    }

    static class ChipHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView close;

        ChipHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.chip_text);
            close = itemView.findViewById(R.id.chip_close);
        }
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.rename_chip_cell, parent, false);
        return new ChipHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChipHolder holder, int position) {
        RenameBlock block = blocks.get(position);
        holder.text.setText(block.name(mContext));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind time, because drags move
                // chips without rebinding them; NO_POSITION means the holder is no longer tied to
                // an item, and the tap is dropped.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    clickListener.onBackgroundClicked(pos);
                }
            }
        });
        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    clickListener.onCloseClicked(pos);
                }
            }
        });
        // A long press on the chip starts dragging it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dragListener.onStartDrag(holder);
                // Returning true consumes the long press, so the chip's click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return blocks.size();
    }

    /**
     * Moves a chip one slot at a time while it is dragged.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps shift every chip in between by one slot; for example moving from 0 to 2
        // in A,B,C swaps 0-1 then 1-2, giving B,C,A.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(blocks, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(blocks, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void onDragFinished() {
        dragListener.onDragFinished();
    }
}
