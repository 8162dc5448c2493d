/*
 * Paged app request for one column.
 */
package com.elnolin.forwatch.data.api;

public class GetMoreAppParam extends WatchBaseParam {
    /**
     * 栏目id
     */
    private String column_id;

    private String index;
    private String  count;
    private String flag;

    /**
     * index, count and flag arrive as ints and are stored as decimal strings, so 0, 20 and 1
     * become "0", "20" and "1". There is no range check, so -1 becomes "-1".
     */
    public GetMoreAppParam(String mobile, String app_Userid, String token, String watch_userid,String column_id,int index,int count,int flag){
        super(mobile,app_Userid,token,watch_userid);
        this.column_id = column_id;
        this.index = String.valueOf(index);
        this.count = String.valueOf(count);
        this.flag = String.valueOf(flag);
    }
}
