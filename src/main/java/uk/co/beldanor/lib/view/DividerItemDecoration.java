/*
 * Reserves a gap under each list row, above the first row only when mShowFirst is set, and under
 * the last row only when mShowLast is set, then paints the divider into those gaps. getItemOffsets
 * and onDraw test positions by the same rules, so each strip onDraw paints lands in space that
 * getItemOffsets reserved. The drawable's intrinsic height is both the size of the gap and the
 * height of the painted strip.
 */
package uk.co.beldanor.lib.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider between the rows of a vertical list, and optionally above the first row and
 * below the last one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final boolean mShowFirst;
    private final boolean mShowLast;

    public DividerItemDecoration(Drawable divider, boolean showFirst, boolean showLast) {
        mDivider = divider;
        mShowFirst = showFirst;
        mShowLast = showLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed or not yet bound has no adapter position, so it gets no gap at all.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int height = mDivider.getIntrinsicHeight();
        outRect.top = position == 0 && mShowFirst ? height : 0;
        // Example: with 5 items, position 4 is last and gets a bottom gap only if mShowLast is
        // true, while positions 0 to 3 always get one.
        boolean last = position == state.getItemCount() - 1;
        outRect.bottom = !last || mShowLast ? height : 0;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = mDivider.getIntrinsicHeight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == 0 && mShowFirst) {
                // The strip sits in the top gap, ending where the first child's top begins.
                mDivider.setBounds(left, child.getTop() - height, right, child.getTop());
                mDivider.draw(canvas);
            }
            if (position != state.getItemCount() - 1 || mShowLast) {
                mDivider.setBounds(left, child.getBottom(), right, child.getBottom() + height);
                mDivider.draw(canvas);
            }
        }
    }
}
