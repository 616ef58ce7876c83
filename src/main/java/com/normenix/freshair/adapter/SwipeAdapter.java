/*
 * List adapter for swipeable rows. SimpleAdapter fills the left text from each map's "name".
 * getView then resets the row's scroll, sets the hidden right view's width and binds its click to
 * the listener with the row's position.
 */
package com.normenix.freshair.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.normenix.freshair.R;

import java.util.List;
import java.util.Map;

/**
 * 可左滑的设备用户列表：左边显示用户名，滑出的右边按钮点击时回调 onRightClick
 */
public class SwipeAdapter extends SimpleAdapter {

    /** 右侧按钮的点击回调 */
    public interface IOnItemRightClickListener {
        void onRightClick(View v, int position);
    }

    private int mRightWidth;
    private IOnItemRightClickListener mListener;

    /**
     * The list is kept by reference; each row needs a "name" entry. rightWidth is the width of the
     * hidden right view, as given by SwipeListView.getRightViewWidth().
     */
    public SwipeAdapter(Context context, List<Map> list, int rightWidth, IOnItemRightClickListener listener) {
        // The raw List cast satisfies SimpleAdapter's List<? extends Map<String, ?>> parameter.
        // Rows use the device_user_item layout.
        super(context, (List) list, R.layout.device_user_item, new String[]{"name"}, new int[]{R.id.item_left_txt});
        this.mRightWidth = rightWidth;
        this.mListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // 复用的行可能还处于滑开状态
        row.scrollTo(0, 0);
        View right = row.findViewById(R.id.item_right);
        // Set on every bind, so recycled rows also get the width passed in.
        right.getLayoutParams().width = mRightWidth;
        // A new listener is attached each bind and captures the current position, replacing the
        // one from the row's earlier position, so a recycled row never reports a stale index.
        // mListener must be non-null or the click throws.
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightClick(v, position);
            }
        });
        return row;
    }
}
