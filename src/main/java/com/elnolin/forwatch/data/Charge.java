/*
 * Recharge option with id, type, price and recharge amount, all kept as strings, plus int views of
 * the two amounts.
 */
package com.elnolin.forwatch.data;

/**
 * Charge
 **/
public class Charge {
    private String recharge_id;
    private String type;
    private String price;
    private String recharge;

    public String getRecharge_id() {
        return recharge_id;
    }

    public void setRecharge_id(String recharge_id) {
        this.recharge_id = recharge_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Integer division drops the remainder, so price "1999" gives 19. Null or non-numeric text
     * throws NumberFormatException.
     */
    public int getIntPrice() {
        return Integer.parseInt(price) / 100;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRecharge() {
        return recharge;
    }

    /**
     * The recharge amount follows the same rule: "5000" gives 50.
     */
    public int getIntRecharge() {
        return Integer.parseInt(recharge) / 100;
    }

    public void setRecharge(String recharge) {
        this.recharge = recharge;
    }
}
