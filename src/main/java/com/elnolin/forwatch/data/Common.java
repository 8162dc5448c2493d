/*
 * Base for server result messages: a result code and an error message, which many classes here
 * extend to add their payload.
 */
package com.elnolin.forwatch.data;

import com.elnolin.forwatch.utils.ZmStringUtil;

/**
 * Common（通用消息内容实体类）
 **/
public class Common extends BaseModel {

    private static final long serialVersionUID = 1L;

    private String result;

    private String err_msg;

    /**
     * A null or empty result gives -1; non-numeric text throws NumberFormatException.
     */
    public int getResult() {
        return !ZmStringUtil.isEmpty(result) ? Integer.valueOf(result) : -1;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrMsg() {
        return err_msg;
    }

    public void setErrMsg(String err_msg) {
        this.err_msg = err_msg;
    }

    @Override
    public String toString() {
        return "[result=" + result + ", msg=" + err_msg + "]";
    }
}
