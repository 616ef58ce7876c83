package com.normenix.freshair.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normenix.freshair.R;

import java.util.List;
import java.util.Map;

/**
 * 可左滑的设备用户列表：左边显示用户名，滑出的右边按钮点击时回调 onRightClick
 */
public class SwipeAdapter extends BaseAdapter {

    /** 右侧按钮的点击回调 */
    public interface IOnItemRightClickListener {
        void onRightClick(View v, int position);
    }

    private LayoutInflater mInflater;
    private List<Map> mList;
    private int mRightWidth;
    private IOnItemRightClickListener mListener;

    /**
     * The list is kept by reference; each row needs a "name" entry. rightWidth is the width of the
     * hidden right view, as given by SwipeListView.getRightViewWidth().
     */
    public SwipeAdapter(Context context, List<Map> list, int rightWidth, IOnItemRightClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
        this.mRightWidth = rightWidth;
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_user_item, parent, false);
            holder = new ViewHolder();
            holder.item_left = convertView.findViewById(R.id.item_left);
            holder.item_right = convertView.findViewById(R.id.item_right);
            holder.item_left_txt = (TextView) convertView.findViewById(R.id.item_left_txt);
            // 左边占满整行，右边排在行外，横滑时才露出
            holder.item_left.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            holder.item_right.setLayoutParams(new LinearLayout.LayoutParams(
                    mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 复用的行可能还处于滑开状态
        convertView.scrollTo(0, 0);
        holder.item_left_txt.setText(String.valueOf(mList.get(position).get("name")));
        holder.item_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightClick(v, position);
                }
            }
        });
        return convertView;
    }

    class ViewHolder {
        View item_left;
        View item_right;
        TextView item_left_txt;
    }
}
