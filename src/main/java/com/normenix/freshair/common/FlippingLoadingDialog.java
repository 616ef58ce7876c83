/*
 * Loading dialog that shows the given text under an animated icon, with no title bar and no
 * dismissal by an outside touch.
 */
package com.normenix.freshair.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.normenix.freshair.R;

/**
 * 加载中对话框：转动的图标和一行提示文字
 */
public class FlippingLoadingDialog extends Dialog {

    public FlippingLoadingDialog(Context context, String text) {
        super(context);
        // Must come before setContentView; Android throws when a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.common_flipping_loading_diloag);
        ((TextView) findViewById(R.id.loadingdialog_htv_text)).setText(text);
        // Only outside touches are blocked; the back key still cancels, because the dialog stays
        // cancelable.
        setCanceledOnTouchOutside(false);
    }
}
