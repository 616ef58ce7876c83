/*
 * Holds the external-storage directory for avatar images and creates it on demand. createFile does
 * nothing when the directory already exists, and it needs to run before anything is written into
 * imagedir.
 */
package com.normenix.freshair.util;

import android.os.Environment;

import com.normenix.freshair.common.AppConfig;

import java.io.File;

/**
 * 文件工具
 */
public class Utils {

    /** 头像图片目录 */
    public static final File imagedir = new File(Environment.getExternalStorageDirectory(),
            AppConfig.HEADER_IMG_DIR);

    /** 建立头像目录 */
    public static void createFile() {
        if (!imagedir.exists()) {
            imagedir.mkdirs();
        }
    }
}
