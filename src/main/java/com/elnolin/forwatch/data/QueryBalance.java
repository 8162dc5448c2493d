package com.elnolin.forwatch.data;

/**
 * QueryBalance（账户余额应答）: the balance is in fen.
 **/
public class QueryBalance extends Common {

    private static final long serialVersionUID = 1L;

    private String balance;

    public String getBalance() {
        return balance;
    }
}
