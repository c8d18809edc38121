package com.zalrarix.pokegenie.Rename;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag of a chip: started from its handle, finished when it is dropped.
 */
public interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onDragFinished();
}
