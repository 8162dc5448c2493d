/*
 * Binds a list of fee points into list rows, and reuses each inflated row through a ViewHolder
 * kept in the view's tag. Each row shows the fee name and one or two prices chosen by fee type.
 * Its background cycles through four drawables by position.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.WatchAppFeePoint;

import java.util.List;

public class FreePointAdapter extends BaseAdapter {
	
	private Context context;
	private List<WatchAppFeePoint.FeePoint> data;
	/**
	 * Indexed by position modulo the array length, so row 5 gets 5 % 4 = 1, the second drawable,
	 * and the pattern repeats every four rows.
	 */
	private int[] bgs = {
			R.drawable.bg_fee_point_1,
			R.drawable.bg_fee_point_2,
			R.drawable.bg_fee_point_3,
			R.drawable.bg_fee_point_4
	};
	
	public FreePointAdapter(Context context, List<WatchAppFeePoint.FeePoint> data) {
		this.context = context;
		this.data = data;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, while getItem and getView call data.get directly and so
		// rely on getCount keeping positions in range.
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.listitem_fee_point, null);
			holder.bg = (LinearLayout) convertView.findViewById(R.id.id_fee_point_bg);
			holder.textFeeNameView = (TextView) convertView.findViewById(R.id.text_fee_name);
			holder.textFeePriceView = (TextView) convertView.findViewById(R.id.text_fee_price);
			holder.textFeeDiscountView = (TextView) convertView.findViewById(R.id.text_fee_discount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		WatchAppFeePoint.FeePoint feePoint = data.get(position);
		holder.textFeeNameView.setText(feePoint.getFeeName());
		// Type "0" puts its single price in the discount view and hides the original-price view;
		// INVISIBLE keeps that view's space so the row layout does not shift.
		if("0".equals(feePoint.getFeeType())){
			holder.textFeePriceView.setVisibility(View.INVISIBLE);
			holder.textFeeDiscountView.setText("￥" + feePoint.getFeePrice());
		}else{
			// Visibility is set again here because a recycled row may come from the "0" branch
			// with the price view hidden.
			holder.textFeePriceView.setVisibility(View.VISIBLE);
			holder.textFeePriceView.setText("￥" + feePoint.getFeePrice());
			// setFlags replaces the paint's flag set with the strike-through flag so the original
			// price reads as crossed out next to the discounted one.
			holder.textFeePriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.textFeeDiscountView.setText("￥" + feePoint.getFeeDiscount());
		}
		holder.bg.setBackgroundResource(bgs[position % bgs.length]);

		return convertView;
	}

    class ViewHolder {
		LinearLayout bg;
		TextView textFeeNameView;
		TextView textFeePriceView;
		TextView textFeeDiscountView;
	}

}
