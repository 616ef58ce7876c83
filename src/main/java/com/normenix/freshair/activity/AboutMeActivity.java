/*
 * Shows a static about screen whose title bar carries a fixed title and a back icon. onCreate sets
 * the layout before initViews looks up the title views, and initEvents then wires the back icon,
 * which closes the activity.
 */
package com.normenix.freshair.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.util.SharePreferenceUtil;

public class AboutMeActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    private ImageView ivBackIamge;
    private TextView tvTitle;

    private SharePreferenceUtil share;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_me);
        share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
        initViews();
        initEvents();
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is registered, so any other id falls through without effect.
        switch (view.getId()) {
        case R.id.win_left_icon:
            this.finish();
            break;
        }
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.win_title);
        ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
        tvTitle.setText("关于我们");
        ivBackIamge.setBackgroundResource(R.drawable.icon_back);
    }

    @Override
    protected void initEvents() {
        ivBackIamge.setOnClickListener(this);
    }

}
