/*
 * A checkbox for photo selection that refuses to become checked once the shared selection list
 * holds nine or more photos, showing a limit toast instead. Unchecking always goes through.
 * Without setSelectedList no limit applies.
 */
package com.elnolin.forwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.photoselector.model.PhotoModel;
import com.elnolin.forwatch.activity.AppBaseActivity;
import com.elnolin.forwatch.activity.AppBaseFragmentActivity;
import com.elnolin.forwatch.utils.AppManager;

import java.util.ArrayList;

public class PhotoCheckBox extends CheckBox{
	private ArrayList<PhotoModel> selected;
	private Context mCxt;
	
	public PhotoCheckBox(Context context) {
		super(context);
	}
	
	public PhotoCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr,0);
		mCxt = context;
	}
	public PhotoCheckBox(Context context, AttributeSet attrs, int defStyleAttr,int defStyleRes) {
		super(context, attrs, defStyleAttr,defStyleRes);
	}
	/**
	 * The list is held by reference, so the size check sees the caller's later additions.
	 */
	public void setSelectedList(ArrayList<PhotoModel> photos){
		this.selected = photos;
	}
	@Override
	public void setChecked(boolean checked) {
		// The limit blocks only checking; a nine-photo list can still be unchecked.
		if(selected!=null && selected.size()>=9 && checked){
			// If the current activity is not an AppBaseFragmentActivity, the ClassCastException
			// leads to the AppBaseActivity cast instead.
			try {
				((AppBaseFragmentActivity)AppManager.instance().currentActivity()).showToast("已达到最大发送上限");
			} catch (Exception e) {
				((AppBaseActivity)AppManager.instance().currentActivity()).showToast("已达到最大发送上限");
			}
		}else
			super.setChecked(checked);
	}
}
