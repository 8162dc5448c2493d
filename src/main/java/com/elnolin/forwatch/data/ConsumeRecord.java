/*
 * Holds a list of consumption entries. Each has time, app name, bought item and price strings,
 * plus a type string that getType maps onto the nested Type enum.
 */
package com.elnolin.forwatch.data;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * ConsumeRecord（消费记录）
 **/
public class ConsumeRecord extends BaseModel {
    private ArrayList<Consume> consume;

    public ArrayList<Consume> getConsume() {
        return consume;
    }

    public void setConsume(ArrayList<Consume> consume) {
        this.consume = consume;
    }

    /**
     * These are the values getType returns, with UNKONW as the fallback for unmatched type
     * strings.
     */
    public static enum Type {
        UNKONW, BUY, PAY
    }

    public static class Consume {
        private String time;
        private String type;
        private String app_name;
        private String buy_item;
        private String price;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        /**
         * Matches ignoring case: "buy" or "BUY" gives BUY and "pay" gives PAY. Null, empty or any
         * other text gives UNKONW, and the raw string has no getter.
         */
        public Type getType() {
            if (!TextUtils.isEmpty(type)) {
                if ("buy".equalsIgnoreCase(type)) {
                    return Type.BUY;
                } else if ("pay".equalsIgnoreCase(type)) {
                    return Type.PAY;
                }
            }

            return Type.UNKONW;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getAppName() {
            return app_name;
        }

        public void setAppName(String app_name) {
            this.app_name = app_name;
        }

        public String getBuyItem() {
            return buy_item;
        }

        public void setBuyItem(String buy_item) {
            this.buy_item = buy_item;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }
    }
}
