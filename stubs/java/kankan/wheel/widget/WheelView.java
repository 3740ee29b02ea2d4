// Stand-in for android-wheel (not served here): a wheel that shows the items around its current one and steps on taps.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();
    /** Item views by row, handed back to the adapter as convert views. */
    private final SparseArray<View> mCache = new SparseArray<>();
    private final LinearLayout mItemsParent;
    private WheelViewAdapter mAdapter;
    private int mCurrentItem;
    private int mVisibleItems = 5;
    private boolean mCyclic;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsParent = new LinearLayout(context);
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        invalidateWheel(true);
        requestLayout();
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        invalidateWheel(true);
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidateWheel(false);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Moves to index (wrapped when cyclic, ignored when out of range otherwise) and tells the
     * changing listeners when the item changes. The move is not animated.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!mCyclic) return;
            index = (index % count + count) % count;
        }
        if (index == mCurrentItem) return;
        int old = mCurrentItem;
        mCurrentItem = index;
        for (OnWheelChangedListener listener : mChangingListeners) listener.onChanged(this, old, index);
        invalidate();
    }

    /** Redraws; clearCaches drops the item views so the adapter builds them anew. */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) mCache.clear();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollingListeners.add(listener);
    }

    /** A tap in the upper half steps to the previous item, one in the lower half to the next. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            for (OnWheelScrollListener listener : mScrollingListeners) listener.onScrollingStarted(this);
            setCurrentItem(mCurrentItem + (event.getY() < getHeight() / 2f ? -1 : 1), true);
            for (OnWheelScrollListener listener : mScrollingListeners) listener.onScrollingFinished(this);
            performClick();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        View item = itemsCount() == 0 ? null : itemView(mVisibleItems / 2, mCurrentItem);
        if (item != null) {
            item.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            width = item.getMeasuredWidth();
            height = item.getMeasuredHeight() * mVisibleItems;
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /** Draws mVisibleItems rows with the current item in the middle one. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (itemsCount() == 0) return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int rowHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / mVisibleItems;
        for (int row = 0; row < mVisibleItems; row++) {
            View item = itemView(row, mCurrentItem + row - mVisibleItems / 2);
            if (item == null) continue;
            item.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            item.layout(0, 0, width, rowHeight);
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop() + row * rowHeight);
            item.draw(canvas);
            canvas.restore();
        }
    }

    private int itemsCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    /** The adapter's view of index for a row: wrapped when cyclic, the empty item when outside. */
    private View itemView(int row, int index) {
        int count = itemsCount();
        if (mCyclic) index = (index % count + count) % count;
        View view;
        if (index < 0 || index >= count) {
            view = mAdapter.getEmptyItem(null, mItemsParent);
        } else {
            view = mAdapter.getItem(index, mCache.get(row), mItemsParent);
            mCache.put(row, view);
        }
        // Views made in code have no layout params, which a TextView needs once it is laid out.
        if (view != null && view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }
}
