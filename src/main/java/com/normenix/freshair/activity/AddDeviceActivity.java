/*
 * Offers the ways to add a device and, for the Wi-Fi option, starts AddDeviceWifiActivity.
 * onCreate loads the layout, then initViews finds the title, the back icon and the Wi-Fi button,
 * which initEvents registers with this activity's onClick.
 */
package com.normenix.freshair.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.util.SharePreferenceUtil;

public class AddDeviceActivity extends BaseFragmentActivity implements
        View.OnClickListener {
    private ImageView ivBackIamge;
    private TextView tvTitle;
    private RelativeLayout add_device_wifi_btn;
    private SharePreferenceUtil share;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_add_device_intro);
        share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
        initViews();
        initEvents();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
        case R.id.add_device_wifi_btn:
            intent = new Intent(this, AddDeviceWifiActivity.class);
            startActivity(intent);
            // Finishing here takes this screen off the back stack, so backing out of the Wi-Fi
            // screen skips it.
            finish();
            break;
        case R.id.win_left_icon:
            this.finish();
            break;
        }
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.win_title);
        ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);

        tvTitle.setText(R.string.add_device_str);
        ivBackIamge.setBackgroundResource(R.drawable.icon_back);

        // The Wi-Fi button must be found here, since initEvents attaches the listener to this
        // field right after.
        add_device_wifi_btn = (RelativeLayout) findViewById(R.id.add_device_wifi_btn);

    }

    @Override
    protected void initEvents() {
        ivBackIamge.setOnClickListener(this);
        add_device_wifi_btn.setOnClickListener(this);
    }

}
