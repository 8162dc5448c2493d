/*
 * Result of a period purchase request. Besides Common's result code and message, it carries the
 * month_deadline and button_type strings, stored and returned unchanged.
 */
package com.elnolin.forwatch.data;

/**
 * BuyWatchApp（周期购买应用购买）
 **/
public class BuyWatchApp extends Common {

    private String month_deadline;
    private String button_type;

    public String getMonthDeadline() {
        return month_deadline;
    }

    public void setMonthDeadline(String month_deadline) {
        this.month_deadline = month_deadline;
    }


    public String getButton_type() {
        return button_type;
    }

    public void setButton_type(String button_type) {
        this.button_type = button_type;
    }
}
