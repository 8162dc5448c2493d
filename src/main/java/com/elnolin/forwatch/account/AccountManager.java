/*
 * Process-wide holder of a balance string. The single instance is created by the nested holder
 * class the first time instance() is called, and the value is null until setBalance runs.
 */
package com.elnolin.forwatch.account;

public class AccountManager {

    private String mBalance;

    protected AccountManager() {

    }

    public static AccountManager instance() {
        return AccountManagerHolder.INSTANCE;
    }

    public String getBalance() {
        return mBalance;
    }

    public void setBalance(String mBalance) {
        this.mBalance = mBalance;
    }

    private static class AccountManagerHolder {
        final static AccountManager INSTANCE = new AccountManager();
    }
}
