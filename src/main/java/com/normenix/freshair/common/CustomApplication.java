/*
 * Application subclass whose onCreate runs once per process before any activity. It starts the
 * cloud client with the major domain values from AppConfig and initialises the image loader
 * singleton with the default configuration. The three public flags are plain fields that screens
 * share through the Application instance.
 */
package com.normenix.freshair.common;

import android.app.Application;

import com.bradalin.cloudservice.AC;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：启动云服务客户端和图片加载器，并保存首次运行的标记
 */
public class CustomApplication extends Application {

    /** 首次运行时由启动页置为 true */
    public boolean isFirstRunCreatPlan = false;
    public boolean isFirstRunMotif = false;
    public boolean isFirstOpenApp = false;

    @Override
    public void onCreate() {
        super.onCreate();
        AC.init(this, AppConfig.MAJOR_DOMAIN, AppConfig.MAJOR_DOMAIN_ID);
        // ImageLoader must be initialised before its first use; createDefault gives the library's
        // default cache and thread settings.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
