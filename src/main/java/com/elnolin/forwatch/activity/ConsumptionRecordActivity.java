/*
 * Shows the user's consumption records between two chosen dates. Tapping either date row or date
 * field opens a picker that writes the date as year-month-day. The query button checks both
 * fields, widens them to whole days and calls AccountProxy.getConsume with the user's mobile and
 * id. A successful reply replaces mRecordList and refreshes PartAdapter, which renders each
 * record's icon, name, time and price straight from that list; a failure shows a toast and, in
 * test mode, appends sample records.
 */
package com.elnolin.forwatch.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.ConsumeRecord;
import com.elnolin.forwatch.proxy.AccountProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 消费记录
 *
 */
public class ConsumptionRecordActivity extends AppBaseActivity implements View.OnClickListener {
	
    /**
     * Null until the first reply arrives; the adapter counts null as an empty list.
     */
    public List<ConsumeRecord.Consume> mRecordList;
    public Context mContext;
    /**
     * Picked by record type in getView: index 1 for BUY, index 2 for PAY, and index 0 for anything
     * else.
     */
    public int[] icons = {
            R.drawable.ic_launcher, 
            R.drawable.ic_consume_for_phone, 
            R.drawable.ic_consume_for_watch
    };
    
    private EditText etBeginTime;
    private EditText etEndTime;
    private LinearLayout beginTime;
    private LinearLayout endTime;
    
    private ListView mListView;
	private PartAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
        initData();
        initListener();
    }
    
	@Override
	protected int getLayoutId() {
		return R.layout.activity_consumption_record;
	}
	
	private void initView() {
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText(R.string.title_consumption_record);
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
		
		etBeginTime = (EditText)findViewById(R.id.et_begin_time);
		etEndTime = (EditText)findViewById(R.id.et_end_time);
		beginTime = (LinearLayout)findViewById(R.id.begin_time);
		endTime = (LinearLayout)findViewById(R.id.end_time);
		
		// Only this button starts a query; picking dates alone loads nothing.
		findViewById(R.id.btn_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		//获取ListView对象
		mListView = (ListView)findViewById(R.id.lv_consumption_record);
		mListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
		mListView.setDividerHeight((int) AbViewUtil.dip2px(this, 1.0f));
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setVerticalScrollBarEnabled(false);
	}
	
	private void initData() {
		//数据
		mAdapter = new PartAdapter();
		mListView.setAdapter(mAdapter);
	}
	
	private void initListener() {
		beginTime.setOnClickListener(this);
		endTime.setOnClickListener(this);
		etBeginTime.setOnClickListener(this);
		etEndTime.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
	 * 载入数据
	 */
	private void loadData() {
		String appMobile = UserManager.instance().getMobile();
		String appUserid = UserManager.instance().getUserid();      // 当前用户ID
		String beginTime = etBeginTime.getText().toString();     // 消费记录的开始时间
		String endTime = etEndTime.getText().toString();       // 消费记录的结束时间
		// Both fields must be non-empty before any request is sent; the begin field is checked
		// first, so only one toast appears.
		if (ZmStringUtil.isEmpty(beginTime)) {
			showToast("起始时间不能为空！");
		} else if (ZmStringUtil.isEmpty(endTime)) {
			showToast("结束时间不能为空！");
		} else {
			// Widens the range to whole days: a picked begin of Y-3-5 becomes "Y-3-5 00:00:00" and
			// the end gets " 23:59:59" appended.
			beginTime = beginTime+" 00:00:00";
			endTime = endTime+" 23:59:59";
			AccountProxy.getConsume(appMobile, appUserid, beginTime, endTime, new BaseHttpListener<ConsumeRecord>() {

				@Override
				public void onStart(AbstractRequest<ConsumeRecord> request) {
					showProgressDialog();
					super.onStart(request);
				}
				
				@Override
				public void onSuccess(ConsumeRecord data,
						Response<ConsumeRecord> response) {
					hideProgressDialog();
					boolean result = true;
					if (result) {
						// Replaces the list instead of merging into it; if the reply holds no
						// list, getCount sees null and shows no rows.
						mRecordList = data.getConsume();
						mAdapter.notifyDataSetChanged();
					} else {
						showToast("加载消费记录失败！");
					}
					super.onSuccess(data, response);
				}

				@Override
				public void onFailure(HttpException error,
						Response<ConsumeRecord> response) {
					hideProgressDialog();
					showToast("获取消费记录失败！"+"请检查网络。");
					// In test mode five sample records are appended to whatever is already listed,
					// so each further failure adds five more rows.
					if (Global.isTestHttp()) {
						if (mRecordList == null) {
							mRecordList = new ArrayList<>();
						}
						for (int i = 0; i < 5; i++) {
							ConsumeRecord.Consume con = new ConsumeRecord.Consume();
							con.setType(String.valueOf(i));
							con.setAppName("app名称："+i);
							con.setTime(new Date().toString());
							// Prices 10 to 50 are counts of fen, which getView shows as 0.1元 to
							// 0.5元.
							con.setPrice(String.valueOf((i + 1) * 10));
							mRecordList.add(con);
						}
						mAdapter.notifyDataSetChanged();
					}
					super.onFailure(error, response);
				}

				@Override
				public void onEnd(Response<ConsumeRecord> response) {
					hideProgressDialog();
					super.onEnd(response);
				}
				
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		// Both pickers open on today's date from a fresh Calendar, not on any date already in the
		// field.
		Calendar cal = Calendar.getInstance();
		switch (v.getId()) {
		// The row and its field share one case, so tapping either opens the same picker.
		case R.id.begin_time:
		case R.id.et_begin_time:
			DatePickerDialog dlg = new DatePickerDialog(mContext,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, 
							int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based, hence the +1, and there is no zero padding,
						// so day 5 of March is written Y-3-5.
						etBeginTime.setText(Integer.toString(year)+"-"
							+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
						.get(Calendar.DAY_OF_MONTH));
			dlg.show();
			break;
		case R.id.end_time:
		case R.id.et_end_time:
			DatePickerDialog dlg2 = new DatePickerDialog(mContext,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, 
							int monthOfYear, int dayOfMonth) {
						etEndTime.setText(Integer.toString(year)+"-"
							+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth));
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
						.get(Calendar.DAY_OF_MONTH));
			dlg2.show();
			break;
		}
	}
	
	//列表数据适配器
	private class PartAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the list shows empty before the first query.
			return (mRecordList == null ? 0 : mRecordList.size());
		}

		@Override
		public Object getItem(int position) {
			return mRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows are inflated and their child views cached in a ViewHolder tag; recycled
			// rows take the views from that tag instead of looking them up again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.listitem_consumption_record, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.date = (TextView)convertView.findViewById(R.id.tv_date);
				holder.price = (TextView)convertView.findViewById(R.id.tv_price);
				convertView.setTag(holder);
			} else {  
	            holder = (ViewHolder) convertView.getTag();  
	        }
			
			ConsumeRecord.Consume con = mRecordList.get(position);
			int iconId = icons[0];
			if (con.getType() == ConsumeRecord.Type.BUY) {
				iconId = icons[1];
			} else if (con.getType() == ConsumeRecord.Type.PAY) {
				iconId = icons[2];
			}
			holder.icon.setImageResource(iconId);
            // The buy item and a colon are prefixed only when the item is non-empty, so item "A"
            // with app "B" gives "A:B", and an empty item gives just "B".
            holder.name.setText((ZmStringUtil.isEmpty(con.getBuyItem()) ? "" : (con.getBuyItem()+":")) + con.getAppName());
            // The price below is parsed as a whole number of fen and divided by 100, so "250"
            // shows as 2.5元; a price string that is not an integer makes Integer.valueOf throw
            // NumberFormatException.
            holder.date.setText(con.getTime());
            // 价格以分为单位，显示为元
            holder.price.setText(String.valueOf(Integer.valueOf(con.getPrice())/100.0f) + "元");
            
			return convertView;
		}
	}
	
	@SuppressWarnings("unused")
	private final class ViewHolder {    
        public ImageView icon;   
        private TextView name; 
        public TextView date;
        public TextView price;
    }
	
}
