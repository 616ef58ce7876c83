/*
 * Holds shared string keys and integer codes used as page positions, share targets, list types and
 * file types. Values are not unique across groups: 28 and 29 serve both as share types and as
 * security statuses, 4 is both PERSONMOREPORTFOLIO and MONEYPORTFOLIO, and GENERAL and TTKB hold
 * the same string. A single switch cannot tell such pairs apart.
 */
package com.normenix.freshair.util;

/**
 * 静态变量
 * 
 */
public class ConstantUtil {
	
	public static final String INDEX = "index";
	public static final String INNOVANEPLAN = "innovanePlan";
	public static final String ACCROR = "accRor";
	public static final String PLANROR = "planRor";
	public static final String CSIIPLAN = "csiiPlan";
	public static final String NEWPLAN = "newPlan";
	public static final String FREEPLAN = "freePlan";
	public static final String HOTPLAN = "hotPlan";
	public static final String CONSULTANPLAN = "consultanPlan" ;
	public static final String COMPLETEDPLAN = "completedPlan";
	public static final String DBNAME = "istock_db";
	
	public static final String SERVER_HOST = "http://192.168.1.24/";
	
	/**
	 * Holds only a path, with no scheme or host.
	 */
	public static final String LOGIN_URL = "temp/androidProject/ibalance/initData.php";

	public static final String LOGTAG = "istock log";
	public static final int REQ_NUM_PER = 50;
	public static final int MSG_WHAT_ERROR = 2;
//	页面位置常量 BEGIN
	public static final int SHARE_TYPE_WECRICE = 30;
	public static final int SHARE_TYPE_SINA = 29;
	public static final int SHARE_TYPE_WECHAT = 28;
	
	
	public static final int MY_MYBUSINESS_LOGIN = 3;
		
	
	/**
	 * 关注
	 */
	public static final int ATTEND = 2;
	
	/**
	 * 粉丝
	 */
	public static final int FANS = 1;
	/** 更新界面通知 **/	
	public static int UPDATEUI = 1;
	
	
	/**
	 * Detail and comment page codes run from 40 to 45 and do not overlap any other group here.
	 */
	public static final int PROTFODETAILS = 40;
	
	public static final int NEWSLISTACTIVITY = 41;
	/**
	 * 组合评论
	 */	
	public static final int PROTFOCOMMENT = 42;
	
	public static final int STOCKCOMMENT = 43;
	/**
	 * MSG评论
	 */
	public static final int INFOMATIONCOMMENT = 44;
	
	/**
	 * 我的动态
	 */
	public static final int PERSONCOMMENT = 45;
	
	
	
	
	/**
	 * 投资机构
	 */
	public static final String JGNC = "JGNC";
    /**
     * Each investment category pairs a string code with an integer type: JGNC with 1, GENERAL with
     * 0 and PZML with 2.
     */
    public static final int JGNC_TYPE = 1;

	/**
	 * 投资组合
	 */
	public static final String GENERAL = "GENERAL";
	public static final String TTKB = "GENERAL";
    public static final int GENERAL_TYPE = 0;
	/**
	 * 牛人
	 */
	public static final String PZML = "PZML";
    public static final int PZML_TYPE = 2; 
    
    /** "更多"的"免费组合区"*/
    public static final int MOREFREEPORTFOLIO = 1;
    /** "更多"的"收费组合区"*/
    public static final int MORECHARGEPORTFOLIO=2;
	/** "更多"的"达财富目标区"*/
	public static final int MOREREACHEDPORTFOLIO = 3;
    /** 牛人"更多"组合*/
    public static final int PERSONMOREPORTFOLIO=4;
    
    /**
     * 找牛人
     *  
     */
    public static final int NEWPORTFOLIO =8;
	/** 创新主题*/
	public static final int ONLYINNOVANE = 10;
	 /** 热门牛人*/
	public static final int HOTPORTFOLIO = 9;
	/**资金账户排名(按最近7天盈利排名，资金账户用)*/
	public static final int MONEYPORTFOLIO = 4;
	/**投资机构排名(按最近7天，滚动年化收益率排名)*/
	public static final int GROUPPORTFOLIO = 5;
	/**人气最旺5个(按最近20天达利排名，普通用户使用)*/
	public static final int POPULARITYPORTFOLIO = 6;
	/** 周推荐(牛票目前使用)*/
	public static final int CONGENIALPORTFOLIO = 7;
	
    public static final int SEC_STATUS_ACTIVE = 28;
    public static final int SEC_STATUS_SUSPENDED = 29;
    
//  页面位置常量 END
	
//  文件类型 START
	public static final int FILE_TYPE_PHOTO = 20;
	/**
	 * File type codes run consecutively from 20 for photos to 26 for unknown, with 27 marking a
	 * missing file; the next values, 28 to 30, are already taken by share types and statuses.
	 */
	public static final int FILE_TYPE_DOC = 21;
	public static final int FILE_TYPE_PPT = 22;
	public static final int FILE_TYPE_PDF = 23;
	public static final int FILE_TYPE_TEXT = 24;
	public static final int FILE_TYPE_EXCEL = 25;
	public static final int FILE_TYPE_UNKNOW = 26;
	public static final int FILE_NO_EXISTS = 27;

	
	
	
}
