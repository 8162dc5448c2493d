/*
 * Holds one process-wide record of a watch's free space, plus an error code and an error message,
 * all as strings that callers set and read.
 */
package com.elnolin.forwatch.watch;

import com.elnolin.forwatch.user.UserManager;

public class WatchSpaceManger {
    private String free_space;
    private String err_code;
    private String err_msg;

    private static WatchSpaceManger instance;
    /**
     * Double-checked lazy creation. The lock is taken on UserManager's class object, so it shares
     * that monitor with any code synchronizing on that class.
     */
    public static WatchSpaceManger instance() {
        if(instance == null) {
            synchronized (UserManager.class) {
                if(instance == null) {
                    instance = new WatchSpaceManger();
                }
            }
        }
        return instance;
    }

    private WatchSpaceManger(){

    }

    private WatchSpaceManger(String free_space,String err_code,String err_msg){
        this.free_space=free_space;
        this.err_code=err_code;
        this.err_msg=err_msg;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public String getFree_space() {
        return free_space;
    }

    public void setFree_space(String free_space) {
        this.free_space = free_space;
    }

    public String getErr_code() {
        return err_code;
    }

    public void setErr_code(String err_code) {
        this.err_code = err_code;
    }
}
