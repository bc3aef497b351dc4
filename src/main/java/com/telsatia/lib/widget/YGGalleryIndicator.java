/*
 * Lays out adapter item views in a row and lets a tap on one report a click, which YGGallery
 * routes to its own selection. onLayout drives the layout. The first pass adds views from mLeft
 * and sizes the strip. Later passes shift by the change in mLeft, drop views off either side into
 * a reuse cache and fill the gaps from the adapter. mFirstItemPosition and mLastItemPosition track
 * the adapter positions of the first and last child, and mLeftOffset tracks width added or removed
 * on the left. setSelection marks a child selected and, in centered mode, sets mLeft through
 * scroll so the next layout moves the row.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;

import java.util.LinkedList;

/**
 * Horizontal strip of item views taken from an adapter. Views removed off either edge are cached
 * for reuse. On the first layout, its width is set to mViewNum times the first child's width.
 */
public class YGGalleryIndicator extends AdapterView<Adapter> {

    /**
     * Marks no selection in mSelectedIndex and no hit in getContainingChildIndex.
     */
    private static final int INVALID_INDEX = -1;
    /**
     * Decide the insert index in addAndMeasureChild: 0 puts the view first, and -1 appends it.
     */
    private static final int LAYOUT_MODE_LEFT = 0;
    private static final int LAYOUT_MODE_RIGHT = 1;

    private Adapter mAdapter;
    /**
     * Adapter positions of child 0 and of the last child. A child's adapter position is
     * mFirstItemPosition plus its index.
     */
    private int mFirstItemPosition;
    private int mLastItemPosition;
    /**
     * Child index, not adapter position, of the selected view.
     */
    private int mSelectedIndex = INVALID_INDEX;
    /**
     * How many item widths the strip is sized to on its first layout, and the window size used by
     * mLeftShowing. setViewNumber must run before that first layout to affect the width.
     */
    private int mViewNum = 5;
    /**
     * Grows by a left view's width when that view is removed and shrinks by it when one is added.
     * positionItems starts at mLeft minus this value.
     */
    private int mLeftOffset = 0;
    /**
     * Removed views are added at the end and taken from the front, then passed to the adapter as
     * the view to reuse.
     */
    private final LinkedList<View> mCachedItemViews = new LinkedList<View>();
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * mLeft is the row position that positionItems starts from. scroll sets it to mLeftStart plus
     * a distance, and startTouch sets that baseline.
     */
    private int mLeft = 0;
    private int mLeftStart = 0;
    /**
     * Index of the leftmost item in the mViewNum window, moved by one for each centered selection
     * near either edge.
     */
    private int mLeftShowing = 0;
    /**
     * Checked by fireOnClick. YGGallery.setIndicator calls View.setClickable instead, which leaves
     * this field unchanged.
     */
    private boolean mIsClickable = true;
    private YGGallery mGallery = null;

    protected int mIndicatorCenterX = -1;
    protected int mIndicatorCenterY = -1;

    private boolean mSetSelectionCentered = false;

    /**
     * Posts the relayout after the first pass resizes the strip.
     */
    private Handler mHandler = new Handler();

    public interface OnIndicatorItemSelected {
        public void onIndicatorItemSelected(View selectedView, View oldView);
    }

    private OnIndicatorItemSelected mOnIndicatorItemSelected = null;

    public YGGalleryIndicator(Context context) {
        this(context, null);
    }

    public YGGalleryIndicator(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public YGGalleryIndicator(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {

    }

    public void setGallery(YGGallery gallery) {
        mGallery = gallery;
    }

    public YGGallery getGallery() {
        return mGallery;
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // Clearing the children makes the next onLayout treat this as a first fill, starting again
        // from the leftmost position. None of the new item views is selected yet.
        mSelectedIndex = INVALID_INDEX;
        // The reuse cache is kept, so views made for the previous adapter may be offered to the
        // new adapter's getView.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // An index of -1, or one past the last child, yields null.
        return getChildAt(mSelectedIndex);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setClickEnabled(boolean isClickable) {
        mIsClickable = isClickable;
    }

    /**
     * Clicks are dropped when disabled. With no listener stored here, AdapterView.performItemClick
     * is used instead.
     */
    private void fireOnClick(View view, int position, long id) {
        if (mIsClickable) {
            if (mOnItemClickListener == null) {
                performItemClick(view, position, id);
            } else {
                mOnItemClickListener.onItemClick(this, view, position, id);
            }
        }
    }

    protected int getCenterOfViewX(View child) {
        return (child.getLeft() + (child.getWidth() / 2));
    }

    protected int getCenterOfViewY(View child) {
        return (child.getTop() + (child.getHeight() / 2));
    }

    private int getCenterX() {
        return ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2) + getPaddingLeft();
    }

    private int getCenterY() {
        return ((getHeight() - getPaddingTop() - getPaddingBottom()) / 2) + getPaddingTop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mIndicatorCenterX = getCenterX();
        mIndicatorCenterY = getCenterY();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setCenteredSelection(boolean centered) {
        mSetSelectionCentered = centered;
    }

    @Override
    public void setSelection(int position) {
        // Reselecting the current index does nothing, nor does an index without a view, as before
        // the first layout. startTouch records the baseline that scroll() measures from.
        if (position != mSelectedIndex) {
            View itemView = getChildAt(position);
            if (itemView != null) {
                startTouch();
                if (mSetSelectionCentered) {
                    int viewCenter = getCenterOfViewX(itemView);
                    int targetCenter = getCenterX();
                    // Example: a 200 px strip without padding has its center at 100. A child at
                    // left 140 and 40 px wide has its center at 160, so the row shifts by -60 on
                    // the next layout.
                    int scrollAmount = targetCenter - viewCenter;
                    scroll(scrollAmount);
                    // With mViewNum 5 and mLeftShowing 0, position 5 lies past the window and
                    // moves it to 1. A position at or left of mLeftShowing, other than 0, moves it
                    // back by one.
                    if (position <= mLeftShowing && position > 0) {
                        mLeftShowing--;
                    } else if (position >= (mLeftShowing + mViewNum)) {
                        mLeftShowing++;
                    }
                }
                setAsSelected(itemView, position);
            }
        }
    }

    /**
     * Needs at least one child, and onLayout calls it only when children exist.
     */
    private void fill(int offset) {
        int rightEdge = getChildAt(getChildCount() - 1).getRight();
        fillRight(rightEdge, offset);

        int leftEdge = getChildAt(0).getLeft();
        fillLeft(leftEdge, offset);
    }

    /**
     * Appends adapter views while the edge test passes and positions remain, reusing cached views
     * when there are any.
     */
    private void fillRight(int rightEdge, int offset) {
        while (rightEdge + offset < getWidth() && mLastItemPosition < mAdapter.getCount() - 1) {
            mLastItemPosition++;
            View newChild = mAdapter.getView(mLastItemPosition, getCachedView(), this);
            addAndMeasureChild(newChild, LAYOUT_MODE_RIGHT);
        }
    }

    /**
     * Example: with leftEdge 30, offset 0, mFirstItemPosition 3 and 40 px items, position 2 is
     * added, leftEdge becomes -10 and the loop stops.
     */
    private void fillLeft(int leftEdge, int offset) {
        while (leftEdge + offset > 0 && mFirstItemPosition > 0) {
            mFirstItemPosition--;
            View newChild = mAdapter.getView(mFirstItemPosition, getCachedView(), this);
            addAndMeasureChild(newChild, LAYOUT_MODE_LEFT);
            int childWidth = newChild.getMeasuredWidth();
            leftEdge -= childWidth;
            mLeftOffset -= childWidth;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter != null && mAdapter.getCount() >= 1) {
            boolean isFirst = false;
            // No children means the very first pass or a new adapter. Resetting the last position
            // to -1 makes the first view added adapter position 0.
            if (getChildCount() == 0) {
                isFirst = true;
                mLastItemPosition = -1;
                fillRight(mLeft, 0);
            } else {
                // Example: mLeft -60, mLeftOffset 0 and child 0 at left 0 give an offset of -60,
                // the shift this layout applies. The off-screen tests and the fills use it before
                // positionItems moves the views.
                final int offset = mLeft + mLeftOffset - getChildAt(0).getLeft();
                removeNonVisibleViews(offset);
                fill(offset);
            }
            positionItems();
            // The strip's width is fixed from the first child and mViewNum. The posted Runnable
            // asks for another layout after this pass returns, so the new width is measured.
            if (isFirst) {
                // set width for indicator
                // measured view can be retrieved after calling positionItems()
                int childWidth = getChildAt(0).getWidth();
                // For example, 40 px children with mViewNum 5 give 200. The mViewNum * 0 term adds
                // no spacing.
                int parentWidth = childWidth;
                parentWidth *= mViewNum;
                parentWidth += mViewNum * 0;
                ViewGroup.LayoutParams params = getLayoutParams();
                params.width = parentWidth;
                setLayoutParams(params);

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
            invalidate();
        }
    }

    private void removeNonVisibleViews(int offset) {
        int childCount = getChildCount();
        // The left side is trimmed only while the adapter's last item is not shown, and the right
        // side only while the first child is not position 0. Each loop stops with one child left.
        if (mLastItemPosition != mAdapter.getCount() - 1 && childCount > 1) {
            //check left
            View firstChild = getChildAt(0);
            while (firstChild != null && firstChild.getRight() + offset < 0) {
                // offset the same value as the offset of the preceding children that come before this being removed.
                removeViewInLayout(firstChild);
                childCount--;
                mCachedItemViews.addLast(firstChild);

                mFirstItemPosition++;
                mLeftOffset += firstChild.getMeasuredWidth();

                // make sure, there is still a view to proceed.
                if (childCount > 1) {
                    firstChild = getChildAt(0);
                } else {
                    firstChild = null;
                }
            }
        }

        if (mFirstItemPosition != 0 && childCount > 1) {
            //check right
            View lastChild = getChildAt(childCount - 1);
            while (lastChild != null && lastChild.getLeft() + offset > getWidth()) {
                removeViewInLayout(lastChild);
                childCount--;
                mCachedItemViews.addLast(lastChild);

                // Dropping a view from the right leaves mLeftOffset alone, because the children
                // before it keep their places.
                mLastItemPosition--;
                // make sure, there is still a view to proceed.
                if (childCount > 1) {
                    lastChild = getChildAt(childCount - 1);
                } else {
                    lastChild = null;
                }
            }
        }
    }

    /**
     * Absolute, not cumulative: two calls with 30 both give mLeftStart + 30.
     */
    private void scroll(int distance) {
        mLeft = mLeftStart + distance;
        requestLayout();
    }

    private void startTouch() {
        // Needs a child; setSelection and onTouchEvent call it only when one exists.
        mLeftStart = getChildAt(0).getLeft() - mLeftOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // With children present, every event is consumed. Move events do nothing, and a tap is
        // resolved on up.
        if (getChildCount() == 0) {
            return false;
        } else {
            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startTouch();
                    break;
                case MotionEvent.ACTION_UP:
                    clickItem(evt);
                    break;
            }
            return true;
        }
    }

    private void clickItem(MotionEvent evt) {
        int x = (int) evt.getX();
        int y = (int) evt.getY();
        int index = getContainingChildIndex(x, y);
        clickItem(index);
    }

    private void clickItem(int index) {
        if (index != INVALID_INDEX) {
            View itemView = getChildAt(index);
            // Example: mFirstItemPosition 3 and child index 2 give adapter position 5, whose id
            // comes from the adapter.
            int position = mFirstItemPosition + index;
            long id = mAdapter.getItemId(position);
            fireOnClick(itemView, position, id);
        }
    }

    public void setOnIndicatorItemSelectedListener(OnIndicatorItemSelected listener) {
        mOnIndicatorItemSelected = listener;
    }

    /**
     * Clears the selected and checked state on the old child, if it still exists, before setting
     * them on the new one. The listener gets the new view and the old one, which is null when
     * there was no earlier selection.
     */
    private void setAsSelected(View view, int index) {
        View lastView = null;
        if (mSelectedIndex != INVALID_INDEX) {
            lastView = getChildAt(mSelectedIndex);
            if (lastView != null) {
                lastView.setSelected(false);
                if (lastView instanceof Checkable) {
                    ((Checkable) lastView).setChecked(false);
                }
            }
        }
        mSelectedIndex = index;
        if (view != null) {
            view.setSelected(true);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(true);
            }
        }

        if (mOnIndicatorItemSelected != null) {
            mOnIndicatorItemSelected.onIndicatorItemSelected(view, lastView);
        }
    }

    private int getContainingChildIndex(int x, int y) {
        int index = INVALID_INDEX;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            int absScrollX = 0;
            int absScrollY = 0;

            // A negative scroll shifts every child's bounds right by its size, and a positive
            // scroll adds nothing.
            if (getScrollX() < 0) {
                absScrollX = Math.abs(getScrollX());
            } else if (getScrollX() > getChildAt(mLastItemPosition).getRight()) {
                // nothing is needed
            }

            if (getScrollY() < 0) {
                absScrollY = Math.abs(getScrollY());
            } else if (getScrollY() > getChildAt(mLastItemPosition).getBottom()) {
                // nothing is needed
            }

            int childLeft = child.getLeft() + absScrollX;
            int childRight = child.getRight() + absScrollX;
            int childTop = child.getTop() + absScrollY;
            int childBottom = child.getBottom() + absScrollY;

            // Bounds are inclusive, so on a shared edge the left child wins. With children at 0-40
            // and 40-80, x 40 gives index 0.
            if (x >= childLeft && x <= childRight && y >= childTop && y <= childBottom) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Default params are WRAP_CONTENT on both sides. Adding the view in layout avoids a new layout
     * request.
     */
    private void addAndMeasureChild(final View child, int layoutMode) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        }
        final int index = layoutMode == LAYOUT_MODE_LEFT ? 0 : -1;
        child.setLayoutParams(params);
        addViewInLayout(child, index, params, true);
        final int itemHeight = getHeight();
        // The width spec is the constant UNSPECIFIED, which is size 0 with no limit, and the
        // height is exact at the strip's current height. Items therefore take their own width and
        // fill the strip's height.
        child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.EXACTLY | itemHeight);
    }

    private void positionItems() {
        int left = mLeft - mLeftOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Centers each child vertically: a 60 px strip and a 40 px child give top 10. Children
            // sit edge to edge from mLeft - mLeftOffset.
            int top = (getHeight() - height) / 2;
            child.layout(left, top, left + width, top + height);
            left += width;
        }
    }

    /**
     * Returns null when the cache is empty, which asks the adapter for a new view.
     */
    private View getCachedView() {
        if (mCachedItemViews.size() != 0) {
            return mCachedItemViews.removeFirst();
        } else {
            return null;
        }
    }

    public void setViewNumber(int count) {
        mViewNum = count;
    }

}
