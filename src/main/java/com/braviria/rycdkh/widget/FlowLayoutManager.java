/*
 * Places every adapter item in one pass, in rows. Each child is measured and put at the current x,
 * and x moves on by its width plus margins. A row is as tall as its tallest child, and the next
 * row starts below that. Nothing scrolls, so the visible window plays no part in which items get
 * views.
 */
package com.braviria.rycdkh.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays items left to right, starting a new line when the next one does not fit. No scrolling:
 * meant for a short list of tags. autoMeasure lets a wrap_content list take the height of its lines.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {

    private boolean autoMeasure;

    public FlowLayoutManager(Context context, boolean autoMeasure) {
        this.autoMeasure = autoMeasure;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return autoMeasure;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Each pass starts from scratch: attached views go to the scrap, and getViewForPosition
        // hands them back, rebound.
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int lineHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            // A row breaks only when the child would cross the right edge and the row already
            // holds something. With right at 300 and three 120-wide items, the third (240 + 120 >
            // 300) starts a new row. A child wider than the whole row sits alone on its row
            // instead of leaving an empty row above it.
            if (left + w > right && left > getPaddingLeft()) {
                left = getPaddingLeft();
                top += lineHeight;
                lineHeight = 0;
            }
            layoutDecoratedWithMargins(child, left, top, left + w, top + h);
            left += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
