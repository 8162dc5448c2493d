package com.elnolin.download.utils;

/**
 * 常量类
 */
public class Constant {
    /**
     * 服务转发的数据
     */
    public static final String ACTION_START="action_start";

    /**
     * 服务转发的数据
     */
    public static final String ACTION_STOP="action_stop";

    /**
     * 单任务下载
     */
    public static final int DOWNLOAD_TYPE_SINGLE=0;
    /**
     * 多任务下载
     */
    public static final int DOWNLOAD_TYPE_MULTI=1;


    /**
     * 表名
     */
    public static final String DB_DOWNLOAD_INFO_NAME="downloadinfo_table";

    /**
     * 多线程分段下载的表名
     */
    public static final String DB_SUB_DOWNLOAD_INFO_NAME="sub_downloadinfo_table";

    /**
     * 点击下载意图参数名
     */
    public static  String DONWLOADINFO_INTENT="download_info";

    /**
     * 请求超时时间
     */
    public static final int CONNECT_TIME_OUT=5000;

}
