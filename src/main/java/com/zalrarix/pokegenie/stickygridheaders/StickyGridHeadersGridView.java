/*
 * Turns a sectioned adapter into a flat list of grid cells, so a plain GridView can show each
 * section under a full-width header. setAdapter wraps a StickyGridHeadersBaseAdapter in
 * WrapperAdapter, whose rebuild maps every grid position to a Slot (header, filler or item) using
 * the current column count. setNumColumns and the inner adapter's data-change callbacks both rerun
 * rebuild. The click listener installed in init reads that slot table to route taps, and
 * HeaderHolder stretches header cells across the row. Any other adapter is passed to GridView
 * unwrapped, and its clicks go straight to the item listener.
 */
package com.zalrarix.pokegenie.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView with full-width section headers. The adapter given to setAdapter, when it is a
 * StickyGridHeadersBaseAdapter, is wrapped so that each section starts on a new row with its
 * header across the whole row. Item clicks report the item's own (unwrapped) position; header
 * clicks go to the OnHeaderClickListener with the header index as id.
 */
public class StickyGridHeadersGridView extends GridView {

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View view, long id);
    }

    private OnHeaderClickListener headerClickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private WrapperAdapter wrapper;
    private boolean headersIgnorePadding = false;
    // No initializer: GridView's constructor sets it through setNumColumns before field
    // initializers would run.
    private int numColumns;

    public StickyGridHeadersGridView(Context context) {
        super(context);
        init();
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The grid's real listener is installed once here; setOnItemClickListener is overridden to
        // only store the caller's listener, so this translator is never replaced.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (wrapper == null) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(parent, view, position, id);
                    }
                    return;
                }
                // The position is a grid cell; the slot turns it into a header index or the item's
                // own position. Filler cells match neither branch and are ignored, and isEnabled
                // already keeps them from being clicked.
                Slot slot = wrapper.slotAt(position);
                if (slot.kind == Slot.HEADER) {
                    if (headerClickListener != null) {
                        headerClickListener.onHeaderClick(parent, view, slot.index);
                    }
                } else if (slot.kind == Slot.ITEM) {
                    if (itemClickListener != null) {
                        // The id comes from the inner adapter at the unwrapped position, not from
                        // the wrapper's own getItemId.
                        itemClickListener.onItemClick(parent, view, slot.index, wrapper.inner.getItemId(slot.index));
                    }
                }
            }
        });
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Zero or below, such as the auto-fit value, keeps the last positive count, so rebuild
        // keeps its old layout (or its default of 3). A new count changes how many fillers each
        // header row and each section's last row need, so the slot table is rebuilt and the grid
        // is told.
        if (numColumns > 0) {
            this.numColumns = numColumns;
            if (wrapper != null) {
                wrapper.rebuild();
                wrapper.notifyDataSetChanged();
            }
        }
    }

    public void setHeadersIgnorePadding(boolean ignore) {
        headersIgnorePadding = ignore;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        headerClickListener = listener;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Detaches the previous wrapper from its inner adapter, so its observer stops rebuilding a
        // table the grid no longer uses.
        if (wrapper != null) {
            wrapper.inner.unregisterDataSetObserver(wrapper.observer);
        }
        if (adapter instanceof StickyGridHeadersBaseAdapter) {
            wrapper = new WrapperAdapter((StickyGridHeadersBaseAdapter) adapter);
            super.setAdapter(wrapper);
        } else {
            wrapper = null;
            super.setAdapter(adapter);
        }
    }

    /**
     * One grid cell. index is the header index for HEADER and FILLER, and the item's plain
     * position for ITEM.
     */
    private static class Slot {
        static final int HEADER = 0;
        static final int FILLER = 1;
        static final int ITEM = 2;
        int kind;
        int index;

        Slot(int kind, int index) {
            this.kind = kind;
            this.index = index;
        }
    }

    /**
     * Lays the sections out in whole rows: the header followed by empty cells, then the
     * section's items padded with empty cells up to the end of the row.
     */
    private class WrapperAdapter extends BaseAdapter {
        final StickyGridHeadersBaseAdapter inner;
        final ArrayList<Slot> slots = new ArrayList<>();
        DataSetObserver observer;

        WrapperAdapter(StickyGridHeadersBaseAdapter inner) {
            this.inner = inner;
            rebuild();
            // Forwards inner data changes; the table is rebuilt first so getCount and slotAt
            // already match the new data when the grid asks again.
            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    rebuild();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    rebuild();
                    notifyDataSetInvalidated();
                }
            };
            inner.registerDataSetObserver(observer);
        }

        void rebuild() {
            slots.clear();
            // Until a positive column count has been set, 3 columns are assumed.
            int cols = numColumns > 0 ? numColumns : 3;
            // The item counter runs on across sections, giving each ITEM slot the item's position
            // with headers left out.
            int item = 0;
            for (int h = 0; h < inner.getNumHeaders(); h++) {
                slots.add(new Slot(Slot.HEADER, h));
                for (int i = 1; i < cols; i++) {
                    slots.add(new Slot(Slot.FILLER, h));
                }
                int count = inner.getCountForHeader(h);
                for (int i = 0; i < count; i++) {
                    slots.add(new Slot(Slot.ITEM, item++));
                }
                // Pads the section's last row. With 3 columns and 4 items: header plus 2 fillers,
                // 4 items, rest 1, then 2 fillers, making 9 cells or 3 full rows. A count that
                // fills whole rows, or a count of 0, adds nothing, so an empty section is only its
                // header row.
                int rest = count % cols;
                if (rest != 0) {
                    for (int i = rest; i < cols; i++) {
                        slots.add(new Slot(Slot.FILLER, h));
                    }
                }
            }
        }

        Slot slotAt(int position) {
            return slots.get(position);
        }

        @Override
        public int getCount() {
            return slots.size();
        }

        @Override
        public Object getItem(int position) {
            Slot slot = slots.get(position);
            return slot.kind == Slot.ITEM ? inner.getItem(slot.index) : null;
        }

        @Override
        public long getItemId(int position) {
            Slot slot = slots.get(position);
            return slot.kind == Slot.ITEM ? inner.getItemId(slot.index) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Fillers are disabled, so not every position is enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells stay enabled so that taps on them reach the header listener.
            Slot slot = slots.get(position);
            return slot.kind != Slot.FILLER;
        }

        @Override
        public int getViewTypeCount() {
            // Two extra types: 0 for header holders and 1 for fillers; inner types are shifted up
            // by 2 in getItemViewType.
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            Slot slot = slots.get(position);
            if (slot.kind == Slot.HEADER) {
                return 0;
            } else if (slot.kind == Slot.FILLER) {
                return 1;
            }
            int type = inner.getItemViewType(slot.index);
            // Negative types, such as the ignore type, pass through unshifted so the grid still
            // skips recycling those views.
            return type < 0 ? type : type + 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Slot slot = slots.get(position);
            if (slot.kind == Slot.HEADER) {
                // Because headers have their own view type, a reused convertView here is a
                // HeaderHolder. Its current child is offered to the inner adapter for reuse and is
                // replaced only when a different view comes back.
                HeaderHolder holder = convertView instanceof HeaderHolder ? (HeaderHolder) convertView : new HeaderHolder(getContext());
                View child = holder.getChildCount() > 0 ? holder.getChildAt(0) : null;
                View header = inner.getHeaderView(slot.index, child, holder);
                if (header != child) {
                    holder.removeAllViews();
                    holder.addView(header);
                }
                return holder;
            } else if (slot.kind == Slot.FILLER) {
                // Fillers are empty views; their own view type means a recycled convertView here
                // is always a filler.
                View filler = convertView != null ? convertView : new View(getContext());
                filler.setMinimumHeight(0);
                return filler;
            }
            // Items use the inner adapter's own views at the unwrapped position.
            return inner.getView(slot.index, convertView, parent);
        }
    }

    /**
     * Holds a header view and measures it across the whole grid row.
     */
    private class HeaderHolder extends FrameLayout {
        HeaderHolder(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Sizes the header to the grid's full width, less its padding unless
            // headersIgnorePadding is set, instead of the width passed in. Before the grid has a
            // width, the passed width is used. Height is left unspecified so the header takes its
            // natural height.
            int width = StickyGridHeadersGridView.this.getWidth();
            if (!headersIgnorePadding) {
                width -= StickyGridHeadersGridView.this.getPaddingLeft() + StickyGridHeadersGridView.this.getPaddingRight();
            }
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }
}
