/*
 * Feeds AFDevice records into rows of the device_mrg_list_item layout, each showing the device
 * name, its space and two tappable areas. Tapping either area starts a separate screen,
 * UpdateDeviceNameActivity or UpdateDeviceMrgActivity, and passes the row's device as a
 * Serializable extra under the key "device". The list is held by reference and replaced through
 * setData, which redraws the list. Row views are recycled through a ViewHolder kept in each view's
 * tag.
 */
package com.normenix.freshair.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.activity.UpdateDeviceMrgActivity;
import com.normenix.freshair.activity.UpdateDeviceNameActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.util.Logger;
import com.normenix.freshair.util.SharePreferenceUtil;

import java.util.List;

/**
 * 设备管理列表
 */
public class DeviceMrgListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private List<AFDevice> mList;
    private SharePreferenceUtil share;
    private Context context;

    public DeviceMrgListAdapter(Context context, List<AFDevice> mList) {
        super();
        this.context=context;
        this.mList = mList;
        this.mInflater = LayoutInflater.from(context);

    }
    public void setData(List<AFDevice> mList) {
        this.mList = mList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public AFDevice getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child views are inflated and cached only when no recycled row is offered; a recycled row
        // already carries its holder in its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.device_mrg_list_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.home = (TextView) convertView.findViewById(R.id.device_home_name);
            holder.device_update_name_btn = (RelativeLayout) convertView.findViewById(R.id.device_update_name_btn);
            holder.device_mrg_btn = (RelativeLayout) convertView.findViewById(R.id.device_mrg_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Making the device final lets the click listeners capture it. The listeners are set again
        // on every bind, so a recycled row's buttons act on the device the row shows now, not the
        // one it was created for.
        final AFDevice device = mList.get(position);
        if (device != null) {
            holder.name.setText(device.getName());
            holder.home.setText(device.getSpace());
            holder.device_update_name_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logs the tapped device's name; concatenating "" turns a null name into the
                    // text "null".
                    Logger.w("device",device.getName()+"");
                    Intent intent = new Intent(context, UpdateDeviceNameActivity.class);
                    Bundle mBundle = new Bundle();
                    // putSerializable accepts this only because AFDevice is Serializable. The
                    // target screen must read the device back under the same "device" key.
                    mBundle.putSerializable("device",device);
                    intent.putExtras(mBundle);
                    context.startActivity(intent);
                }
            });
            holder.device_mrg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, UpdateDeviceMrgActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("device",device);
                    intent.putExtras(mBundle);
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        private TextView name,home;
        private RelativeLayout device_update_name_btn,device_mrg_btn;
    }

}
