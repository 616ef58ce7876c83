/*
 * Base for every screen. onCreate records the display size and density, and each live instance is
 * tracked in a static list so exit can finish them all. Subclasses call super.onCreate first, then
 * set their layout and call initViews and initEvents.
 */
package com.normenix.freshair.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有页面的基类：记录屏幕参数，并登记每个打开的页面，以便 exit() 一次关闭整个应用。
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

    /** 当前打开的页面，按打开顺序 */
    private static final List<BaseFragmentActivity> activities = new ArrayList<BaseFragmentActivity>();

    /**
     * Display size in pixels; mDensity is the pixels-per-dp factor, so at 2.0 one dp spans two
     * pixels.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected float mDensity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metric = getResources().getDisplayMetrics();
        mScreenWidth = metric.widthPixels;
        mScreenHeight = metric.heightPixels;
        mDensity = metric.density;
        // Registered only after super.onCreate succeeds, and removed again in onDestroy.
        activities.add(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the static list holds no destroyed screen.
        activities.remove(this);
        super.onDestroy();
    }

    /** 查找控件 */
    protected abstract void initViews();

    /** 绑定事件 */
    protected abstract void initEvents();

    /**
     * 退出应用：关闭所有打开的页面
     */
    protected void exit() {
        // Loops over a copy so the list can change during the loop without
        // ConcurrentModificationException.
        for (BaseFragmentActivity activity : new ArrayList<BaseFragmentActivity>(activities)) {
            activity.finish();
        }
    }
}
