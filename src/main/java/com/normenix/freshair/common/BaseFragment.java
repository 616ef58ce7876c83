package com.normenix.freshair.common;

import android.support.v4.app.Fragment;

/**
 * 所有碎片的基类
 */
public class BaseFragment extends Fragment {
}
