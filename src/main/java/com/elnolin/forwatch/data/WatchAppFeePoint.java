/*
 * Holds the fee points for an app, each with an id, a name, a type, and price and discount amounts
 * stored as text. The amounts are converted on read by dividing by 100. Null or empty amounts read
 * as zero.
 */
package com.elnolin.forwatch.data;

import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 咪咕应用资费代码实体
 */
public class WatchAppFeePoint extends Common {

	private ArrayList<FeePoint> feepoint;

	/**
	 * Returns the stored list or null; the class declares no setter for it.
	 */
	public List<FeePoint> getFeePoint() {
		return feepoint;
	}

	public static class FeePoint {

		private String fee_id;

		private String fee_name;

		private String fee_type;

		private String fee_price;// 单位为分

		private String fee_discount; // 单位为分

		public FeePoint(String fee_id, String fee_name, String fee_type,
				String fee_price, String fee_discount) {
			this.fee_id = fee_id;
			this.fee_name = fee_name;
			this.fee_type = fee_type;
			this.fee_price = fee_price;
			this.fee_discount = fee_discount;
		}

		public String getFeeId() {
			return fee_id;
		}

		public String getFeeName() {
			return fee_name;
		}

		public String getFeeType() {
			return fee_type;
		}

		/**
		 * Divides by 100 on read, so "1999" gives 19.99f; null or empty gives 0, and non-numeric
		 * text throws NumberFormatException.
		 */
		public float getFeePrice() {
			return ZmStringUtil.isEmpty(fee_price) ? 0 : (Float
					.valueOf(fee_price) / 100);
		}

		/**
		 * Uses the same conversion as the price; for example, "500" reads as 5.0f.
		 */
		public float getFeeDiscount() {
			return ZmStringUtil.isEmpty(fee_discount) ? 0 : (Float
					.valueOf(fee_discount) / 100);
		}
	}

}
