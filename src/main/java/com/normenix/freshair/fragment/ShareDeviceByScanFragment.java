/*
 * Shows a QR image of a share code in an ImageView and hides itself with a slide animation when
 * the back icon is tapped. share_pic is looked up only when onCreateView inflates the layout, so
 * setSharePic works only after the view exists; before that the field is null.
 */
package com.normenix.freshair.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragment;

/**
 * 扫描共享：显示设备共享码的二维码，对方扫描后即绑定设备
 */
public class ShareDeviceByScanFragment extends BaseFragment implements View.OnClickListener {

    private ImageView share_pic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_by_scan, null);
        share_pic = (ImageView) view.findViewById(R.id.share_pic);
        view.findViewById(R.id.win_left_icon).setOnClickListener(this);
        return view;
    }

    /** 显示共享码二维码 */
    public void setSharePic(Bitmap bitmap) {
        share_pic.setImageBitmap(bitmap);
    }

    /** 返回图标：收起本页 */
    @Override
    public void onClick(View v) {
        // The fragment is hidden, not removed, so its view and the bitmap already set stay in
        // place for the next show.
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right).hide(this).commit();
    }
}
