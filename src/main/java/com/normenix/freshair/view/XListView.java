/*
 * Adds pull-to-refresh to a ListView by changing the height of a view inside a non-selectable
 * header row, and adds a non-selectable footer whose content calls onLoadMore when clicked. While
 * the list is at the top, onTouchEvent grows the header as the finger moves. On release it either
 * starts a refresh, which keeps the header at full height and sets mRefreshing, or collapses the
 * header. mRefreshing stays true until stopRefresh, so further pulls only resize the header and
 * never call onRefresh twice. Every touch is still passed on to ListView, so scrolling and clicks
 * keep working.
 */
package com.normenix.freshair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normenix.freshair.R;

/**
 * 下拉刷新列表：在顶部把表头拉出超过它的高度再松开，就调用 onRefresh，
 * 表头保持显示直到 stopRefresh。表尾点击调用 onLoadMore，可用 hideFooter 隐藏。
 */
public class XListView extends ListView {

    /** 刷新和加载更多的回调 */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** 手指移动距离与表头变高的比例 */
    private static final float PULL_RATIO = 1.8f;

    private IXListViewListener mListener;
    private View mHeaderView;
    /** 表头里真正变高变矮的部分；ListView 不认表头根上的 0 高 */
    private View mHeaderContent;
    private TextView mHeaderHint;
    private ProgressBar mHeaderProgress;
    /** 表头内容的高度，拉过它松开即刷新 */
    private int mHeaderHeight;
    private View mFooterContent;
    private boolean mRefreshing = false;
    private float mLastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        // The fixed height from the layout is read before it is zeroed. The layout must give the
        // header content a pixel height, because this value is the threshold for starting a
        // refresh.
        mHeaderHeight = mHeaderContent.getLayoutParams().height;
        setVisibleHeight(0);
        addHeaderView(mHeaderView, null, false);

        View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLoadMore();
                }
            }
        });
        addFooterView(footer, null, false);
        setHeaderDividersEnabled(false);
        setFooterDividersEnabled(false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    /** 隐藏表尾（不分页时） */
    public void hideFooter() {
        mFooterContent.setVisibility(View.GONE);
    }

    /** 结束刷新，收起表头 */
    public void stopRefresh() {
        mRefreshing = false;
        setVisibleHeight(0);
        showHint(R.string.xlistview_header_hint_normal);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            // 子项接住按下时这里收不到 DOWN，从第一次 MOVE 算起
            if (mLastY == -1) {
                mLastY = ev.getRawY();
            }
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // This runs only at the top of the list. A downward move opens the header, and once it
            // is open an upward move shrinks it again, down to 0.
            if (getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
                // Dividing by the ratio makes the header trail the finger: a 90 px drag adds 50 px
                // of height.
                setVisibleHeight(getVisibleHeight() + deltaY / PULL_RATIO);
                if (!mRefreshing) {
                    showHint(getVisibleHeight() > mHeaderHeight ? R.string.xlistview_header_hint_ready
                            : R.string.xlistview_header_hint_normal);
                }
            }
            break;
        default:
            // UP, CANCEL and any other action end the drag. Resetting mLastY to -1 makes the next
            // MOVE start from its own position.
            mLastY = -1;
            if (getFirstVisiblePosition() == 0) {
                // With a 60 px header, releasing at 61 starts a refresh and snaps the header back
                // to 60, while releasing at 60 collapses it to 0. During a refresh the header
                // returns to 60 however far it was pulled.
                if (!mRefreshing && getVisibleHeight() > mHeaderHeight) {
                    mRefreshing = true;
                    showHint(R.string.xlistview_header_hint_loading);
                    setVisibleHeight(mHeaderHeight);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    setVisibleHeight(mRefreshing ? mHeaderHeight : 0);
                }
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    private int getVisibleHeight() {
        return mHeaderContent.getLayoutParams().height;
    }

    private void setVisibleHeight(float height) {
        ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
        // Negative heights are clamped to 0 and fractions are truncated. Heights beyond the header
        // height are allowed while pulling.
        lp.height = Math.max(0, (int) height);
        mHeaderContent.setLayoutParams(lp);
    }

    private void showHint(int resId) {
        mHeaderHint.setText(resId);
        // Call this after mRefreshing has changed, because the spinner is shown only while it is
        // true.
        mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
    }
}
