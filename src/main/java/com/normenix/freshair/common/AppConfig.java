/*
 * Holds app-wide constants in one static class: fragment indices and tags, local broadcast action
 * names, server and task result codes, service and domain identifiers, cache directory names, the
 * shared-preferences tag and the database name. A few members, such as isBinding, are non-final
 * statics, so they act as process-wide mutable state that any class can read or change.
 */
package com.normenix.freshair.common;

public class AppConfig {
    /*
     * 基础配置 - start
     */

    public static final String OBJECT_EMPTY_STR = "{}";

    /**
     * Lives only in memory, so it returns to false whenever the process restarts.
     */
    public static boolean isBinding = false;//是否绑定窗口

    /**
     * Index 0 is the device-list page and index 1 the settings page; the two tags below name the
     * same two pages.
     */
    public static final int FRAGMENT_LIST_INDEX = 0;

    public static final int FRAGMENT_SETTING_INDEX = 1;

    public static final String FRAGMENT_TAG_DEVICE_LIST = "FRAGMENT_TAG_DEVICE_LIST";

    public static final String FRAGMENT_TAG_SETTINGS = "FRAGMENT_TAG_SETTINGS";

    public static final int DEVICE_SCAN_TIMEOUT = 60;//设备扫描超时时间

    // local intent filter  Action
    public static final String REFRESH_USER_NAME_ACTION       = "refreshUserNameAction";//更新用户昵称
    /**
     * Action strings for local broadcasts. Sender and receiver must use the same constant, or the
     * broadcast reaches no one.
     */
    public static final String REFRESH_USER_HEADER_ACTION     = "refreshUserHeaderAction";//更新用户头像
    public static final String REFRESH_LOCAL_ACTION           = "refreshLocalAction";//刷新本地设备
    public static final String REFRESH_SPACE_ACTION           = "refreshSpaceAction";//刷新区域
    public static final String REFRESH_COMPANY_ACTION         = "refreshCompanyAction";//刷新主页
    public static final String REFRESH_DEVICE_LIST_ACTION     = "refreshDeviceListAction";//刷新列表

    // 授权申请的权限范围
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

    //服务名称
    public static final String SERVICE_NAME = "freshair";
    //服务名称版本
    public static final int SERVICE_NAME_VERSION = 1;

    /**
     * EXCHAGE_FAIL, SESSION_NO_MONEY and SUSS_NO_MESSAGE all equal -3. A result of -3 therefore
     * cannot be told apart by value, and a switch can list only one of them as a case.
     */
    public static final int EXCHAGE_FAIL = -3;

    /**
     * webService 调用异常错误code
     */
    public static final int SERVER_ERROR_CODE = -1;

    public static final int OTHER_LOGIN_CODE = -888;
    public static final int SESSION_LOST_CODE = -999;
    public static final int SESSION_NO_MONEY = -3;
    public static final int PASSWORD_ERROR_CODE = -555;
    /**
     * Server result code 0 means success, while ASYNC_TASK_CODE_SUSS below uses 1, so the two code
     * sets must not be mixed.
     */
    public static final int SUSS_CODE = 0;
    public static final int PHONE_VERIFY_CODE = -9;
    public static final int SUSS_NO_AUTHORITY = -2;
    public static final int SUSS_NO_MESSAGE = -3;
    
    /**
     * Result codes for background tasks: 1 for finished and 2 for cancelled.
     */
    public static final int ASYNC_TASK_CODE_SUSS = 1;
    public static final int ASYNC_TASK_CODE_CANCEL = 2;

	/*
	 * 基础配置 - end
	 */

    /*
	 * 通信协议 - start
	 */

    /**版本更新地址*/
    public static final String VERSION_URL = "http:t.com/v.txt";

    /** 服务端host */
    public static String SERVER_HOST = "http://t.com/";

    /** 主域 */
    public static final String MAJOR_DOMAIN = "yifeini";
    /**
     * This is a boxed Long, so compare it with equals rather than ==.
     */
    public static final Long MAJOR_DOMAIN_ID = 938L;
    /** 子域 */
    public static final String SUB_DOMAIN = "100";

    /*
	 * user agent - start
	 */
    /** httpclient 连接服务器时的“用户代理” */
    public static String USER_AGENT = "User Agent:Mozilla/5.0 (Linux; Android;) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36";
    /*
	 * user agent - end
	 */

    public static final int GETCODETIME = 119; //获取短信验证码间隔时间
    /*
	 * 用户注册协议 - start
	 */

    public static final String API_LOGON = "api/logon"; // 用户注册


    /**
     * Relative directory names; HEADER_IMG_NAME and HEADER_IMG_DIR hold the same text.
     */
    public static final String CACHE_IMG_DIR = "win9008/imgCache";//缓存目录
    public static final String HEADER_IMG_NAME = "header_img";
    public static final String HEADER_IMG_DIR = "header_img";//头像目录

    /*
     * pl - start
     */
    public static final String PLN_EFFECTIVE_PORTFOLIO_SIZE = "5"; //取前5个有效组合
    /*
     * pl - end
     */

    /*
     * share preference tag - start
     */
    public static final String SHARE_PRE_FERENCE_TAG = "normenixFresshAirLocalCache";//sharePreference标签
    /*
     * share preference tag - end
     */

    /*
     * 数据库设置 - start
     */
    public static final int DB_VERSION        = 1;
    public static final String DBNAME = "normenix_db.db";
    /*
	 * 数据库设置 - end
	 */

    public static final int GET_SEC_PRICE_TIME_DELAY = 10000;

}
