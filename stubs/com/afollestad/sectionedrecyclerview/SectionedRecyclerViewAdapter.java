package com.afollestad.sectionedrecyclerview;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for sectioned-recyclerview's SectionedRecyclerViewAdapter (not served here). Each
 * section is a header (view type -2) followed by its items (view type -1); adapter positions are
 * mapped to a section and a position within it.
 */
public abstract class SectionedRecyclerViewAdapter<VH extends SectionedViewHolder> extends RecyclerView.Adapter<VH> {

    protected static final int VIEW_TYPE_HEADER = -2;
    protected static final int VIEW_TYPE_ITEM = -1;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section, boolean expanded);

    public abstract void onBindFooterViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    @Override
    public final int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += 1 + getItemCount(section);
        }
        return count;
    }

    /**
     * Returns {section, position within the section}; the position is -1 for the section's header.
     */
    public int[] getSectionAndRelativePosition(int position) {
        int remaining = position;
        for (int section = 0; section < getSectionCount(); section++) {
            if (remaining == 0) {
                return new int[]{section, -1};
            }
            remaining--;
            int items = getItemCount(section);
            if (remaining < items) {
                return new int[]{section, remaining};
            }
            remaining -= items;
        }
        throw new IndexOutOfBoundsException("No item at position " + position);
    }

    @Override
    public int getItemViewType(int position) {
        return getSectionAndRelativePosition(position)[1] == -1 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        int[] sectionAndPosition = getSectionAndRelativePosition(position);
        if (sectionAndPosition[1] == -1) {
            onBindHeaderViewHolder(holder, sectionAndPosition[0], true);
        } else {
            onBindViewHolder(holder, sectionAndPosition[0], sectionAndPosition[1], position);
        }
    }
}
