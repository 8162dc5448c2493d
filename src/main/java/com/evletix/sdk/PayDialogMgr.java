package com.evletix.sdk;

/**
 * Holds the style the pay dialog is to be shown in (PaymentDialog.DIALOG_STYLE_*).
 */
public class PayDialogMgr {

    private int payDialogStyle = PaymentDialog.DIALOG_STYLE_MM;

    public void setPayDialogStyle(int style) {
        this.payDialogStyle = style;
    }
}
