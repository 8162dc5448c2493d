/*
 * Integer codes, one for each kind of request the app sends, covering watch binding, watch
 * settings, the app store, payments, courses, location and uploads. The values form separate
 * blocks: 0 to 8, 16 to 25, 32 to 41 and 48 to 55, with BIND at 49 placed apart from the first
 * block. Every constant here has a distinct value, so a new code must use a number not already
 * listed.
 */
package com.elnolin.forwatch.proxy;

public class ReqestID {
	
	// 快速绑定
	public static final int QUICK_BIND = 0;
	// 解绑手表
	public static final int UNBIND_WATCH = 1;
	// 查询有没有帮用户绑定手表
	public static final int QUERY_BIND = 2;
	// 返回绑定的手表列表
	public static final int GET_BIND_WATCH_LIST = 3;
	// 获取手表设置信息
	public static final int GET_WATCH_DEV_INFO = 4;
	// 设置手表设置信息
	public static final int SET_WATCH_DEV_INFO = 5;
	// 设置头像
	public static final int SET_HEAD = 6;
	// 检测升级
	public static final int CHECK_VERSION = 7;
	// 获取绑定手表的E米聊应用信息列表
	public static final int GET_WATCH_BIND_APP_LIST = 8;
	
	// 绑定手表
	public static final int	BIND = 49;
	
	
	
	/**
	 *  内存卡应用：
	 */
	public static final int SET_WATCH_PRIORITY = 16;//设置两个应用的优先级别
	/**
	 * 16 and 17 open the second block; 9 to 15 are not used by any constant.
	 */
	public static final int GET_WATCH_PRIORITY = 17;//获取两个应用的优先级别
	
	/**
	 *  防火墙规则：
	 */
	public static final int SET_FIREWALL_SWITCH = 18;//设置防火墙开关
	public static final int GET_FIREWALL_SWITCH= 19;//获取防火墙开关	
	
	/**
	 * 应用商店：
	 */	
	public static final int GET_MOBILE_APP_LIST = 20;//获取手机版应用列表
	/**
	 * 20 to 24 make up the app store block, with 25 following for remote watch commands.
	 */
	public static final int GET_WATCH_APP_LIST = 21;//获取手表兼容应用列表
	public static final int GET_MORE_APP = 22;//加载更多app
	public static final int GET_WATCH_LOCAL_LIST = 23;//获取手表已下载和未下载app列表：加载10个手表自带的app
	public static final int GET_APP_DETAIL = 24;//获取应用详情
	
	/**
	 * 远程向手表发送命令：
	 */
	public static final int SET_WATCH_CMD = 25;//设置关闭手表、关闭UI、重启手表
	
	//购买业务
	public static final int BUY_WATCH_APP = 32;//购买应用接口
	// 支付
	public static final int PAY = 33;
	//余额
	public static final int GET_BALANCE= 34;
	//查询消费记录
	public static final int GET_CONSUME = 35;
	// 获取课程表提醒列表
	public static final int GET_COURSE_LIST = 36;
	//设置课程表提醒列表
	public static final int SET_COURSE_LIST = 37;
	//获取本机和声聊好友的禁忌
	public static final int GET_FORBIDDEN = 38;
	//设置本机和声聊好友的禁忌
	public static final int SET_FORBIDDEN = 39;
	//获取实时位置
	public static final int GET_LOC = 40;
	//获取轨迹
	public static final int GET_TRAIL = 41;
	//软件搜索
	public static final int GET_SEARCH_APP = 48;
	//查找附近
	public static final int	GET_WATCH_NEARDL = 50;
	public static final int	GET_WATCH_PHONE = 51;
	/**
	 * 48 to 55 are all taken, so the last block has no gaps left.
	 */
	public static final int GET_WATCH_SPACE = 52;
	
	//后台定时上传手表app 应用使用情况
	
	public static final int UPLOAD_REQ_APPSTAT = 53;
	
	//手表版计步软件使用的接口
	//查询咪咕账户是否存在
	public static final int GET_MIGU_QUERY_UPLOAD = 54;
	//咪咕账户添加成功后上传数据接口
	public static final int GET_MIGU_UPLOAD = 55;
	
	
}
