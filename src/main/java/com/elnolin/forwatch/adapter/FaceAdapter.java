/*
 * Supplies expression items to an adapter view: each cell shows the expression's icon and its
 * display name from ExpressUtil. The list is held by reference, so changes to it appear after the
 * adapter is notified.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.talk.ChatDefaultExpression;
import com.elnolin.forwatch.utils.ExpressUtil;

import java.util.List;

public class FaceAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<ChatDefaultExpression> mExpressions = null;

	public FaceAdapter(Context cxt, List<ChatDefaultExpression> expressions) {
		mContext = cxt;
		mExpressions = expressions;
	}

	@Override
	public int getCount() {
		return mExpressions.size();
	}

	@Override
	public Object getItem(int position) {
		return mExpressions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatDefaultExpression expression = mExpressions.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_face, null);
		}
		ImageView view = (ImageView)convertView.findViewById(R.id.iv_face);
		// A positive id means a bundled image resource; zero or less falls back to decoding the
		// file at the expression's path.
		int nRsdId = expression.getPngResId();
		//系统自带的表情
		if(nRsdId > 0){
			view.setImageResource(nRsdId);
		}else{
			// decodeFile returns null for a missing or unreadable file, which leaves the image
			// view empty.
			Bitmap bmp = BitmapFactory.decodeFile(expression.getExpressPath());
			view.setImageBitmap(bmp);
		}
		TextView text = (TextView)convertView.findViewById(R.id.tv_name);
		text.setText(ExpressUtil.getExpressShowName(expression.getExpressCharacter()));
		return convertView;
	}

}
