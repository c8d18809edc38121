/*
 * Connects ItemTouchHelper to RenameChipAdapter. It allows only left and right drags and passes
 * each step of a drag to the adapter's onItemMove. It calls onDragFinished once the helper clears
 * the view at the end of the interaction.
 */
package com.zalrarix.pokegenie.Rename;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal drag to reorder the template's chips; no swipe. A drop ends in onDragFinished.
 */
public class EditItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final RenameChipAdapter mAdapter;

    public EditItemTouchHelperCallback(RenameChipAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Drags are started by the chip itself through OnStartDragListener.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, matching isItemViewSwipeEnabled, so the empty onSwiped is never
        // needed.
        int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's return value decides whether the helper treats the move as made.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // super runs first, so the helper restores the dragged view before the adapter is told the
        // drag ended.
        super.clearView(recyclerView, viewHolder);
        mAdapter.onDragFinished();
    }
}
