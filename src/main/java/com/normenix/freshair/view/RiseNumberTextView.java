/*
 * A plain TextView subtype whose only addition is EndListener, a one-method callback for the end
 * of an animation. The constructor only passes its arguments through.
 */
package com.normenix.freshair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 数字增长的文本框：代码只用到它的类型和 EndListener（见 RiseNumberBase）
 */
public class RiseNumberTextView extends TextView {

    /** 动画结束的回调 */
    public interface EndListener {
        void onEnd();
    }

    public RiseNumberTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
