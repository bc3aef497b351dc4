/*
 * Wraps a Gallery so that selection changes reach callers through this class's own listener,
 * tagged with whether the last user action was a slide or an indicator click. The internal
 * listener set in the constructor records the position, moves the paired indicator and then calls
 * fireOnItemSelected. Touches set the origin to ORIGIN_SLIDE, and indicator clicks set it to
 * ORIGIN_INDICATOR before selecting. Scrolling can be locked, or limited to one item per fling.
 * Auto-scroll is a chain of delayed handler messages, each of which selects the next item and
 * posts the next message. Touches reaching onTouchEvent and indicator clicks end the chain, and
 * detaching pauses it.
 */
package com.telsatia.lib.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class YGGallery extends Gallery {

    /**
     * Values of mOrigin. It starts at -1, so selections before any touch or indicator click report
     * -1. Auto-scroll steps report whichever origin was set last.
     */
    public static final int ORIGIN_INDICATOR = 0;
    public static final int ORIGIN_SLIDE = 1;

    /**
     * Callers receive selections through this interface, because the AdapterView listener setter
     * throws.
     */
    public static interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id, int origin);
    }

    public static interface OnLoadedListener {
        void onDataLoaded();
    }

    /**
     * Milliseconds, as passed to sendMessageDelayed.
     */
    private static final int DEFAULT_AUTOSCROLL_DURATION = 3000;
    private static final int MSG_AUTO_SCROLL = 0;

    /**
     * While true, onScroll and onFling consume gestures without moving. setAdapter holds the lock
     * during its initial selection.
     */
    private boolean mIsLocked = false;
    /**
     * Adapter position of the selected item, -1 until the first selection callback. The child
     * getters and the auto-scroll handler derive their results from it.
     */
    private int mCurrentPosition = -1;
    private boolean mIsSingleScroll = false;

    private int mOrigin = -1;
    private boolean mIsEndless = false;
    private boolean mIsTouched = false;
    /**
     * Never written in this class, so getEndlessOffset returns 1 when endless mode is on and 0
     * otherwise.
     */
    private int mEndlessOffset = 0;

    private Context mContext = null;
    private OnItemSelectedListener mOnItemSelectedListener = null;

    /**
     * Only stopAutoScroll clears this flag. It survives detaching, which lets onAttachedToWindow
     * restart the chain.
     */
    private boolean mAutoScrollEnabled = false;
    private int mAutoScrollDuration = DEFAULT_AUTOSCROLL_DURATION;
    /**
     * Created at construction, so its messages run on that thread's looper.
     */
    private MyHandler mHandler = new MyHandler();

    /**
     * Center of the content area, -1 until the first size change; kept for subclasses.
     */
    protected int mGalleryCenterX = -1;
    protected int mGalleryCenterY = -1;

    private YGGalleryIndicator mIndicator = null;

    public YGGallery(Context context) {
        this(context, null);
    }

    public YGGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YGGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Set through super because this class's AdapterView overload throws. The indicator is
        // updated before the caller's listener runs.
        super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentPosition = position;
                if (mIndicator != null) {
                    mIndicator.setSelection(mCurrentPosition);
                }
                fireOnItemSelected(parent, view, mCurrentPosition, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The origin passed is the one set by the most recent touch or indicator click, whatever
     * caused this particular selection.
     */
    protected void fireOnItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(parent, view, position, id, mOrigin);
        }
    }

    /**
     * Static transformations make the Gallery call getChildStaticTransformation for each child.
     * Here that method defers to Gallery, and subclasses can override it.
     */
    public void enableTransitionAnimations() {
        setStaticTransformationsEnabled(true);
    }

    public void disableTransitionAnimations() {
        setStaticTransformationsEnabled(false);
    }

    protected int getCenterOfViewX(View child) {
        return (child.getLeft() + (child.getWidth() / 2));
    }

    protected int getCenterOfViewY(View child) {
        return (child.getTop() + (child.getHeight() / 2));
    }

    /**
     * Example: width 500 with padding 20 on the left and 40 on the right gives (500 - 60) / 2 + 20
     * = 240.
     */
    private int getCenterX() {
        return ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2) + getPaddingLeft();
    }

    private int getCenterY() {
        return ((getHeight() - getPaddingTop() - getPaddingBottom()) / 2) + getPaddingTop();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mGalleryCenterX = getCenterX();
        mGalleryCenterY = getCenterY();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        return super.getChildStaticTransformation(child, t);
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Child indexes count from the first visible position. With current 7 and first visible 6 the
     * index is 1, so the next child is index 2. getChildAt returns null when the index has no
     * child.
     */
    public View getNextChild() {
        int index = mCurrentPosition - getFirstVisiblePosition();
        index++;
        return getChildAt(index);
    }

    public View getPrevChild() {
        int index = mCurrentPosition - getFirstVisiblePosition();
        index--;
        return getChildAt(index);
    }

    public View getCurrentChild() {
        int index = mCurrentPosition - getFirstVisiblePosition();
        return getChildAt(index);
    }

    protected Context getGalleryContext() {
        return mContext;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        lock();
        super.setAdapter(adapter);
        // Starts at position 1 in endless mode and at 0 otherwise. The lock makes scroll and fling
        // calls during this step do nothing.
        setSelection(getEndlessOffset());
        unLock();
    }

    public void stopAutoScroll() {
        mAutoScrollEnabled = false;
        // removes pending auto-scroll messages
        mHandler.removeMessages(MSG_AUTO_SCROLL);
    }

    public void startAutoScroll() {
        startAutoScroll(DEFAULT_AUTOSCROLL_DURATION);
    }

    /**
     * The duration is both the first delay and the value carried in arg1, so every rescheduled
     * message waits the same time. A message already pending is replaced, so one chain runs.
     */
    public void startAutoScroll(int duration) {
        mAutoScrollEnabled = true;
        mAutoScrollDuration = duration;
        mHandler.removeMessages(MSG_AUTO_SCROLL);
        Message msg = new Message();
        msg.what = MSG_AUTO_SCROLL;
        msg.arg1 = duration;
        mHandler.sendMessageDelayed(msg, duration);
    }

    /**
     * Goes through this class's onFling with a fixed velocity, so the lock and single-scroll rules
     * apply here too.
     */
    public void selectNext() {
        // simulate a fling towards the next item
        onFling(null, null, -1300, 0);
    }

    public void selectPrev() {
        onFling(null, null, 1300, 0);
    }

    private void setGallerySelection(int toPos) {
        setSelection(toPos);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down and up change state here. Marking ORIGIN_SLIDE before dispatch means any
        // selection caused by this gesture reports a slide.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mOrigin = ORIGIN_SLIDE;
                setIsTouched(true);
                break;
            case MotionEvent.ACTION_UP:
                setIsTouched(false);
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // when user touches the img, stop the auto scrolling
        stopAutoScroll();
        return super.onTouchEvent(event);
    }

    public boolean isEndless() {
        return mIsEndless;
    }

    public void setEndless(boolean isEndless) {
        mIsEndless = isEndless;
    }

    public int getEndlessOffset() {
        return isEndless() ? mEndlessOffset + 1 : mEndlessOffset;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public void lock() {
        mIsLocked = true;
    }

    public void unLock() {
        mIsLocked = false;
    }

    public void enableSingleScroll() {
        mIsSingleScroll = true;
    }

    public void disableSingleScroll() {
        mIsSingleScroll = false;
    }

    public boolean isSingleScroll() {
        return mIsSingleScroll;
    }

    protected boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        return e2.getX() > e1.getX();
    }

    protected boolean isScrollingLeft(float velocityX) {
        return velocityX > 0;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (mIsLocked) {
            return true;
        }
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean returnValue = false;
        if (mIsLocked) {
            // Consume the event and do nothing
            returnValue = true;
        } else if (!mIsSingleScroll) {
            returnValue = super.onFling(e1, e2, velocityX, velocityY);
        } else {
            // the more the velocity is, the more the scrolling distance is
            // use a fixed velocity so that only one item is scrolled
            float width = getWidth() + (getWidth() / 2);
            // Only the sign of velocityX is kept; the speed is replaced by the width plus half the
            // width, e.g. 600 for a 400 px gallery. A velocity of 0 takes the negative branch.
            if (isScrollingLeft(velocityX)) {
                returnValue = super.onFling(e1, e2, width, velocityY);
            } else {
                returnValue = super.onFling(e1, e2, -width, velocityY);
            }
        }
        return returnValue;
    }

    public boolean isTouched() {
        return mIsTouched;
    }

    public void setIsTouched(boolean mIsTouched) {
        this.mIsTouched = mIsTouched;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * The constructor reaches Gallery's setter through super, so this throw only blocks outside
     * callers and subclasses.
     */
    @Override
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        throw new RuntimeException("Do not use this method!");
    }

    public YGGalleryIndicator getIndicator() {
        return mIndicator;
    }

    public void setIndicator(YGGalleryIndicator indicator) {
        setIndicator(indicator, true);
    }

    /**
     * Links the two views both ways: the indicator keeps a reference to this gallery and, when
     * clickable, its item clicks call onIndicatorClicked. With isClickable false, no click
     * listener is set here.
     */
    public void setIndicator(YGGalleryIndicator indicator, boolean isClickable) {
        if (indicator == null) {
            throw new IllegalArgumentException("Indicator cannot be null!");
        }
        mIndicator = indicator;
        mIndicator.setGallery(this);
        if (isClickable) {
            mIndicator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onIndicatorClicked(parent, view, position, id);
                }
            });
        }
        mIndicator.setClickable(isClickable);
    }

    public void onIndicatorClicked(AdapterView<?> parent, View view, int position, long id) {
        // The origin is set before the selection so that the resulting callback reports
        // ORIGIN_INDICATOR. Auto-scroll stops, as it does for a touch.
        mOrigin = ORIGIN_INDICATOR;
        setIsTouched(false);
        stopAutoScroll();
        setGallerySelection(position);
    }

    /**
     * Auto-scroll pauses while the gallery is off the window, so no message holds it there, and
     * goes on when it is back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAutoScrollEnabled) {
            startAutoScroll(mAutoScrollDuration);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending step without clearing mAutoScrollEnabled, so reattaching restarts it.
        mHandler.removeMessages(MSG_AUTO_SCROLL);
        super.onDetachedFromWindow();
    }

    /**
     * Inner class, so pending messages reach this gallery's fields directly.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTO_SCROLL:
                    // Requires a BaseAdapter, or none yet. Wraps to the start after the last item:
                    // with 5 items and the current one at 4, the next is 0.
                    BaseAdapter adapter = (BaseAdapter) getAdapter();
                    // With no selection yet (-1), or with an empty adapter, the next position is
                    // 0.
                    int nextPosition = mCurrentPosition + 1;
                    if (adapter == null || nextPosition == adapter.getCount()) {
                        nextPosition = 0;
                    }
                    setGallerySelection(nextPosition);
                    // Rechecked so that a stop during this step ends the chain. arg1 carries the
                    // delay from each message to the next.
                    if (mAutoScrollEnabled) {
                        Message newMsg = new Message();
                        newMsg.what = MSG_AUTO_SCROLL;
                        newMsg.arg1 = msg.arg1;
                        mHandler.sendMessageDelayed(newMsg, newMsg.arg1);
                    }
                    break;
            }
        }
    }

}
