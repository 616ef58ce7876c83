/*
 * Wraps one private SharedPreferences file, named by the caller, in typed getters and setters for
 * account fields and UI flags. Every setter writes through commit(), which writes synchronously,
 * so the value is stored when the setter returns. Instances made with the same name read and write
 * the same data.
 */
package com.normenix.freshair.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地缓存：登录帐号、密码、用户信息和界面状态，存在名为 name 的 SharedPreferences 中
 */
public class SharePreferenceUtil {

    private SharedPreferences sp;

    public SharePreferenceUtil(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** 用户昵称 */
    public String getName() {
        // A key that was never stored reads as the empty string here, as it does for passwd,
        // cellPhoneNo and splanshImageUrl, so callers test for "" rather than null.
        return sp.getString("name", "");
    }

    public void setName(String name) {
        sp.edit().putString("name", name).commit();
    }

    /** 登录密码 */
    public String getPasswd() {
        return sp.getString("passwd", "");
    }

    public void setPasswd(String passwd) {
        sp.edit().putString("passwd", passwd).commit();
    }

    /** 云端用户 id */
    public long getAccId() {
        // Reads 0 when no id has been stored.
        return sp.getLong("accId", 0L);
    }

    public void setAccId(long accId) {
        sp.edit().putLong("accId", accId).commit();
    }

    /** 登录手机号 */
    public String getCellPhoneNo() {
        return sp.getString("cellPhoneNo", "");
    }

    public void setCellPhoneNo(String cellPhoneNo) {
        sp.edit().putString("cellPhoneNo", cellPhoneNo).commit();
    }

    /** 主页最后选中的标签 */
    public void setClickIndex(int clickIndex) {
        sp.edit().putInt("clickIndex", clickIndex).commit();
    }

    /** 是否首次运行，未存过时为 true */
    public boolean getisFirst() {
        return sp.getBoolean("isFirst", true);
    }

    public void setIsFirst(boolean isFirst) {
        sp.edit().putBoolean("isFirst", isFirst).commit();
    }

    /** 启动图地址，空串表示用内置图片 */
    public String getSplanshImageUrl() {
        return sp.getString("splanshImageUrl", "");
    }
}
