package com.normenix.freshair.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.normenix.freshair.R;

import java.util.List;
import java.util.Map;

/**
 * 报警消息列表：每行显示时间、错误代码、错误信息和设备名
 */
public class WaringMrgListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Map> mList;

    /**
     * The list is kept by reference; each row holds "time", "errorCode", "errorMsg" and
     * "deviceName".
     */
    public WaringMrgListAdapter(Context context, List<Map> list) {
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.device_waring_list_item, parent, false);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.code = (TextView) convertView.findViewById(R.id.tv_code);
            holder.msg = (TextView) convertView.findViewById(R.id.tv_msg);
            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map row = mList.get(position);
        holder.time.setText(String.valueOf(row.get("time")));
        holder.code.setText(String.valueOf(row.get("errorCode")));
        holder.msg.setText(String.valueOf(row.get("errorMsg")));
        holder.deviceName.setText(String.valueOf(row.get("deviceName")));
        return convertView;
    }

    class ViewHolder {
        TextView time, code, msg, deviceName;
    }
}
