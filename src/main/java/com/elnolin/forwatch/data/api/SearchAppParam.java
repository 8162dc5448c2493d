/*
 * Search request aimed at one watch, adding a field/keyword pair and paging values to the identity
 * fields of WatchBaseParam.
 */
package com.elnolin.forwatch.data.api;

public class SearchAppParam extends WatchBaseParam {

    private String field;

    private String keyword;

    private String offset;

    private String count;

    private String flag;

    public SearchAppParam(String mobile, String appUserid, String token,
            String watchUserid, String field, String keyword, int index, int count, int flag) {
        super(mobile, appUserid, token, watchUserid);
        this.field = field;
        this.keyword = keyword;
        // The int arguments are stored as decimal strings, so index 20 becomes offset "20".
        this.offset = String.valueOf(index);
        this.count = String.valueOf(count);
        this.flag = String.valueOf(flag);
    }

}
