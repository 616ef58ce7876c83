/*
 * Gives each ListView row a hidden strip on its right, revealed by scrolling the row view itself
 * between 0 and mRightViewWidth. On ACTION_DOWN, onInterceptTouchEvent records the start point and
 * the row under the finger, and closes any other open row. A move that is mostly horizontal and
 * beyond the touch slop sets mSwiping, and from then on onTouchEvent scrolls the row and, on
 * release, snaps it fully open or shut. mOpenRow remembers the single open row between gestures.
 */
package com.normenix.freshair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 可左滑的列表：每行右侧藏着宽 getRightViewWidth() 的按钮区，
 * 在一行上向左横滑把它露出来，向右滑或按另一行收起。
 */
public class SwipeListView extends ListView {

    private final int mRightViewWidth;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /** 正在横滑的行 */
    private View mSwipeRow;
    private int mStartScroll;
    private boolean mSwiping;
    /** 已露出右侧按钮的行 */
    private View mOpenRow;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 80 dp in pixels, for example 240 at density 3. This is also the largest scroll a row can
        // reach.
        mRightViewWidth = (int) (80 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** 每行右侧按钮区的宽度（像素） */
    public int getRightViewWidth() {
        return mRightViewWidth;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            int position = pointToPosition((int) mDownX, (int) mDownY);
            // pointToPosition counts from the start of the adapter, so subtracting the first
            // visible position turns it into a child index.
            mSwipeRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mStartScroll = mSwipeRow == null ? 0 : mSwipeRow.getScrollX();
            // A press on the open row itself leaves it open, so its revealed buttons can still
            // take the tap.
            if (mOpenRow != null && mOpenRow != mSwipeRow) {
                mOpenRow.scrollTo(0, 0);
                mOpenRow = null;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isHorizontalSwipe(ev)) {
                mSwiping = true;
                return true;
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        // Returns true only when a row was under the finger at DOWN. So mSwiping implies mSwipeRow
        // is not null, and onTouchEvent relies on that.
        float dx = ev.getX() - mDownX;
        return mSwipeRow != null && Math.abs(dx) > mTouchSlop
                && Math.abs(dx) > Math.abs(ev.getY() - mDownY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 按在不接收点击的地方时事件不经过 onInterceptTouchEvent，在这里识别横滑
        if (!mSwiping && ev.getAction() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            mSwiping = true;
            // Sends a copy as ACTION_CANCEL so ListView drops the press or scroll it began in this
            // gesture before the row takes over the events.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!mSwiping) {
            return super.onTouchEvent(ev);
        }
        // The new scroll is the starting offset minus the finger's travel. On a row open at 240,
        // dragging 100 px to the right gives 140. The result is clamped to the range 0 to
        // mRightViewWidth.
        int scroll = (int) (mStartScroll - (ev.getX() - mDownX));
        scroll = Math.max(0, Math.min(mRightViewWidth, scroll));
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            mSwipeRow.scrollTo(scroll, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // 滑过一半就全部露出，否则收起
            boolean open = scroll > mRightViewWidth / 2;
            mSwipeRow.scrollTo(open ? mRightViewWidth : 0, 0);
            mOpenRow = open ? mSwipeRow : null;
            mSwiping = false;
            break;
        }
        return true;
    }
}
