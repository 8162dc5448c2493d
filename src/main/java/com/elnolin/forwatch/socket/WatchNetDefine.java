/*
 * Gathers the fixed settings of a watch chat socket client in one place: the server host and port,
 * connect timing and retry count, the heartbeat interval, numeric protocol command codes,
 * broadcast action names and numeric error codes. The class holds only static final constants and
 * has no state or methods, so it can be used from anywhere without setup or call order. Every int
 * and String here is a compile-time constant, so code compiled against it embeds the value and
 * must be rebuilt when a value changes.
 */
package com.elnolin.forwatch.socket;

public class WatchNetDefine {
    /**
     * 连接超时时间
     */
    public static final int NET_CONNECT_TIME_OUT = 5 * 1000;
    /**
     * Server host name; together with the port on the next line it forms the endpoint the socket
     * connects to.
     */
    public static final String SEVER_ADDRESS = "chat.example";
    public static final int SEVER_PORT = 9028;
    /**
     * Number of connect attempts, 3 by its comment; if each attempt waits out the full 5 * 1000
     * timeout above, one failed round takes 15000 in the same unit.
     */
    public static final int SOCKET_CONNECT_COUNT = 3;// 连接次数，默认3次

    /**
     * 心跳时间
     */
    public static final int HEART_PACKAGE_INTERVAL = 40000;
    /**
     * socket协议终端发送的数据
     */
    /*1.协议命令编号*/
    public static final int NET_HERT = 2000;            //心跳包协议编号

    /**
     * Command codes from here come in request/response pairs, with the request odd and its
     * response the next number, e.g. sign-in 2001 and 2002, up to the phone friend pair 2031/2032.
     */
    public static final int NET_SIGN_IN_REQ = 2001;    //登陆请求
    public static final int NET_SIGN_IN_RECV = 2002;    //登陆结果返回

    public static final int NET_START_SPEAK_REQ = 2003;    //手表客户端始发对讲请求协议
    public static final int NET_START_SPEAK_RECV = 2004;    //手表客户端始发对讲回应协议

    public static final int NET_RECV_SPEAK_REQ = 2005;   //手表客户端收到对讲请求协议
    public static final int NET_RECV_SPEAK_RECV = 2006;    //手表客户端收到对讲请求返回回应协议

    public static final int NET_SIGN_OUT_REQ = 2007; //注销请求
    public static final int NET_SIGN_OUT_RECV = 2008;//注销请求回应

    public static final int NET_GET_WACTH_FRIENDS_REQ = 2009;   //获取关联手表好友列表请求
    public static final int NET_GET_WACTH_FRIENDS_RECV = 2010;  //获取关联手表好友列表回应

    public static final int NET_SAVE_WACTH_FRIENDS_REQ = 2011;//保存手表关联好友信息
    public static final int NET_SAVE_WACTH_FRIENDS_RECV = 2012; //保存手表关联好友回应

    public static final int NET_GET_PHONE_FRIENDS_REQ = 2013;   //获取手机好友请求
    public static final int NET_GET_PHONE_FRIENDS_RECV = 2014;//手机好友回应

    public static final int NET_ADD_WACTH_FRIEND_REQ = 2015; //添加好友请求
    public static final int NET_ADD_WACTH_FRIEND_RECV = 2016; //添加好友回应

    public static final int NET_ADD_FRIEND_SURE_REQ = 2017;//确认好友请求
    public static final int NET_ADD_FRIEND_SURE_RECV = 2018;//确认好友回应

    public static final int NET_WACTH_DEL_FRIEND_REQ = 2019;//删除好友请求
    public static final int NET_WACTH_DEL_FRIEND_RECV = 2020;//删除好友回应

    public static final int NET_CREATE_GROUP_REQ = 2021;//创建群请求
    public static final int NET_CREATE_GROUP_RECV = 2022;//创建群回应

    public static final int NET_ADD_FRIEND_TO_GROUP_REQ = 2023;//添加好友入群请求
    public static final int NET_ADD_FRIEND_TO_GROUP_RECV = 2024;//添加好友入群回应

    public static final int NET_DEL_GROUP_MEMBER_REQ = 2025; //删除群成员请求
    public static final int NET_DEL_GROUP_MEMBER_RECV = 2026;//删除群成员回应

    public static final int NET_UPDATE_GROUP_NAME_REQ = 2027; //修改群名称请求
    public static final int NET_UPDATE_GROUP_NAME_RECV = 2028;//修改群名称回应

    public static final int NET_QUIT_GROUP_REQ = 2029; //退群消息
    public static final int NET_QUIT_GROUP_RECV = 2030; //退群消息返回

    public static final int NET_PHONE_ADD_FRIEND_REQ = 2031; //手机之间添加好友请求
    public static final int NET_PHONE_ADD_FRIEND_RECV = 2032; //手机之间添加好友回复

    /**
     * 2033 is a lone notification, so the pairing flips after it: from 2034 on, a request is even
     * and its response is the next odd number, e.g. 2034/2035 and 2036/2037.
     */
    public static final int NET_NOTIFY_ADD_FRIEND_SUCCESS = 2033; //通知添加好友成功

    public static final int NET_UPDATE_WACTH_FRIEND_MARKNAME_REQ = 2034; //修改好友备注请求
    public static final int NET_UPDATE_WACTH_FRIEND_MARKNAME_RECV = 2035; //修改好友备注回应

    public static final int NET_WACTH_GET_GROUP_REQ = 2036; //手表客户端请求获取群组请求
    public static final int NET_WACTH_GET_GROUP_RECV = 2037; //手表客户端请求获取群组接收

    public static final int NET_APP_GET_GROUP_MEMBERS_REQ = 2038; // app客户端请求获取群成员
    public static final int NET_APP_GET_GROUP_MEMBERS_RECV = 2039; // app客户端请求获取群成员回应

    public static final int NET_ADD_APP_FRIEND_REQ = 2040; //添加app好友
    public static final int NET_ADD_APP_FRIEND_RECV = 2041; //添加app好友回应

    /**
     * The server-switch request 2042 has no response beside it; its response is 2054 further down,
     * so the response here is not found by adding one.
     */
    public static final int NET_CHANGE_SERVER_REQ = 2042; //切换服务器请求

    public static final int NET_APP_DEL_FRIEND_REQ = 2043; //app删除好友请求
    public static final int NET_APP_DEL_FRIEND_RECV = 2044; //app删除好友回应

    /**
     * 2045 is a standalone notification, and the pairs resume with 2046/2047.
     */
    public static final int NET_GROUP_MSG_NOTIFY = 2045; //群组信息
    public static final int NET_APP_FRIEND_MARKNAME_REQ = 2046; //修改app端好友标签
    public static final int NET_APP_FRIEND_MARKNAME_RECV = 2047; //修改app端好友标签回应

    /**
     * 2048 has no response code of its own; 2049 is a separate search request whose response is
     * 2050.
     */
    public static final int NET_APP_ADD_FRIEND_REQ = 2048; //app添加好友请求
    public static final int NET_SEARCH_FRINED_REQ = 2049; //查询好友请求
    public static final int NET_SEARCH_FRIEND_RECV = 2050; //查询好友回应

    /**
     * 2051, 2052 and 2053 are single codes, each unpaired with a neighbour.
     */
    public static final int NET_ADD_FRIEND_CONFIRM_RECV = 2051; //添加好友确认回应

    public static final int NET_GET_FRIEND_LIST_NOTIFY = 2052; //服务器通知客户端好友列表更新

    public static final int NET_DOUBLE_SIGN_IN_NOTIFY = 2053; //重复登录通知

    public static final int NET_CHANGE_SEVER_RECV = 2054; //切换服务器回应

    /*socket发广播设置*/
    public static final String ACTION_CAUGHT_EXCEPTION = "CAUGHT_EXCEPTION"; // socket接收/发送/连接出现异常
    /**
     * With the one above, these nine action names each spell their constant's name and all differ,
     * so a receiver can tell the socket events apart by the string alone; closed and disconnect
     * are separate events with separate strings.
     */
    public static final String ACTION_CONNECT_FAIL = "CONNECT_FAIL";    // socket连接失败
    public static final String ACTION_CONNECT_SUCCESS = "CONNECT_SUCCESS"; // socket连接成功
    public static final String ACTION_CONNECT_CLOSED = "CONNECT_CLOSED";    // socket连接断开
    public static final String ACTION_DISCONNECT = "DISCONNECT"; // socket断开connect
    public static final String ACTION_MSG_RECEVICE = "MSG_RECEVICE"; // 接收到socket消息
    public static final String ACTION_SEND_SUCCESS = "SEND_SUCCESS"; // socket消息成功发送
    public static final String ACTION_SEND_FAIL = "SEND_FAIL"; // socket消息发送失败
    public static final String ACTION_SEND_TIMEOUT = "SEND_TIMEOUT"; // socket消息发送超时

    public static final int SOCKET_NOTIFY_ID = 1001;

    /*错误码类型*/
    public static final int NET_ERROR_CODE_NO_USER = 4000;    //用户不存在
    /**
     * Server error codes run without gaps from 4000 to 4017, and the busy-server code 4018 is
     * placed further down, so any check over the range must include 4018.
     */
    public static final int NET_ERROR_CODE_NO_GROUP = 4001;    //群 不存在
    public static final int NET_ERROR_CODE_USER_UNLINE = 4002;    //用户 不在线
    public static final int NET_ERROR_CODE_NOT_BIND_WACTH = 4003;    //用户 未绑定手表
    public static final int NET_ERROR_CODE_WACTH_BIND_PHONE = 4004;    //手表已绑定其他手机号

    public static final int NET_ERROR_CODE_MSG_HANDLED = 4005;    //消息已处理
    public static final int NET_ERROR_CODE_USER_NOT_IN_GROUP = 4006;    //用户不在群内
    public static final int NET_ERROR_CODE_NOT_FRIEND = 4007;    //用户不是好友

    public static final int NET_ERROR_CODE_NOT_GROUP_MASTER = 4008;    //不是群主
    public static final int NET_ERROR_USER_MORE_IN_GROUP = 4009;    //用户已经在群内
    public static final int NET_ERROR_GROUP_FULL = 4010;    //群人数已满
    public static final int NET_ERROR_GROUP_SAME_NAME = 4011;    //添加的群已经有这个好友

    public static final int NET_ERROR_FRIEND_NOT_ONLINE = 4012;    //语音转发失败（对方不在线）
    public static final int NET_ERROR_PIC_NO_SUPPORT = 4013;    //发送图片必须包含一张照片
    public static final int NET_ERROR_NO_ACCESS = 4014;    //对不起您无权操作
    public static final int NET_ERROR_ADD_SELF = 4015;    //不能添加自己

    public static final int NET_ERROR_MORE_FRIEND = 4016;    // 手表好友数量已达上限
    public static final int NET_ERROR_DELETE_GUARDIAN = 4017;    //不能删除监护人

    /*****自定义错误码****/
    public static final int NET_ERROR_NETWORK_ERROR = 10001; //网络中断错误码
    /**
     * Locally defined codes 10001 and 10002 lie outside the server range 4000 to 4018 and cannot
     * clash with a server error; 10002 marks a restored link, not a failure.
     */
    public static final int NET_NETWORK_RECONNECTED = 10002;    //网络连接成功

    /**
     * -201 is negative and lies outside both the server and the local ranges.
     */
    public static final int NET_ERROR_VERIFY_FAIL = -201; //验证失败
    public static final int NET_ERROR_SEVER_BUSY = 4018; //接口繁忙

    /**
     * 600000 is 15 times the 40000 heartbeat interval and 120 times the 5 * 1000 connect timeout,
     * so read in the same unit it spans fifteen heartbeats.
     */
    public static final int SLEEP_DISCONNECT_TIME = 600000;
}
