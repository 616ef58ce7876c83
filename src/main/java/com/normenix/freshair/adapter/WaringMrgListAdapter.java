/*
 * Alarm message list adapter. It maps four keys of each row map onto four TextViews of
 * device_waring_list_item.
 */
package com.normenix.freshair.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import com.normenix.freshair.R;

import java.util.List;
import java.util.Map;

/**
 * 报警消息列表：每行显示时间、错误代码、错误信息和设备名
 */
public class WaringMrgListAdapter extends SimpleAdapter {

    /**
     * The list is kept by reference; each row holds "time", "errorCode", "errorMsg" and
     * "deviceName".
     */
    public WaringMrgListAdapter(Context context, List<Map> list) {
        // Keys and view ids pair by index, so "errorCode" goes to tv_code and "deviceName" to
        // device_name. SimpleAdapter shows each value as text.
        super(context, (List) list, R.layout.device_waring_list_item,
                new String[]{"time", "errorCode", "errorMsg", "deviceName"},
                new int[]{R.id.tv_time, R.id.tv_code, R.id.tv_msg, R.id.device_name});
    }
}
