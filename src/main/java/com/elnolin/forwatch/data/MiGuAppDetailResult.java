/*
 * Result message that adds one MiGuAppDetail, exposed through a getter and setter named after the
 * migu_detail field.
 */
package com.elnolin.forwatch.data;

public class MiGuAppDetailResult extends Common {

    private MiGuAppDetail migu_detail;

    public MiGuAppDetail getMigu_detail() {
        return migu_detail;
    }

    public void setMigu_detail(MiGuAppDetail migu_detail) {
        this.migu_detail = migu_detail;
    }
}
