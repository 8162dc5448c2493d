/*
 * Shows the details of one watch app and lets the user install, uninstall, update, buy or renew it
 * on a watch. onCreate picks a cached AppInfo based on the screen that opened it, then loadData
 * fetches the full details and merges them into mAppInfo. showData then fills each section and
 * draws the bottom buttons from the app's charge mode, installed flag and button type. Install,
 * uninstall and update clicks go out as watch commands through sendWatchAppCmd; buy and renew go
 * through buyWatchApp, sometimes after a fee-point popup. Each successful server reply updates
 * mAppInfo's button type and redraws the buttons. back() returns the final button type to the
 * caller.
 */
package com.elnolin.forwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.AppDetail;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.BuyWatchApp;
import com.elnolin.forwatch.data.SetWatchCmd;
import com.elnolin.forwatch.data.WatchAppCmd;
import com.elnolin.forwatch.data.WatchAppFeePoint;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.soft.AppCenterSource;
import com.elnolin.forwatch.soft.AppCenterWatchLocal;
import com.elnolin.forwatch.soft.AppManageAction;
import com.elnolin.forwatch.soft.ForwatchAppManager;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MemoryWarnUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.FeePointPopupWindow;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class WatchAppDetailActivity extends AppBaseActivity implements View.OnClickListener {

    private static final String TAG = WatchAppDetailActivity.class.getName();
    /**
     * Line limits for the description: it is clamped to MIN lines when collapsed and allowed up to
     * MAX lines when the expand toggle is tapped.
     */
    private static final int MIN = 4;
    private static final int MAX = 50;

    private TextView tvDescription;
    private TextView tvMoreDescription;
    private LinearLayout llContent;
    
    private Button btnInstall;
    private ImageButton btnUninstall;
    private Button btnUpdate;
    private TextView tvPrice;
    private ProgressBar progressUpdate;

    private String mAppId;
    private AppInfo mAppInfo;
    /**
     * Read only from the launching intent and never saved to the instance-state bundle. It selects
     * the watch for every request and the per-watch store read by getSpace.
     */
    private String mWatchUserid;
    /**
     * An AppCenterSource constant that decides which cache onCreate asks for the initial AppInfo.
     * It defaults to APP_CENTER when the extra is absent.
     */
    private int mFromActivity;

    /**
     * Rebuilt by initFeePointDialog each time fee points arrive, so it always refers to the most
     * recent popup.
     */
    private FeePointPopupWindow feePointWindow;

	/**
	 * Kept only so onDestroy can cancel the details request while it is still pending.
	 */
	private AESJsonRequest<AppDetail> mAppDetailRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores app_id and from_activity from a saved bundle first. When an intent is present,
        // the intent extras read just below overwrite those values.
        initData(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null){
            mAppId = intent.getStringExtra("app_id");
            mFromActivity = intent.getIntExtra("from_activity", AppCenterSource.APP_CENTER);
        }
        // Each source looks up the app in its own cache. The column id is needed only for
        // app-center lookups, and the more-apps list and search share one cache.
        if (mFromActivity == AppCenterSource.APP_CENTER) {
            String columnId = intent.getStringExtra("column_id");
            mWatchUserid = intent.getStringExtra("watch_userid");
	        mAppInfo = ForwatchAppManager.instance().getAppInfo(columnId, mAppId, mWatchUserid);
        } else if (mFromActivity == AppCenterSource.APP_WATCH_LOCAL) {
            mWatchUserid = intent.getStringExtra("watch_userid");
	    	mAppInfo = AppCenterWatchLocal.instance().getAppInfo(mWatchUserid, mAppId);
        } else if (mFromActivity == AppCenterSource.APP_MORE || mFromActivity == AppCenterSource.APP_SEARCH) {
        	mWatchUserid = intent.getStringExtra("watch_userid");
        	mAppInfo = ForwatchMoreApp.instance().getAppInfo(mAppId, mWatchUserid);
        }
        // Falls back to a placeholder holding just the id, so later calls such as getAppId and
        // getType still have an object to work on. The real fields arrive when loadData's reply is
        // copied in.
        if(mAppInfo == null){
            mAppInfo = new AppInfo(mAppId, "", "");
        }
        // Views must be bound before initData, because the detail request's callbacks write into
        // them.
        initView();
        initData();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Runs after onCreate has already looked up the app. It only refreshes the two saved
    	// fields and does not repeat the cache lookup or the network load.
    	Log.i(TAG,"onRestoreInstanceState():watch_userid=" + mWatchUserid);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Copies app_id and from_activity back from a saved bundle. It does nothing when the bundle is
     * null, as on a fresh launch.
     */
    private void initData(Bundle savedInstanceState){
        if(savedInstanceState != null){
            mAppId = savedInstanceState.getString("app_id");
            mFromActivity = savedInstanceState.getInt("from_activity", AppCenterSource.APP_CENTER);
        }
        Log.i(TAG,"initData():watch_userid=" + mWatchUserid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	Log.i(TAG,"onSaveInstanceState():watch_userid=" + mWatchUserid);
        // Only the id and the source are saved; the watch user id and the app data are not part of
        // the saved state.
        outState.putString("app_id", mAppId);
        outState.putInt("from_activity", mFromActivity);
        super.onSaveInstanceState(outState);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_app_detail;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("应用详情");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
        ImageView logoView = mTitleBar.getLogoView();
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();             		
            }
        });
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        // The content stays hidden until showData runs after a successful load, so empty
        // placeholders are never shown.
        llContent.setVisibility(View.GONE);
        
        btnInstall = (Button) this.findViewById(R.id.btn_install);
        btnUninstall = (ImageButton) this.findViewById(R.id.btn_uninstall);
        btnUpdate = (Button) this.findViewById(R.id.btn_update_watch_app);
        tvPrice = (TextView) this.findViewById(R.id.tv_price);
        progressUpdate = (ProgressBar) this.findViewById(R.id.progress_update_watch_app);

        btnInstall.setOnClickListener(this);
        btnUninstall.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
    }


    /**
     * Returns the app id and its current button type with RESULT_OK, so the opening screen can
     * update that app's button without reloading. Used by both the title-bar logo and the back
     * key.
     */
    private void back() {
        Intent intent = new Intent();
        intent.putExtra("app_id", mAppInfo.getId());
        intent.putExtra("button_type", mAppInfo.getButtonType());
        setResult(RESULT_OK, intent);
    	finish();
    }

    private void initData() {

        //load data
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the fee popup and cancels the pending details request before the activity is
        // torn down.
        hideFeePointDialog();
    	if(mAppDetailRequest != null){
    		mAppDetailRequest.cancel();
    	}
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_install:
                // Acts only for watch apps. onHandleWatchApp runs only when the storage check
                // returns false; when it returns true, nothing else happens here.
                if (mAppInfo.getType() == AppInfo.Type.WATCH) {
                	if (!MemoryWarnUtil.showWainDialog2(mAppInfo,this,getSpace())) {
                		onHandleWatchApp(mAppInfo);
                	}
                } 
                break;
            case R.id.btn_uninstall:
                if (mAppInfo.getType() == AppInfo.Type.WATCH) {
                    uninstallAppWatch(mAppInfo);
                }
                break;
            case R.id.btn_update_watch_app:
            	if(mAppInfo.getType() == AppInfo.Type.WATCH){
            		if (!MemoryWarnUtil.showWainDialog(mAppInfo,this,getSpace())) {
                		// The update button has two jobs chosen by its label: with the update
                		// label it sends an update command. Otherwise it works as the renew/pay
                		// button set up in setupBottomButtonWatch. Then "buy" charges directly
                		// with an empty fee id, while "month" first fetches fee points so a period
                		// can be chosen.
                		if (btnUpdate.getText().toString().trim().equals("更新")) {
            				updateAppWatch(mAppInfo);
            			} else{
            				String charge = mAppInfo.getCharge();
            				if(charge != null){
            					if(charge.equals("buy")){
            						buyWatchApp(mAppInfo.getAppId(),"");
            					} else if(charge.equals("month")){
            						getFeePoint(mAppInfo);
            					}
            				}
            			}
            		}
            	}
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
        // Only the first back press is handled, routed through back() so the result intent is set.
        // Repeats and other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
        	back();
        	result = true;
        }
        
        if(!result){
        	result = super.onKeyDown(keyCode, event);
        }
        
        return result;
    }    




    /**
     * Requests the full details for the current app and watch. The progress dialog opens in
     * onStart and closes in onEnd, which runs after both success and failure.
     */
    private void loadData() {
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        this.mAppDetailRequest = AppManageProxy.getAppDetail(mobile, appUserid, mWatchUserid, mAppInfo.getAppId(), new BaseHttpListener<AppDetail>(){

			@Override
			public void onStart(AbstractRequest<AppDetail> request) {
				showProgressDialog();
				super.onStart(request);
			}

			@Override
			public void onSuccess(AppDetail data,
					Response<AppDetail> response) {
				Integer result = null;
				String errMsg = null;
		        // A reply counts as successful only when it is non-null and its result is
		        // positive. For a null reply, the result and message stay null and the toast shows
		        // the plain failure text.
		        if(data == null || data.getResult() <= 0){
		        	result = data != null ? data.getResult() : null;
		        	errMsg = data != null ? data.getErrMsg() : null;
		        	if(Global.isTestHttp()){
						showToast("获取详情失败！" + "[appid="+ mAppInfo.getAppId() + ", resutl=" + result + ", msg=" + errMsg + "]");
					} else{
						if(!ZmStringUtil.isEmpty(errMsg)){
							showToast("获取详情失败！" + "[" + errMsg + "]");
						} else{
							showToast("获取详情失败！");
						}
					}
		        } else{
		        	// The fetched fields are merged into the existing mAppInfo rather than
		        	// replacing it, so the same object is later passed back by back() and updated
		        	// by the command callbacks.
		        	mAppInfo.copy(data.getAppInfo());
		            showData();
		        }
				super.onSuccess(data, response);
			}

			@Override
			public void onEnd(Response<AppDetail> response) {
				hideProgressDialog();
				super.onEnd(response);
			}

			@Override
			public void onFailure(HttpException e,
					Response<AppDetail> response) {
				if(Global.isTestHttp()){
					loadTestData();
				} else{
					// Shown when the failure has no HTTP status. For example, a timeout without a
					// response toasts the network message followed by 100, while a 500 reply
					// toasts 500.
					int result = 100;
					if(response != null && response.getHttpStatus() != null){
						result = response.getHttpStatus().getCode();
					}
					showToast("获取详情失败，请检查网络！" + result);
				}
				super.onFailure(e, response);
			}
            
        });
    }


    /**
     * Test-mode substitute for a failed load: after one second it sets a phone or watch
     * description, depending on whether a watch user id is present, and then renders.
     */
    private void loadTestData() {
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if(ZmStringUtil.isEmpty(mWatchUserid)){
                    mAppInfo.setDescription("手机应用描述！");
                } else{
                    mAppInfo.setDescription("手表应用描述！");
                }
                showData();
            }}, 1000);
    }


    /**
     * Fills every section from mAppInfo in a fixed order and ends with the bottom buttons. Each
     * setup method reads its views by id, so it can be called again after the data changes.
     */
    private void showData() {
        if(mAppInfo != null){
            llContent.setVisibility(View.VISIBLE);
            setupBaseInfo();
            setupScreenshotlayout();
            setupDescriptionLayout();
            setupChargeLayout();
            setupVersionLayout();
            setupBottomButton();
        }
    }


    private void setupBaseInfo() {
        ImageView ivAppCover = (ImageView) this.findViewById(R.id.iv_app_cover);
        if (!ZmStringUtil.isEmpty(mAppInfo.getIconUrl())) {
            ImageLoader.getInstance().displayImage(mAppInfo.getIconUrl(), ivAppCover);
        }
        TextView tvAppName = (TextView) this.findViewById(R.id.tv_app_name);
        tvAppName.setText(mAppInfo.getAppName());

        RatingBar ratingBar = (RatingBar) this.findViewById(R.id.rating_bar);
        ratingBar.setRating(mAppInfo.getMark());

        TextView tvAppSize = (TextView) this.findViewById(R.id.tv_size_and_count);
        tvAppSize.setText(formatDownloadCount(mAppInfo.getDownloadCount()) + "次下载•" + formatFileSize(mAppInfo.getAppSize()));

    }

    /**
     * Uses 1024-based units with two decimals, rounded half-up. Example: 1536 gives 1536/1024 =
     * 1.5, shown as "1.50KB"; 3145728 gives 3.0, shown as "3.00MB".
     */
    public static String formatFileSize(long fileS) {//转换文件大小
    	String fileSizeString = String.valueOf(fileS)+"B";
     // The comparison is strict, so exactly 1024 stays "1024B" and exactly 1048576 is shown as
     // "1024.00KB".
     if (fileS > 1024) {
         BigDecimal	df=new BigDecimal(String.valueOf((float)fileS/1024));
         df=df.setScale(2,BigDecimal.ROUND_HALF_UP);
         fileSizeString = df.toString() + "KB";
         if(fileS > 1024*1024){
             BigDecimal	df2=new BigDecimal(String.valueOf(((float)fileS/1024)/1024));
             df2=df2.setScale(2,BigDecimal.ROUND_HALF_UP);
             fileSizeString = df2.toString() + "MB";
         }
     }
     return fileSizeString;
    }
    /**
     * Uses decimal Chinese units, each larger tier overriding the smaller one. Examples: 25000
     * becomes 2.50 with the 万 suffix; 12000000 becomes 1.20 with the 千万 suffix; 250000000 becomes
     * 2.50 with the 亿 suffix. A count of exactly 10000 is printed as the plain number.
     */
    public static String formatDownloadCount(long downloadCount) {
    	String fileSizeString = String.valueOf(downloadCount);
     // The count is divided as a float, so very large counts lose precision before the BigDecimal
     // rounding.
     if (downloadCount > 10000l) {
         BigDecimal	df=new BigDecimal(String.valueOf((float)downloadCount/10000));
         df=df.setScale(2,BigDecimal.ROUND_HALF_UP);
         fileSizeString = df.toString() + "万";
         if(downloadCount > 1000*10000){
             BigDecimal	df2=new BigDecimal(String.valueOf((float)downloadCount/1E07F));
             df2=df2.setScale(2,BigDecimal.ROUND_HALF_UP);
             fileSizeString = df2.toString() + "千万";
             if(downloadCount > 1000*10000*10){
                 BigDecimal	df3=new BigDecimal(String.valueOf((float)downloadCount/1E08F));
                 df3=df3.setScale(2,BigDecimal.ROUND_HALF_UP);
                 fileSizeString = df3.toString() + "亿";

             }
         }
     }
     return fileSizeString;
    }


    /**
     * Adds one image view per screenshot URL to the horizontal strip. It hides the strip when the
     * list is null or empty, or when the first URL contains "NULL".
     */
    private void setupScreenshotlayout() {
        List<String> urls = mAppInfo.getScreenshotUrls();
        if (urls != null && !urls.isEmpty() && !urls.get(0).contains("NULL")) {
        	LinearLayout llScreenshot = (LinearLayout) this.findViewById(R.id.ll_screenshot);
            llScreenshot.setVisibility(View.VISIBLE);
            for (int i = 0;i < urls.size(); i++) {
            	 // Sizes are converted from dp so the 160x266 thumbnails with 5dp margins look the
            	 // same on any screen density.
            	 final int w = (int) AbViewUtil.dip2px(this, 160);
                 final int h = (int) AbViewUtil.dip2px(this, 266);
                 final int margin = (int) AbViewUtil.dip2px(this, 5);
            	
            	ImageView imageView = new ImageView(this);

            	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
             	params.setMargins(margin,margin,margin,margin);
             	imageView.setLayoutParams(params);
            	// The placeholder background stays visible for empty URLs and while an image is
            	// loading.
            	imageView.setBackgroundResource(R.drawable.def_appcenter_screen_hot);
	            if (!ZmStringUtil.isEmpty(urls.get(i))) {
	                ImageLoader.getInstance().displayImage(urls.get(i), imageView ,ImageOptions.getAppScreenShotOptions());
	            }
	            
	            llScreenshot.addView(imageView);
            }
            
            
        } else {
            this.findViewById(R.id.ll_screenshot).setVisibility(View.GONE);
        }
    }

    private void setupDescriptionLayout() {
        tvDescription = (TextView) this.findViewById(R.id.tv_description);
        
        ViewTreeObserver viewTreeObserver = tvDescription.getViewTreeObserver();
        // The real line count is known only after layout, so it is checked just before drawing.
        // The listener stays registered for the activity's lifetime and returns true so drawing
        // goes on.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        	
        	private int maxLines;
        	
        	private boolean hasMesure = false;
        	
			@Override
			public boolean onPreDraw() {
				int lines = tvDescription.getLineCount();
				// Reacts on the first draw and whenever the reported line count changes. If it ran
				// on every frame, it would reset the label and the clamp each time and undo the
				// user's expand.
				if(!hasMesure || maxLines != lines){
					maxLines = lines;
					// A description longer than MIN lines gets the expand toggle. A shorter one
					// hides the toggle but presets its label to collapse.
					if(maxLines > MIN){
						tvMoreDescription.setVisibility(View.VISIBLE);
						tvMoreDescription.setText("展开");
					} else{
						tvMoreDescription.setVisibility(View.GONE);
						tvMoreDescription.setText("收起");
					}
					// Always clamps back to MIN after a measurement, so the description starts
					// collapsed whatever its length.
					tvDescription.setMaxLines(MIN);
					hasMesure = true;
				}
				return true;
			}
		});


        tvMoreDescription = (TextView) this.findViewById(R.id.tv_more_description);
        // Toggles between MIN and MAX lines, using the label text as the only record of the
        // current state.
        tvMoreDescription.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	if(tvMoreDescription.getText().toString().contains("展开")){
            		tvMoreDescription.setText("收起");
            		tvDescription.setMaxLines(MAX);
            	} else{
            		tvMoreDescription.setText("展开");
            		tvDescription.setMaxLines(MIN);
            	}
            }});
        if (!ZmStringUtil.isEmpty(mAppInfo.getDescription())) {
            tvDescription.setText(mAppInfo.getDescription());
        } else {
    	tvDescription.setText("暂无简介");
        }
    }

    private void setupChargeLayout() {
        if (mAppInfo.getType() == AppInfo.Type.WATCH) {
            LinearLayout llCharge = (LinearLayout) this.findViewById(R.id.ll_charge);
            
            // The charge row is hidden for free apps, and for apps whose charge and deadline are
            // both empty. Otherwise the fee and deadline lines each appear only when their value
            // is present.
            boolean isFree = "free".equalsIgnoreCase(mAppInfo.getCharge());
            if(isFree || (ZmStringUtil.isEmpty(mAppInfo.getCharge()) && ZmStringUtil.isEmpty(mAppInfo.getMonthDeadline()))){
                
                llCharge.setVisibility(View.GONE);
                
            } else{
            	llCharge.setVisibility(View.VISIBLE);
            	
            	if (!ZmStringUtil.isEmpty(mAppInfo.getFee())) {
            		TextView tvCharge = (TextView) this.findViewById(R.id.tv_charge);
            		String charge = mAppInfo.getCharge();
		            boolean isMonth = "month".equals(charge);
		            
		            // The fee is stored in hundredths of a yuan. For example, "990" becomes 9.9
		            // and is shown with the yuan suffix, plus the per-month suffix when the charge
		            // is "month".
		            tvCharge.setText("费用：" + String.valueOf(Double.valueOf(mAppInfo.getFee())/100) +"元" + (isMonth?"/月":""));
		            tvCharge.setVisibility(View.VISIBLE);
            	}
            	
            	if(!ZmStringUtil.isEmpty(mAppInfo.getMonthDeadline())){
            		TextView tvDeadline = (TextView) this.findViewById(R.id.tv_month_deadline);
            		
            		String t = "有效期：" + mAppInfo.getMonthDeadline();
            		// A near-deadline app gets a warning suffix and the highlight color.
            		// buyWatchApp clears this flag after a successful payment.
            		if(mAppInfo.isNearDeadline()) {
            			t += "(即将到期)";
            			tvDeadline.setTextColor(getResources().getColor(R.color.text_near_deadline));
            		}
					tvDeadline.setText(t);
            		tvDeadline.setVisibility(View.VISIBLE);
            	}
            }
        } else{
            LinearLayout llCharge = (LinearLayout) this.findViewById(R.id.ll_charge);
            llCharge.setVisibility(View.GONE);
        }
    }

    private void setupVersionLayout() {
        
        LinearLayout llVersion = (LinearLayout) this.findViewById(R.id.ll_version);
        
        // The version block is hidden only when version, update tips and developer are all empty.
        // An empty field keeps whatever text its view already had.
        if(ZmStringUtil.isEmpty(mAppInfo.getVersion()) 
        	&& ZmStringUtil.isEmpty(mAppInfo.getUpdateTips()) 
        	&& ZmStringUtil.isEmpty(mAppInfo.getDeveloper())){
        	
        	llVersion.setVisibility(View.GONE);
        } else{
            if (!ZmStringUtil.isEmpty(mAppInfo.getVersion())) {
                TextView tvVersion = (TextView) this.findViewById(R.id.tv_version);
                tvVersion.setText(mAppInfo.getVersion());
            }
            
            if (!ZmStringUtil.isEmpty(mAppInfo.getUpdateTips())) {
                TextView tvUpdateTips = (TextView) this.findViewById(R.id.tv_update_tips);
                tvUpdateTips.setText(mAppInfo.getUpdateTips());
            }
            
            if (!ZmStringUtil.isEmpty(mAppInfo.getDeveloper())) {
                TextView tvUpdateTips = (TextView) this.findViewById(R.id.tv_developer);
                tvUpdateTips.setText(mAppInfo.getDeveloper());
            }
        }
    }

    private void setupBottomButton() {
        if (mAppInfo.getType() == AppInfo.Type.WATCH) {
            setupBottomButtonWatch(mAppInfo);
        	// After the buttons are drawn, the storage warning check runs with the watch's free
        	// space from getSpace.
        	MemoryWarnUtil.mshowWainDialog(mAppInfo,this,getSpace());
        } 
    }

    /**
     * Draws the price label, then the two bottom buttons. It first checks the pending states
     * returned by the server: waiting to install or uninstall disables the install button and
     * hides the update button, and waiting to update disables the update button. In every other
     * state the label depends on charge mode, installed flag and button type.
     */
    private void setupBottomButtonWatch(final AppInfo appInfo) {
        String charge = appInfo.getCharge();
        if(charge != null){
            if(charge.equals("free")){
                tvPrice.setText("免费");
            } else if(charge.equals("buy")){
                String fee = String.valueOf(Double.valueOf(mAppInfo.getFee())/100);
                tvPrice.setText("￥" + fee);
            } else if(charge.equals("month")){
                String fee = String.valueOf(Double.valueOf(mAppInfo.getFee())/100);
                tvPrice.setText("￥" + fee + "/月");
            }
        }
        
        // The button type is matched without regard to case here, while the later "rebuy" and
        // "bought" checks are case-sensitive.
        if("winstall".equalsIgnoreCase(appInfo.getButtonType()) 
        		|| "wuninstall".equalsIgnoreCase(appInfo.getButtonType())) {
            btnInstall.setEnabled(false);
            
            String type = appInfo.getButtonType();
    		String t = "";
    		if ("winstall".equalsIgnoreCase(type)) {
    			t = "等待安装";
    			
    		} else if ("wuninstall".equalsIgnoreCase(type)) {
    			t = "等待卸载";
    		}
    		btnUpdate.setVisibility(View.GONE);
    		btnInstall.setText(t);
    		btnInstall.setBackgroundResource(R.drawable.btn_common);
    		
    	} else if("wupdate".equalsIgnoreCase(appInfo.getButtonType())){
            // During a pending update, the install button keeps its previous label and state.
            btnUpdate.setEnabled(false);
            btnUpdate.setText("等待更新");
            btnUpdate.setVisibility(View.VISIBLE);
    		
    	} else{
            // In both branches the update button is visible only when the button type is "update";
            // the first branch also sets the update label.
            if("update".equalsIgnoreCase(mAppInfo.getButtonType())){
                progressUpdate.setVisibility(View.GONE);
                boolean update = isNeedUpdateWatch(mAppInfo);
                btnUpdate.setVisibility(update ? View.VISIBLE : View.GONE);
                btnUpdate.setText("更新");
            } else{
                progressUpdate.setVisibility(View.GONE);
                boolean update = isNeedUpdateWatch(mAppInfo);
                btnUpdate.setVisibility(update ? View.VISIBLE : View.GONE);
            }
            if(charge != null){
                if(charge.equals("free")){
                	if(isInstalled(appInfo)){
                		btnInstall.setText("卸载");
                		btnInstall.setBackgroundResource(R.drawable.btn_red);
                		
                	} else{
                		btnInstall.setText("安装");
                		btnInstall.setBackgroundResource(R.drawable.btn_common);
                	}
                } else if(charge.equals("buy")){
                	// An installed paid app always gets the red uninstall button. With button type
                	// "rebuy", the update button also becomes a visible renew button.
                	if (isInstalled(appInfo)) {
                		String buttonType = appInfo.getButtonType();
                    	if(buttonType != null && "rebuy".equals(buttonType)){
                            String fee = String.valueOf(Double.valueOf(mAppInfo.getFee())/100);
                			btnUpdate.setText("续费");
                            btnUpdate.setBackgroundResource(R.drawable.btn_common);
                            btnUpdate.setVisibility(View.VISIBLE);
                            btnInstall.setText("卸载");
                            btnInstall.setBackgroundResource(R.drawable.btn_red);
                    	} else{
                            btnInstall.setText("卸载");
                            btnInstall.setBackgroundResource(R.drawable.btn_red);
                    	}
                    	
                	} else{
                		// Not installed: "bought" means payment is already done, so a plain
                		// install is offered. Otherwise the install button shows the pay label
                		// with the price.
                		String buttonType = appInfo.getButtonType();
                		if(buttonType != null && "bought".equals(buttonType)){
                    		btnInstall.setText("安装");
                    		btnInstall.setBackgroundResource(R.drawable.btn_common);
                    	} else{
                            String fee = String.valueOf(Double.valueOf(mAppInfo.getFee())/100);
                            btnInstall.setText("付费 ￥" + fee);
                            btnInstall.setBackgroundResource(R.drawable.btn_common);
                    	}
            			
                	}
                	
                } else if(charge.equals("month")){
                	// An installed monthly app always shows the renew and uninstall pair, whatever
                	// its button type.
                	if (isInstalled(appInfo)) {
                		String buttonType = appInfo.getButtonType();
                    	if(buttonType != null && "rebuy".equals(buttonType)){
                            String fee = String.valueOf(Double.valueOf(mAppInfo.getFee())/100);
                			btnUpdate.setText("续费");
                            btnUpdate.setBackgroundResource(R.drawable.btn_common);
                    	} else{
                			btnUpdate.setText("续费");
                			btnUpdate.setBackgroundResource(R.drawable.btn_common);
                    	}
            			btnInstall.setText("卸载");
                        btnUpdate.setVisibility(View.VISIBLE);
            			btnInstall.setBackgroundResource(R.drawable.btn_red);
                	} else{
                		String buttonType = appInfo.getButtonType();
                		if(buttonType != null && "bought".equals(buttonType)){
                    		btnInstall.setText("安装");
                    		btnInstall.setBackgroundResource(R.drawable.btn_common);
                    	} else{
                            String fee = String.valueOf(Double.valueOf(mAppInfo.getFee())/100);
                            btnInstall.setText("付费 ￥" + fee + "/月");
                            btnInstall.setBackgroundResource(R.drawable.btn_common);
                    	}
                	}
                }
            }
            
    	}
    }

	/**
	 * Installed only when the field equals "1" (case ignored); null, empty or any other value
	 * counts as not installed.
	 */
	private boolean isInstalled(AppInfo appInfo) {
		String s = appInfo.getInstalled();
		return !ZmStringUtil.isEmpty(s) && s.equalsIgnoreCase("1");
	}
    
    /**
     * True only for button type "update", case ignored; this decides whether the update button is
     * visible.
     */
    private boolean isNeedUpdateWatch(AppInfo appInfo) {
    	String type = appInfo.getButtonType();
		return !ZmStringUtil.isEmpty(type) && type.equalsIgnoreCase("update");
    }

    /**
     * Install-button action, mirroring the labels drawn by setupBottomButtonWatch. A free app
     * uninstalls when installed and installs otherwise. A bought app uninstalls when installed,
     * installs when already paid, and otherwise buys with an empty fee id. For monthly apps,
     * "bought" is checked before the installed flag, so a paid app installs even if it is already
     * flagged installed; otherwise an installed app uninstalls, and an unpaid one opens the
     * fee-point selection.
     */
    protected void onHandleWatchApp(final AppInfo appInfo) {
        String charge = appInfo.getCharge();
        if(charge != null){
            if(charge.equals("free")){
            	if (isInstalled(appInfo)) {
            		uninstallAppWatch(appInfo);
            	} else{
            		sendWatchAppCmd(appInfo.getAppId(), "install");
            	}
            } else if(charge.equals("buy")){
            	if (isInstalled(appInfo)) {
            		uninstallAppWatch(appInfo);
            	} else{
            		String buttonType = appInfo.getButtonType();
            		if(buttonType != null && "bought".equals(buttonType)){
                		sendWatchAppCmd(appInfo.getAppId(), "install");
                	} else{	
        	    		buyWatchApp(appInfo.getAppId(),"");
                	}
            	}
            } else if(charge.equals("month")){
            	String buttonType = appInfo.getButtonType();
        		if(buttonType != null && "bought".equals(buttonType)){
            		sendWatchAppCmd(appInfo.getAppId(), "install");
                } else if (isInstalled(appInfo)) {
        			uninstallAppWatch(appInfo);
                } else {
                	{
                		getFeePoint(appInfo);
                	}
                }
            }
        }
    }

    private void startAppWatch(AppInfo appInfo) {
    	
	}


	/**
	 * Asks for confirmation first; the uninstall command is sent only from the dialog's confirm
	 * click, after the dialog is closed.
	 */
	private void uninstallAppWatch(final AppInfo appInfo) {
        showDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
	    		sendWatchAppCmd(appInfo.getAppId(), "uninstall");
			}
        }, "要卸载" + appInfo.getAppName() + "吗？");
    	
	}

    private void updateAppWatch(AppInfo appInfo) {
        sendWatchAppCmd(appInfo.getAppId(), "update");
    }

    /**
     * Sends a single command for one app to the watch. The server's success reply carries button
     * types for affected apps; only the entry whose app_id matches the current app updates
     * mAppInfo, and then the buttons are redrawn.
     */
    private void sendWatchAppCmd(String appId, String cmd) {
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        
        ArrayList<WatchAppCmd> cmdList = new ArrayList<WatchAppCmd>();
        WatchAppCmd watchAppCmd = new WatchAppCmd(appId,cmd);
        cmdList.add(watchAppCmd);
        AppManageProxy.setWatchCmd(mobile, appUserid, mWatchUserid, cmdList, new BaseHttpListener<SetWatchCmd>(){

			@Override
			public void onStart(AbstractRequest<SetWatchCmd> request) {
				showProgressDialog();
				super.onStart(request);
			}

			@Override
			public void onFailure(HttpException e,
					Response<SetWatchCmd> response) {
	            // In test mode a network failure just redraws the buttons from the unchanged
	            // mAppInfo instead of reporting an error.
	            if(Global.isTestHttp()){
	                setupBottomButtonWatch(mAppInfo);
	            } else{
	            	int result = 100;
					if(response != null && response.getHttpStatus() != null){
						result = response.getHttpStatus().getCode();
					}
					showToast("操作失败，请检查网络！" + result);
	            }
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(SetWatchCmd data,
					Response<SetWatchCmd> response) {
				Integer result = null;
				String errMsg = null;
		        if(data == null || data.getResult() <= 0){
		        	result = data != null ? data.getResult() : null;
		        	errMsg = data != null ? data.getErrMsg() : null;
		        	if(Global.isTestHttp()){
						showToast("操作失败！" + "[appid="+ mAppInfo.getAppId() + ", resutl=" + result + ", msg=" + errMsg + "]");
					} else{
						if(!ZmStringUtil.isEmpty(errMsg)){
							showToast("操作失败！" + "[" + errMsg + "]");
						} else{
							showToast("操作失败！");
						}
					}
		        } else{
		            ArrayList<SetWatchCmd.AppButtonTypeModel> buttons = data.getButtons();
		            if(buttons != null){
		                for(SetWatchCmd.AppButtonTypeModel m : buttons){
		                    if(mAppInfo.getAppId().equals(m.app_id)){
		                        mAppInfo.setButtonType(m.button_type);
		                    }
		                }
		            }
		            setupBottomButtonWatch(mAppInfo);
		        }
				super.onSuccess(data, response);
			}

			@Override
			public void onEnd(Response<SetWatchCmd> response) {
				hideProgressDialog();
				super.onEnd(response);
			}
        	
        });
    }

    // *******************************************************
    // pay
    // *******************************************************
    private void getFeePoint(final AppInfo appInfo) {
        // The progress dialog opens before the request and is closed in both callbacks. A null or
        // empty fee list closes the dialog without showing anything.
        showProgressDialog();
        AppManageAction.getWatchAppFeePoint(mWatchUserid, appInfo.getAppId(), new ActionCallbackListener<List<WatchAppFeePoint.FeePoint>>() {

            @Override
            public void onSuccess(List<WatchAppFeePoint.FeePoint> data) {
                hideProgressDialog();
                if(data != null && data.size() > 0){
                	showFeePointDialog(data);
                }
            }

            @Override
            public void onFailure(String errorEvent, String message) {
                hideProgressDialog();
                
                // In test mode a failure builds fifteen sample fee points and shows the popup; the
                // error message is toasted in every case.
                if(Global.isTestHttp()){
        			List<WatchAppFeePoint.FeePoint> data = new ArrayList<WatchAppFeePoint.FeePoint>();
        			for(int i=0; i<15; i++){
        				data.add(new WatchAppFeePoint.FeePoint(""+i, "name" + i, "1", "1", "1"));
        			}
        			showFeePointDialog(data);
                }
                
                showToast(message);
            }
        });
    }

    /**
     * Builds a new popup for this list and shows it at the bottom of the content view. It is shown
     * only if it is not already on screen.
     */
    protected void showFeePointDialog(List<WatchAppFeePoint.FeePoint> data) {
    	initFeePointDialog(data);
    	if(feePointWindow != null && !feePointWindow.isShowing()){
            View v = findViewById(android.R.id.content);
            feePointWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    	}
    }


    private void hideFeePointDialog(){
    	if(feePointWindow != null && feePointWindow.isShowing()){
    		feePointWindow.dismiss();
    	}
    }

	/**
	 * The popup reports the chosen fee point back, and its fee id is passed to buyWatchApp as the
	 * purchase period.
	 */
	private void initFeePointDialog(List<WatchAppFeePoint.FeePoint> data) {
		feePointWindow = new FeePointPopupWindow(this, mAppId, data);
		feePointWindow.setOnBuyWatchApp(new FeePointPopupWindow.OnBuyWatchApp() {
			@Override
			public void onBuyWatchApp(String appId, WatchAppFeePoint.FeePoint feePoint) {
				buyWatchApp(appId, feePoint.getFeeId());
			}
		});
	}
	

	/**
	 * Buys or renews an app. buyMonths is a fee-point id for monthly apps, or empty for a one-time
	 * purchase.
	 */
	private void buyWatchApp(String appId, String buyMonths){
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        AppManageProxy.buyWatchApp(mobile, appUserid, mWatchUserid, appId, buyMonths, new BaseHttpListener<BuyWatchApp>() {
			@Override
			public void onStart(AbstractRequest<BuyWatchApp> request) {
				showProgressDialog();
				super.onStart(request);
			}
			

			@Override
			public void onFailure(HttpException e, Response<BuyWatchApp> response) {
				if(Global.isTestHttp()){
					setupBottomButtonWatch(mAppInfo);
					showToast("[测试]购买/续费成功，请等待手表上完成操作");
				} else{
					int result = 100;
					if(response != null && response.getHttpStatus() != null){
						result = response.getHttpStatus().getCode();
					}
					showToast("购买/续费失败，请检查网络！" + result);
				}
				super.onFailure(e, response);
			}

			@Override
			public void onSuccess(BuyWatchApp data, Response<BuyWatchApp> response) {
				Integer result = null;
				String errMsg = null;
		        // Success needs a non-null reply with a positive result. The toast depends on
		        // whether the app is installed: installed apps get a purchase or renewal message,
		        // and new purchases are told to wait for the watch.
		        if(data != null && data.getResult() > 0){
		        	if(isInstalled(mAppInfo)){
		        		if("rebuy".equals(mAppInfo.getButtonType())){
			        		showToast("购买成功");
		        		} else{
			        		showToast("续费成功");
		        		}
		        		// After a payment for an installed app, the watch's list of apps near
		        		// their deadline is reloaded.
		        		WatchManager.instance().loadWatchAppNearDeadline(null);
		        	} else{
		                showToast("购买成功，请等待手表上完成操作");
		        	}
		        	
		        	// Takes the server's new button type and deadline, clears the near-deadline
		        	// flag, and redraws the charge row and buttons so they match the new state.
		        	mAppInfo.setButtonType(data.getButton_type());
		        	mAppInfo.setMonthDeadline(data.getMonthDeadline());
		        	mAppInfo.setNearDeadline(false);
		        	
		            setupChargeLayout();
		            setupBottomButtonWatch(mAppInfo);
		        	
		        } else{
		        	result = data != null ? data.getResult() : null;
		        	errMsg = data != null ? data.getErrMsg() : null;
		        	if(Global.isTestHttp()){
						showToast("购买/续费失败！" + "[appid="+ mAppInfo.getAppId() + ", resutl=" + result + ", msg=" + errMsg + "]");
					} else{
						if(!ZmStringUtil.isEmpty(errMsg)){
							showToast("购买/续费失败！" + "[" + errMsg + "]");
						} else{
							showToast("购买/续费失败！");
						}
					}
		        }
				super.onSuccess(data, response);
			}

			@Override
			public void onEnd(Response<BuyWatchApp> response) {
				hideProgressDialog();
				super.onEnd(response);
			}
        	
        });
		
	}

    /**
     * Returns the watch's last known free storage, read from a store named "u" plus the watch user
     * id, or empty when nothing has been recorded; MemoryWarnUtil uses it for its storage checks.
     */
    public String getSpace(){
    	return DataKeeper.getInstance(this, "u"+mWatchUserid).getString("free_space","");
    }
    
}
