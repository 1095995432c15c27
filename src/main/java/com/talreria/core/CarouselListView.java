package com.talreria.core;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Horizontal strip of the section carousel. Every item of the adapter is laid out from left to
 * right, and the strip shows them from the left view index on. scrollToIndex moves that index,
 * stopping where the last item reaches the right edge. A tap on an item goes to the
 * OnItemClickListener with the item's position.
 */
public class CarouselListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mRequestedIndex = 0;
    private int mLeftViewIndex = 0;
    private boolean mDataChanged = true;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            requestLayout();
        }
    };

    private final GestureDetector mGestureDetector;

    public CarouselListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToIndex(position);
    }

    public void scrollToIndex(int index) {
        mRequestedIndex = index;
        requestLayout();
    }

    /**
     * The index of the first item shown at the left edge.
     */
    public int getLeftViewIndex() {
        return mLeftViewIndex;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            // Without an exact height the strip is as tall as its first item.
            View first = mAdapter.getView(0, null, this);
            measureItem(first, height);
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
                    ? Math.min(height, first.getMeasuredHeight()) : first.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

    private void measureItem(View child, int height) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec = lp != null && lp.width >= 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = height > 0
                ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The item views are made again only when the adapter or its data changed: a view that
        // changes itself later, such as a tab icon that arrives, asks for a layout, and new views
        // there would load their icons again without end.
        if (mDataChanged || mAdapter == null) {
            removeAllViewsInLayout();
        }
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        int height = bottom - top;
        int[] x = new int[count + 1];
        for (int i = 0; i < count; i++) {
            View child = mDataChanged ? mAdapter.getView(i, null, this) : getChildAt(i);
            if (mDataChanged) {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, lp, true);
            }
            measureItem(child, height);
            x[i + 1] = x[i] + child.getMeasuredWidth();
        }

        // The left index stops at the first item from which the rest fits in the width, so the
        // strip never scrolls past its last item.
        int index = Math.max(0, Math.min(mRequestedIndex, count - 1));
        for (int i = 0; i < index; i++) {
            if (x[count] - x[i] <= right - left) {
                index = i;
                break;
            }
        }
        mLeftViewIndex = index;
        mDataChanged = false;

        int offset = count > 0 ? x[index] : 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int childTop = Math.max(0, (height - child.getMeasuredHeight()) / 2);
            child.layout(x[i] - offset, childTop, x[i + 1] - offset, childTop + child.getMeasuredHeight());
        }
    }
}
