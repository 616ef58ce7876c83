/*
 * Binds a list of AFDevice records to rows of the device_list_item layout for an Android list
 * view. The list given to the constructor or to setData is held by reference and read on every
 * getCount, getItem and getView call, so it must be non-null. A caller that changes it should call
 * setData again to trigger a redraw. getView reuses row views through a ViewHolder stored as the
 * view's tag, and writes each device's name, indoor PM2.5, online and power state, fan level and
 * work mode into it.
 */
package com.normenix.freshair.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.util.SharePreferenceUtil;

import java.util.List;

/**
 * 设备列表
 */
public class DeviceListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private List<AFDevice> mList;
    private SharePreferenceUtil share;
    private Context context;

    public DeviceListAdapter(Context context, List<AFDevice> mList) {
        super();
        this.context=context;
        this.mList = mList;
        this.mInflater = LayoutInflater.from(context);

    }
    /**
     * Swaps in the new list reference without copying it, then notifies observers so the list view
     * asks getCount again and rebinds the visible rows.
     */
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

    /**
     * Uses the position as the id, so ids are not stable when setData replaces or reorders the
     * list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is offered, so the layout is inflated once and
        // its child views are cached in a holder. Otherwise the tag holds the holder built
        // earlier, which avoids repeating the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.device_list_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.device_name);
            holder.pm25 = (TextView) convertView.findViewById(R.id.tv_list_pm25);
            holder.status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.windQuantity = (TextView) convertView.findViewById(R.id.tv_wind_quantity);
            holder.mode = (TextView) convertView.findViewById(R.id.tv_mode);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rows are recycled, so every field must be set on each call, or a row keeps the text and
        // colours of the device it showed before.
        AFDevice device = mList.get(position);
        if (device != null) {
            holder.name.setText(device.getName());
            if(device.getInDoorPm25()!=null){
                holder.pm25.setText(device.getInDoorPm25()+"");
            }else{
                holder.pm25.setText("--");
            }
            // Status arrives as the text "true" or "false". "false" shows the device as offline in
            // grey with the power icon, while "true" goes on to check the power switch.
            if(device.getStatus()!=null&&device.getStatus().equals("false")){
                holder.status.setText("已离线");
                holder.status.setTextColor(0xEEAAAAAA);
                holder.statusIcon.setImageResource(R.drawable.power_icon);
            }else if(device.getStatus()!=null&&device.getStatus().equals("true")){
                // The null check must come before the == 0 test, because comparing a null Integer
                // with 0 unboxes it and throws a NullPointerException. An online device with no
                // on/off value is shown as switched off.
                if(device.getDeviceOnOff()!=null){
                    if(device.getDeviceOnOff()==0){
                        holder.status.setText("已关闭");
                        holder.status.setTextColor(0xEEAAAAAA);
                        holder.statusIcon.setImageResource(R.drawable.power_icon);
                    }else{
                        holder.status.setText("运行中");
                        holder.status.setTextColor(0xFF56AB02);
                        holder.statusIcon.setImageResource(R.drawable.running_icon);
                    }
                }else{
                    holder.status.setText("已关闭");
                    holder.status.setTextColor(0xEEAAAAAA);
                    holder.statusIcon.setImageResource(R.drawable.power_icon);
                }
            }
            // Colours are ARGB ints: blue marks a known value and the grey used above marks a
            // missing one. For example, a fan level of 3 shows "3档" in blue.
            if(device.getWindQuantity()!=null){
                holder.windQuantity.setText(device.getWindQuantity()+"档");
                holder.windQuantity.setTextColor(0xFF3BAFDA);
            }else{
                holder.windQuantity.setText("--");
                holder.windQuantity.setTextColor(0xEEAAAAAA);
            }
            // Work modes 0, 1 and 2 map to the three mode labels, and the null check again guards
            // the unboxing in the comparisons.
            if(device.getWorkModel()!=null){
                holder.mode.setTextColor(0xFF3BAFDA);
                if(device.getWorkModel()==0){
                    holder.mode.setText("净化");
                }
                if(device.getWorkModel()==1){
                    holder.mode.setText("新风");
                }
                if(device.getWorkModel()==2){
                    holder.mode.setText("智能");
                }
            }else{
                holder.mode.setText("--");
                holder.mode.setTextColor(0xEEAAAAAA);
            }
        }

        return convertView;
    }

    /**
     * Caches a row's child views so a recycled row can be rebound without looking them up again.
     */
    class ViewHolder {
        private TextView name,pm25,status,windQuantity,mode;
        private ImageView statusIcon;
    }

}
