/*
 * Shows one MiGu watch app's details and carries out its install, uninstall, buy, renew and
 * resource-transfer actions. onCreate reads the app and watch ids, binds the FileDownloader
 * service, builds the views and calls loadData; on success mAppDetail is stored, download ids are
 * precomputed and showData fills each section. The main button goes through onHandleMiGuApp, which
 * uninstalls, buys, opens fee points or calls downloadAppFromMiGu. That downloads the miguurl
 * resources one at a time, asks the server whether to upload once all files are local, uploads
 * each file and reports the end. Button labels double as state, because several handlers branch on
 * the current text.
 */
package com.elnolin.forwatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.litesuits.http.data.Json;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.BuyWatchApp;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.MiGuAppDetail;
import com.elnolin.forwatch.data.MiGuAppDetailResult;
import com.elnolin.forwatch.data.SetWatchCmd;
import com.elnolin.forwatch.data.WatchAppCmd;
import com.elnolin.forwatch.data.WatchAppFeePoint;
import com.elnolin.forwatch.data.WatchAppFeePoint.FeePoint;
import com.elnolin.forwatch.data.aes.AES;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.soft.AppManageAction;
import com.elnolin.forwatch.soft.MiGuManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MemoryWarnUtil;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.utils.SharedPreferencesUtils;
import com.elnolin.forwatch.utils.ZmFileUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.FeePointPopupWindow;
import com.elnolin.forwatch.view.FeePointPopupWindow.OnBuyWatchApp;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * 咪咕应用详情
 * 
 */
public class MiGuAppDetailActivity extends AppBaseActivity implements View.OnClickListener {
    /**
     * App id from the "app_id" extra. It is sent with the detail, query and upload requests, and
     * it is the fee popup's app id.
     */
    private String mAppId;

    /**
     * Target watch id from the "watch_userid" extra. It is part of every local download path and
     * of the request parameters.
     */
    private String mWatchUserid;

    /**
     * Null until loadData succeeds. Click handlers and most helpers dereference it, so they rely
     * on a successful load first.
     */
    private MiGuAppDetail mAppDetail;

    /**
     * Kept so onDestroy can cancel the detail request before its callbacks touch destroyed views.
     */
    private AESJsonRequest<MiGuAppDetailResult> mAppDetailRequest;//网络请求

    /**
     * Non-null only while an upload query is in flight. needToUploadMiGuApp uses it as a guard and
     * onEnd clears it.
     */
    private AESJsonRequest<Common> queryRequest;//网络请求

    private TextView tvDescription;

    private TextView tvMoreDescription;

    /**
     * Line cap used when the description is expanded.
     */
    private static final int MAX = 50;

    /**
     * Collapsed description height in lines. It is also the threshold above which the expand
     * toggle is shown.
     */
    private static final int MIN = 4;

    private ImageButton btnUninstall;

    private Button btnUpdate;

    private ProgressBar progressUpdate;

    private ProgressBar proInstall;

    private FeePointPopupWindow feePointWindow;

    private LinearLayout llContent;

    private Button btnInstall;

    private TextView tvPrice;

    /**
     * From the "auto_update" extra. When true, loadData clicks the update button itself once the
     * detail is shown.
     */
    private boolean autoUpdate;

    /**
     * Lets needToRefreshButton restore saved download progress only on the first button setup.
     * Later re-renders leave the live labels alone.
     */
    private boolean firstIn = true;

    /**
     * Service connection listener. It is kept in a field so initFileDownload and onDestroy can
     * remove the same instance.
     */
    private FileDownloadConnectListener listener;

    /**
     * Download ids in the same order as mAppDetail.getMiguurl(). initFileDownloadIds fills it
     * before showData, because needToRefreshButton and getDownloadedNum index into it.
     */
    private ArrayList<Integer> fileDownloadIds = new ArrayList<Integer>();

    private List<BaseDownloadTask> tasks = new ArrayList<BaseDownloadTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before initData, because loadData sends mWatchUserid and mAppId.
        Intent intent = getIntent();
        if (null != intent) {
            mAppId = intent.getStringExtra("app_id");
            mWatchUserid = intent.getStringExtra("watch_userid");
            autoUpdate = intent.getBooleanExtra("auto_update", false);
        }
        // Binds the download service before any view or request can start a download task.
        initFileDownload();
        initView();
        initData();
    }
    
    private void restartFileDownload() {
        int fileDownloadId = SharedPreferencesUtils.getInstance(this).getInt("FileDownloadId_" + mAppId, 0);
        if (SharedPreferencesUtils.getInstance(this).getInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.paused) == FileDownloadStatus.started) {
            FileDownloader.getImpl().pause(fileDownloadId);
            downloadAppFromMiGu(false, false);
            SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppId, FileDownloadStatus.started);
        }
    }
    
    private void initFileDownload() {
        FileDownloader.getImpl().bindService();
        // Drops a previously registered listener so repeated calls do not register two.
        if (listener != null) {
            FileDownloader.getImpl().removeServiceConnectListener(listener);
        }
        // Both callbacks are empty. The listener exists so the service connection has a registered
        // listener, which onDestroy unregisters.
        listener = new FileDownloadConnectListener() {

            @Override
            public void connected() {
            }

            @Override
            public void disconnected() {
            }
        };

        FileDownloader.getImpl().addServiceConnectListener(listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_migu_detail;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("应用详情");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        ImageView logoView = mTitleBar.getLogoView();
        logoView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                back();
            }

        });

        // Content stays hidden until showData makes it visible after a successful detail load.
        llContent = (LinearLayout) findViewById(R.id.ll_content);
        llContent.setVisibility(View.GONE);

        btnInstall = (Button) findViewById(R.id.btn_install);
        btnUninstall = (ImageButton) findViewById(R.id.btn_uninstall);
        btnUpdate = (Button) findViewById(R.id.btn_update_watch_app);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        progressUpdate = (ProgressBar) findViewById(R.id.progress_update_watch_app);
        proInstall = (ProgressBar) findViewById(R.id.progress_download);

        btnInstall.setOnClickListener(this);
        btnUninstall.setOnClickListener(this);
        btnUpdate.setOnClickListener(this);
    }

    private void initData() {
        loadData();
    }

    private void showTestToast(String text) {
    }
    
    private void loadData() {
        mAppDetailRequest = AppManageProxy.getMiGuAppDetail(mWatchUserid, mAppId,
                new BaseHttpListener<MiGuAppDetailResult>() {

                    @Override
                    public void onSuccess(MiGuAppDetailResult data, Response<MiGuAppDetailResult> response) {
                        // Only a positive result counts as success. Null data or a result of zero
                        // or below falls to the error toast.
                        if (data != null && data.getResult() > 0) {
                            mAppDetail = data.getMigu_detail();
                            // Must run before showData, since setupBottomButton can reach
                            // needToRefreshButton, which reads fileDownloadIds by index.
                            initFileDownloadIds();
                            showData();
                            // Clears the per-watch upload counter for this app so a later upload
                            // round counts from zero.
                            MiGuManager.instance().resetUploadNum(mWatchUserid, mAppDetail);
                            showTestToast("拉取信息app成功");
                            if (autoUpdate) {
                                // Goes through onClick. It only acts when the update button label
                                // is "更新" or "续费" after setupBottomButton has run.
                                btnUpdate.performClick();
                            }
                        } else {
                            // In test-http mode the toast shows app id, result and message.
                            // Otherwise it shows the server message if one is present.
                            Integer result = data != null ? data.getResult() : null;
                            String errMsg = data != null ? data.getErrMsg() : null;
                            if (Global.isTestHttp()) {
                                showToast("获取详情失败！[appid=" + mAppId + ", resutl=" + result + ", msg=" + errMsg
                                        + "]");
                            } else {
                                if (!ZmStringUtil.isEmpty(errMsg)) {
                                    showToast("获取详情失败！[" + errMsg + "]");
                                } else {
                                    showToast("获取详情失败！");
                                }
                            }
                        }
                        super.onSuccess(data, response);
                    }

                    @Override
                    public void onFailure(HttpException e, Response<MiGuAppDetailResult> response) {
                        showToast("获取详情失败，请检查网络！");
                        super.onFailure(e, response);
                    }

                    @Override
                    public void onStart(AbstractRequest<MiGuAppDetailResult> request) {
                        // The progress dialog opened here is closed in onEnd, which runs after
                        // success or failure.
                        showProgressDialog();
                        super.onStart(request);
                    }

                    @Override
                    public void onEnd(Response<MiGuAppDetailResult> response) {
                        hideProgressDialog();
                        super.onEnd(response);
                    }

                });
    }

    private void showData() {
        // Each setup step below reads mAppDetail fields directly, so nothing renders without a
        // loaded detail.
        if (null != mAppDetail) {
            llContent.setVisibility(View.VISIBLE);
            // setup baseinfo // 设置基本信息
            setupBaseInfo();

            // setup Screenshotlayout // 设置截图
            setupScreenshotlayout();

            // setup tvDescription // 设置简介
            setupDescriptionLayout();

            // setup charge layout // 设置详情
            setupChargeLayout();

            // setup versionlayout // 设置版本
            setupVersionLayout();

            // setup button bootom // 设置底部按钮
            setupBottomButton();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling and nulling both requests keeps late callbacks from updating views after
        // destroy.
        if (null != mAppDetailRequest) {
            mAppDetailRequest.cancel();
            mAppDetailRequest = null;
        }
        if (null != queryRequest) {
            queryRequest.cancel();
            queryRequest = null;
        }

        hideFeePointDialog();

        // 解绑
        FileDownloader.getImpl().removeServiceConnectListener(listener);
        // Pauses every running task that uses miguFileDownloadListener, so no download keeps
        // running after the page closes.
        FileDownloader.getImpl().pause(miguFileDownloadListener);
        listener = null;
        super.onDestroy();
    }

    /**
     * 响应按钮点击：更新/续费、卸载、安装
     * 
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_update_watch_app:// 更新
                showToast("点击更新");
                // The label decides the action. "更新" restarts the download flow with clickUpdate
                // set, which forces a start. "续费" renews by charge type.
                if (btnUpdate.getText().toString().trim().equals("更新")) {
                    downloadAppFromMiGu(false, true);
                } else if (btnUpdate.getText().toString().trim().equals("续费")) {
                    // For "buy" the renewal is sent with an empty fee id. For "month" the
                    // fee-point list is fetched so the user can pick a period.
                    String charge = mAppDetail.getCharge();
                    if (charge != null) {
                        if (charge.equals("buy")) {
                            buyWatchApp(mAppDetail.getApp_id(), "");
                        } else if (charge.equals("month")) {
                            getFeePoint(mAppDetail);
                        }
                    }
                }
                break;
            case R.id.btn_uninstall:// 只卸载
                uninstallAppWatch(mAppDetail);
                break;
            case R.id.btn_install:
                onHandleMiGuApp(mAppDetail);
                break;

            default:
                break;
        }
    }

    private void setupBaseInfo() {
        ImageView ivAppCover = (ImageView) findViewById(R.id.iv_app_cover);
        if (!ZmStringUtil.isEmpty(mAppDetail.getIcon_url())) {
            ImageLoader.getInstance().displayImage(mAppDetail.getIcon_url(), ivAppCover);
        }
        TextView tvAppName = (TextView) findViewById(R.id.tv_app_name);
        tvAppName.setText(mAppDetail.getApp_name());

        TextView tvAppSize = (TextView) findViewById(R.id.tv_size_and_count);
        // Download count and size use SoftDetailActivity's static formatters, joined by a bullet.
        tvAppSize.setText(SoftDetailActivity.formatDownloadCount(mAppDetail.getDownload_count()) + "次下载•"
                + SoftDetailActivity.formatFileSize(mAppDetail.getApp_size()));

    }

    private void setupScreenshotlayout() {
        // 屏幕截图
        List<String> urls = mAppDetail.getScreenshot();
        // The section is hidden when the list is null or empty, or when the first url contains
        // "NULL".
        if (null != urls && !urls.isEmpty() && !urls.get(0).contains("NULL")) {
            LinearLayout llScreenshot = (LinearLayout) findViewById(R.id.ll_screenshot);
            llScreenshot.setVisibility(View.VISIBLE);
            // One ImageView per url, each 160 by 266 dp with 5 dp margins, converted to pixels
            // through AbViewUtil.dip2px.
            for (int i = 0; i < urls.size(); i++) {
                int w = (int) AbViewUtil.dip2px(this, 160);
                int h = (int) AbViewUtil.dip2px(this, 266);
                int margin = (int) AbViewUtil.dip2px(this, 5);
                ImageView imageView = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
                params.setMargins(margin, margin, margin, margin);
                imageView.setLayoutParams(params);
                // The placeholder background stays visible for empty urls and until a loaded image
                // arrives.
                imageView.setBackgroundResource(R.drawable.def_appcenter_screen_hot);
                if (!ZmStringUtil.isEmpty(urls.get(i))) {
                    ImageLoader.getInstance().displayImage(urls.get(i), imageView, ImageOptions.getAppScreenShotOptions());
                }
                llScreenshot.addView(imageView);
            }
        } else {
            findViewById(R.id.ll_screenshot).setVisibility(View.GONE);
        }
    }

    // 应用简介
    private void setupDescriptionLayout() {
        tvDescription = (TextView) findViewById(R.id.tv_description);
        ViewTreeObserver viewTreeObserver = tvDescription.getViewTreeObserver();
        // Line count is only known after layout, so it is read in a pre-draw callback rather than
        // right after setText.
        viewTreeObserver.addOnPreDrawListener(new OnPreDrawListener() {
            private int maxLines;

            private boolean hasMesure = false;

            @Override
            public boolean onPreDraw() {
                // Returning true always lets the frame draw. The listener stays registered, but
                // hasMesure stops it from measuring again.
                int lines = tvDescription.getLineCount();
                // Evaluates once, on the first draw after setText below, and then collapses the
                // text to MIN lines.
                if (!hasMesure) {
                    maxLines = lines;
                    // For example, a 7-line description shows the toggle as "展开" and collapses to
                    // 4 lines. A 3-line description hides the toggle.
                    if (maxLines > MIN) {
                        tvMoreDescription.setVisibility(View.VISIBLE);
                        tvMoreDescription.setText("展开");
                    } else {
                        tvMoreDescription.setVisibility(View.GONE);
                        tvMoreDescription.setText("收起");
                    }
                    tvDescription.setMaxLines(MIN);
                    hasMesure = true;
                }
                return true;
            }
        });
        // Assigned before any pre-draw callback can run, because that callback only fires on a
        // later frame.
        tvMoreDescription = (TextView) findViewById(R.id.tv_more_description);
        tvMoreDescription.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The label decides the direction. "展开" expands to MAX lines and flips the label,
                // anything else collapses back to MIN.
                if (tvMoreDescription.getText().toString().contains("展开")) {
                    tvMoreDescription.setText("收起");
                    tvDescription.setMaxLines(MAX);
                } else {
                    tvMoreDescription.setText("展开");
                    tvDescription.setMaxLines(MIN);
                }
            }
        });
        if (!ZmStringUtil.isEmpty(mAppDetail.getDescription())) {
            tvDescription.setText(mAppDetail.getDescription());
        } else {
            tvDescription.setText("暂无简介");
        }
    }

    private void setupChargeLayout() {
        LinearLayout llCharge = (LinearLayout) findViewById(R.id.ll_charge);
        // The section is hidden for free apps, or when both the charge type and the deadline are
        // empty.
        boolean isFree = "free".equalsIgnoreCase(mAppDetail.getCharge());
        if (isFree || (ZmStringUtil.isEmpty(mAppDetail.getCharge()) && ZmStringUtil.isEmpty(mAppDetail.getMonth_deadline()))) {
            llCharge.setVisibility(View.GONE);
        } else {
            llCharge.setVisibility(View.VISIBLE);
            if (!ZmStringUtil.isEmpty(mAppDetail.getFee())) {
             // 费用
                TextView tvCharge = (TextView) findViewById(R.id.tv_charge);
                String charge = mAppDetail.getCharge();
                boolean isMonth = "month".equals(charge);
                // The fee is in hundredths and must be numeric for Double.valueOf. For example,
                // "1990" with charge "month" shows 19.9元/月.
                tvCharge.setText(new StringBuilder().append("费用：")
                        .append(String.valueOf(Double.valueOf(mAppDetail.getFee()) / 100)).append("元").append(isMonth ? "/月" : "")
                        .toString());
                tvCharge.setVisibility(View.VISIBLE);
            }
            if (!ZmStringUtil.isEmpty(mAppDetail.getMonth_deadline())) {
                // 有效期
                TextView tvDeadline = (TextView) findViewById(R.id.tv_month_deadline);
                String t = "有效期：" + mAppDetail.getMonth_deadline();
                // A near deadline adds a suffix and switches the text colour. Otherwise the layout
                // colour is kept.
                if (mAppDetail.isNear_deadline()) {
                    t += "(即将到期)";
                    tvDeadline.setTextColor(getResources().getColor(R.color.text_near_deadline));
                }
                tvDeadline.setText(t);
                tvDeadline.setVisibility(View.VISIBLE);
            }

        }
    }

    private void setupVersionLayout() {
        LinearLayout llVersion = (LinearLayout) findViewById(R.id.ll_version);
        // The section is hidden only when version, update tips and developer are all empty. Each
        // non-empty field is then set on its own.
        if (ZmStringUtil.isEmpty(mAppDetail.getVersion()) && ZmStringUtil.isEmpty(mAppDetail.getUpdate_tips())
                && ZmStringUtil.isEmpty(mAppDetail.getDeveloper())) {
            llVersion.setVisibility(View.GONE);
        } else {
            if (!ZmStringUtil.isEmpty(mAppDetail.getVersion())) {
            // 版本
                TextView tvVersion = (TextView) findViewById(R.id.tv_version);
                tvVersion.setText(mAppDetail.getVersion());
            }
            if (!ZmStringUtil.isEmpty(mAppDetail.getUpdate_tips())) {
                // 最近更新
                TextView tvUpdateTips = (TextView) findViewById(R.id.tv_update_tips);
                tvUpdateTips.setText(mAppDetail.getUpdate_tips());
            }
            if (!ZmStringUtil.isEmpty(mAppDetail.getDeveloper())) {
                // 开发者
                TextView tvUpdateTips = (TextView) findViewById(R.id.tv_developer);
                tvUpdateTips.setText(mAppDetail.getDeveloper());
            }
        }
    }

    private void setupBottomButton() {
        // Sets the price tag from the charge type. For example, a fee of "500" shows ￥5.0 for
        // "buy" and ￥5.0/月 for "month".
        String charge = mAppDetail.getCharge();
        if (charge != null) {
            if (charge.equals("free")) {
                tvPrice.setText("免费");
            } else if (charge.equals("buy")) {
                String fee = String.valueOf(Double.valueOf(mAppDetail.getFee()) / 100);
                tvPrice.setText("￥" + fee);
            } else if (charge.equals("month")) {
                String fee = String.valueOf(Double.valueOf(mAppDetail.getFee()) / 100);
                tvPrice.setText("￥" + fee + "/月");
            }
        }

        // 设置按钮样式
        if ("winstall".equalsIgnoreCase(mAppDetail.getButton_type()) || "wuninstall".equalsIgnoreCase(mAppDetail.getButton_type())) {
            btnInstall.setEnabled(false);
            String type = mAppDetail.getButton_type();
            String t = "";
            if ("winstall".equalsIgnoreCase(type)) {
                t = "等待安装";
            } else if ("wuninstall".equalsIgnoreCase(type)) {
                t = "等待卸载";
            }
            btnUpdate.setVisibility(View.GONE);
            btnInstall.setText(t);
            btnInstall.setBackgroundResource(R.drawable.btn_common);
        } else {
            // button_type picks the update button state first. "wupdate" shows a grey waiting
            // label, and "update" shows "更新".
            if ("wupdate".equalsIgnoreCase(mAppDetail.getButton_type())) {
                btnUpdate.setText("等待更新");
                btnUpdate.setBackgroundResource(R.drawable.btn_gray);
                btnUpdate.setVisibility(View.VISIBLE);
            } else if ("downres".equalsIgnoreCase(mAppDetail.getButton_type())) {
                btnInstall.setText("下载");
            } else if ("update".equalsIgnoreCase(mAppDetail.getButton_type())) {
                // 更新了
                progressUpdate.setVisibility(View.GONE);
                // isNeedUpdateWatch is true here, because button_type equals "update" ignoring
                // case.
                boolean update = isNeedUpdateWatch(mAppDetail);
                btnUpdate.setVisibility(update ? View.VISIBLE : View.GONE);
                btnUpdate.setText("更新");
            } else {
                progressUpdate.setVisibility(View.GONE);
                boolean update = isNeedUpdateWatch(mAppDetail);
                btnUpdate.setVisibility(update ? View.VISIBLE : View.GONE);
            }

            // The main button is then chosen by charge type and installed flag. Installed apps get
            // a red uninstall label.
            if (null != charge) {
                if (charge.equals("free")) {
                    if (isInstalled(mAppDetail)) {
                        btnInstall.setText("卸载");
                        btnInstall.setBackgroundResource(R.drawable.btn_red);
                    } else {
                        btnUninstall.setVisibility(View.GONE);
                        btnUpdate.setVisibility(View.GONE);
                        btnInstall.setText("下载");
                        btnInstall.setBackgroundResource(R.drawable.btn_common);
                        // Not installed and free, so the download label may be replaced by saved
                        // progress on first entry.
                        needToRefreshButton();
                    }
                } else if (charge.equals("buy")) {
                    if (isInstalled(mAppDetail)) {
                        String buttonType = mAppDetail.getButton_type();
                        // Only "rebuy" shows the renew button for installed paid apps. Other types
                        // show only the uninstall label.
                        if (buttonType != null && buttonType.equals("rebuy")) {
                            String fee = String.valueOf(Double.valueOf(mAppDetail.getFee()) / 100);
                            btnUpdate.setText("续费");
                            btnUpdate.setBackgroundResource(R.drawable.btn_common);
                            btnUpdate.setVisibility(View.VISIBLE);
                            btnInstall.setText("卸载");
                            btnInstall.setBackgroundResource(R.drawable.btn_red);
                        } else {
                            btnInstall.setText("卸载");
                            btnInstall.setBackgroundResource(R.drawable.btn_red);
                        }
                    } else {
                        String buttonType = mAppDetail.getButton_type();
                        // "bought" or "downres" means the user may download. Any other type shows
                        // the price to pay.
                        if (buttonType != null && (buttonType.equals("bought") || buttonType.equals("downres"))) {
                            btnInstall.setText("下载");
                            btnInstall.setBackgroundResource(R.drawable.btn_common);
                            needToRefreshButton();
                        } else {
                            String fee = String.valueOf(Double.valueOf(mAppDetail.getFee()) / 100);
                            btnInstall.setText("付费 ￥" + fee);
                            btnInstall.setBackgroundResource(R.drawable.btn_common);
                        }
                    }
                } else if (charge.equals("month")) {
                    // Installed monthly apps always get a visible renew button, whatever their
                    // button_type.
                    if (isInstalled(mAppDetail)) {
                        String buttonType = mAppDetail.getButton_type();
                        if (buttonType != null && buttonType.equals("rebuy")) {
                            String fee = String.valueOf(Double.valueOf(mAppDetail.getFee()) / 100);
                            btnUpdate.setText("续费");
                            btnUpdate.setBackgroundResource(R.drawable.btn_common);
                        } else {
                            btnUpdate.setText("续费");
                            btnUpdate.setBackgroundResource(R.drawable.btn_common);
                        }
                        btnInstall.setText("卸载");
                        btnInstall.setBackgroundResource(R.drawable.btn_red);
                        btnUpdate.setVisibility(View.VISIBLE);
                    } else {
                        String buttonType = mAppDetail.getButton_type();
                        // For example, month with installed "0" and button_type null shows 付费
                        // ￥5.0/月 for fee "500". With "bought" it shows the download label.
                        if (buttonType != null && (buttonType.equals("bought") || buttonType.equals("downres"))) {
                            btnInstall.setText("下载");
                            btnInstall.setBackgroundResource(R.drawable.btn_common);
                            needToRefreshButton();
                        } else {
                            String fee = String.valueOf(Double.valueOf(mAppDetail.getFee()) / 100);
                            btnInstall.setText("付费 ￥" + fee + "/月");
                            btnInstall.setBackgroundResource(R.drawable.btn_common);
                        }
                    }
                }
            }
        }

    }
    
    private void needToRefreshButton() {
        // 首次进入时，根据已有的下载任务恢复按钮的下载进度显示
        if (firstIn) {
            Log.i("MiGuTest", "判断是否有下载进度");
            int status = 0;
            // Any resource that is paused or already completed counts as unfinished progress. That
            // makes refreshButton show "继续" with the completed share.
            for (int i = 0; i < mAppDetail.getMiguurl().size(); i++) {
                if (FileDownloader.getImpl().getStatus(fileDownloadIds.get(i)) == FileDownloadStatus.paused
                        || FileDownloader.getImpl().getStatus(fileDownloadIds.get(i)) == FileDownloadStatus.completed) {
                    status = FileDownloadStatus.paused;
                    Log.i("MiGuTest", "存在未完成下载进度");
                    break;
                }
            }
            // With no such resource, status stays 0 and refreshButton shows the plain download
            // label.
            if (status == 0) {
                Log.i("MiGuTest", "无下载进度");
            }
            // For example, with 3 resources and only the first completed, the label becomes "继续"
            // and the bar shows 33.
            refreshButton(status, getDownloadedNum());
            firstIn = false;
        } else {
            return;
        }
    }
    
    private int getDownloadedNum() {
        int downloadedNum = 0;
        // Counts resources whose precomputed id is in completed state in the downloader, whether
        // or not the file is still on disk.
        for (int i = 0; i < mAppDetail.getMiguurl().size(); i++) {
            if (FileDownloader.getImpl().getStatus(fileDownloadIds.get(i)) == FileDownloadStatus.completed) {
                downloadedNum ++;
            }
        }
        return downloadedNum;
    }

    /**
     * 应用是否需要更新
     * 
     * @param AppInfo
     * @return
     */
    private boolean isNeedUpdateWatch(MiGuAppDetail AppInfo) {
        String type = AppInfo.getButton_type();
        // True only for button_type "update", ignoring case. Null or empty gives false.
        return !ZmStringUtil.isEmpty(type) && type.equalsIgnoreCase("update");
    }

    /**
     * 应用是否已安装
     * 
     * @param AppInfo
     * @return
     */
    private boolean isInstalled(MiGuAppDetail AppInfo) {
        String s = AppInfo.getInstalled();
        // The installed flag must be the string "1", ignoring case. Null or empty means not
        // installed.
        return !ZmStringUtil.isEmpty(s) && s.equalsIgnoreCase("1");
    }

    /**
     * 获取空闲空间
     * 
     * @return
     */
    public String getSpace() {// 空闲空间
        // Free space is stored per watch in a DataKeeper named "u" plus the watch id. It defaults
        // to "" when missing.
        return DataKeeper.getInstance(this, "u" + mWatchUserid).getString("free_space", "");// 以此watchid为主键接收free_space
    }

    /**
     * 统一处理软件图标点击
     * 
     * @param appInfo
     */
    protected void onHandleMiGuApp(MiGuAppDetail appInfo) {
        // 检测空间
        if (MemoryWarnUtil.showWainDialog(mAppDetail, this, getSpace())) {
            return;
        }
        // Only "等待卸载" or "等待安装" labels block further handling. Every other label, empty included,
        // proceeds.
        if (ZmStringUtil.isEmpty(btnInstall.getText().toString().trim()) || (!btnInstall.getText().toString().trim().equals("等待卸载") && !btnInstall.getText().toString().trim().equals("等待安装"))) {
            String charge = appInfo.getCharge();
            if (charge != null) {
                if (charge.equals("free")) {
                    if (isInstalled(appInfo)) { // 已安装
                        // An installed app whose label is "卸载" asks to uninstall. Any other label,
                        // such as progress or "继续", goes to the download toggle.
                        if (btnInstall.getText().toString().trim().equals("卸载")) {
                            uninstallAppWatch(appInfo);
                        } else {
                            // click=true means a tap on a progress label pauses the download
                            // instead of continuing it.
                            downloadAppFromMiGu(true, false);
                        }
                    } else {// 未安装
                        downloadAppFromMiGu(true, false);//下载
                    }
                } else if (charge.equals("buy")) {
                    if (isInstalled(appInfo)) { // 已安装
                        if (btnInstall.getText().toString().trim().equals("卸载")) {
                            uninstallAppWatch(appInfo);
                        } else {
                            downloadAppFromMiGu(true, false);
                        }
                    } else {// 未安装
                        String buttonType = appInfo.getButton_type();
                        // "bought" and "downres" both download without paying again.
                        if (buttonType != null && buttonType.equals("bought")) {
                            downloadAppFromMiGu(true, false);
                        } else if (buttonType != null && buttonType.equals("downres")) {
                            downloadAppFromMiGu(true, false);
                        } else {
                            // Paid app not yet bought: buy it outright with an empty fee id.
                            buyWatchApp(appInfo.getApp_id(), "");
                        }
                    }
                } else if (charge.equals("month")) {
                    String buttonType = appInfo.getButton_type();
                    // For monthly apps, "bought" downloads even when the app is already installed,
                    // before the uninstall check runs.
                    if (buttonType != null && buttonType.equals("bought")) {
                        downloadAppFromMiGu(true, false);
                        return;
                    }
                    if (isInstalled(appInfo)) { // 已安装
                        if (btnInstall.getText().toString().trim().equals("卸载")) {
                            uninstallAppWatch(appInfo);
                        } else {
                            downloadAppFromMiGu(true, false);
                        }
                    } else {// 未安装
                        // Monthly app not installed and not bought: fetch the fee points so the
                        // user can choose a period.
                        getFeePoint(appInfo);
                    }
                }
            }
        }
    }
    
    private void downloadAppFromMiGu(boolean click, boolean clickUpdate) {
        showTestToast("下载咪咕的资源");
        Log.i("MiGuTest", "下载咪咕的资源");
        // When every resource file is already on disk, the download step is skipped and the server
        // upload query runs.
        if (isMiGuAppExist()) {
            // 进入上传流程
            // 直接进行上传，服务器判定是否需要上传
            needToUploadMiGuApp();
        } else {
            // 进入下载流程
            if (needStartOrPause(click, clickUpdate)) {
                // 启动下载
                Log.i("MiGuTest", "启动下载");
                showTestToast("启动下载");
                // Starts only the first resource whose task is not completed, then breaks. The
                // completed callback calls back in to start the next, so downloads run one after
                // another.
                for (int j = 0; j < mAppDetail.getMiguurl().size(); j++) {
                    // The id comes from the same url and path as initFileDownloadIds, so it
                    // matches the stored ids for status checks.
                    if (FileDownloader.getImpl().getStatus(FileDownloadUtils.generateId(mAppDetail.getMiguurl().get(j).getAud_url(), PathUtils.getMiGuDownloadDir(UserManager.instance().getUserid(), mWatchUserid) + getFileName(mAppDetail.getMiguurl().get(j).getAud_url()))) == FileDownloadStatus.completed) {
                        continue;
                    } else {
                        showTestToast("启动下载" + "第" + Integer.toString(j) + "个资源");
                        FileDownloader.getImpl()
                        .create(mAppDetail.getMiguurl().get(j).getAud_url())
                        .setPath(PathUtils.getMiGuDownloadDir(UserManager.instance().getUserid(), mWatchUserid) + getFileName(mAppDetail.getMiguurl().get(j).getAud_url()))
                        .setListener(miguFileDownloadListener).setForceReDownload(true).start();
                        break;
                    }
                }
                // Records the started state in preferences under "FileDownloadStatus_" plus the
                // app id.
                SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppDetail.getApp_id(), FileDownloadStatus.started);
            } else {
                // 暂停下载
                Log.i("MiGuTest", "暂停下载1");
                showTestToast("暂停下载");
                pauseDownload();
            }

            
        }
    }
    
    private void pauseDownload() {
        // Pauses every task bound to the shared listener and records the paused state under the
        // same preference key.
        FileDownloader.getImpl().pause(miguFileDownloadListener);
        SharedPreferencesUtils.getInstance(this).putInt("FileDownloadStatus_" + mAppDetail.getApp_id(), FileDownloadStatus.paused);
    }
    
    private boolean needStartOrPause(boolean click, boolean clickUpdate) {
        String str = btnInstall.getText().toString();
        // Starts for an empty label, "继续", "重试" or "下载". It also starts for a label ending in "%"
        // when the call did not come from a tap, or whenever clickUpdate is set, since && binds
        // before ||. For example, tapping "33%" pauses, while the completed callback's (false,
        // false) call continues.
        return ZmStringUtil.isEmpty(str) || str.equals("继续") || str.equals("重试") || str.equals("下载") ||
                str.substring(str.length() -1, str.length()).equals("%") && !click || clickUpdate;
    }
    
    final FileDownloadListener miguFileDownloadListener = new FileDownloadListener() {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Only tasks bound to this listener update the button.
            if (task.getListener() == miguFileDownloadListener) {
                refreshButton(FileDownloadStatus.pending, getDownloadedNum());
                showTestToast("等待下载");
                Log.i("MiGuTest", "等待下载");
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // 进度推送
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // One resource finished. The download counter is raised, overall progress is shown,
            // and then the flow re-enters to start the next file or to upload once all exist.
            if (task.getListener() == miguFileDownloadListener) {
                showTestToast("下载成功");
                Log.i("MiGuTest", "下载成功");

                MiGuManager.instance().upDownloadNum(mWatchUserid, mAppDetail);
                refreshButton(FileDownloadStatus.completed, getDownloadedNum());
                downloadAppFromMiGu(false, false);
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Shows "继续" with progress from the completed-file count.
            if (task.getListener() == miguFileDownloadListener) {
                // 暂停
                refreshButton(FileDownloadStatus.paused, getDownloadedNum());
                showTestToast("暂停下载2");
                Log.i("MiGuTest", "暂停下载2");
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // 错误
            if (task.getListener() == miguFileDownloadListener) {
                // Passes 0 as the count, then sets "重试" so the next tap passes needStartOrPause
                // and restarts the download.
                refreshButton(FileDownloadStatus.error, 0);
                showToast("下载失败");
                btnInstall.setText("重试");
            }
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            //只有同一个url的文件在下载过程中才会触发
        }
        
    };
    
    
    private void needToUploadMiGuApp() {
        // queryRequest is cleared when the query ends, so only one query is in flight at a time.
        // Calls made meanwhile do nothing.
        if (queryRequest == null) {
            showTestToast("needToUploadMiGuApp");
            Log.i("MiGuTest", "查询是否需要上传资源");
            // The server's result decides the next step. 0 means no upload is needed, 1 means
            // upload, and -1 means unpaid. Any other value changes nothing.
            queryRequest = AppManageProxy.getMiGuQueryUpdate(mWatchUserid, mAppId, mAppDetail.getRespath(),
                    mAppDetail.getPkg_url(), new BaseHttpListener<Common>() {
                        @Override
                        public void onSuccess(Common data, Response<Common> response) {
                            super.onSuccess(data, response);
                            if (null != data) {
                                if (data.getResult() == 0) {
                                    showTestToast("不用上传，并且服务器自动为watch_userid设置下载指令");
                                    Log.i("MiGuTest", "不用上传，并且服务器自动为watch_userid设置下载指令");
                                    // The server already holds the resources and has queued the
                                    // watch download, so local copies and counters are dropped.
                                    deleteMiGuApp();
                                    // A hidden update button means a fresh install and marks the
                                    // app "winstall". A visible one means an update and marks it
                                    // "wupdate".
                                    if (btnUpdate.getVisibility() == View.GONE) {
                                        btnInstall.setText("等待安装");
                                        btnInstall.setBackgroundResource(android.R.color.transparent);
                                        mAppDetail.setButton_type("winstall");
                                    } else {
                                        btnInstall.setText("卸载");
                                        btnInstall.setBackgroundResource(R.drawable.btn_red);
                                        btnUpdate.setText("等待更新");
                                        btnUpdate.setVisibility(View.VISIBLE);
                                        mAppDetail.setButton_type("wupdate");
                                    }
                                    proInstall.setProgress(0);
                                    // Re-renders from the new button_type. For "winstall" this
                                    // disables the main button with the waiting text.
                                    setupBottomButton();
                                } else if (data.getResult() == 1) {
                                    showTestToast("资源");
                                    Log.i("MiGuTest", "需要上传资源");
                                    uploadMiGuApp();
                                } else if (data.getResult() == -1) {
                                    showTestToast("用户未付费，服务器不设置下载指令");
                                    showToast("该应用未付费，无法使用");
                                    // 删除本地资源
                                    deleteMiGuApp();
                                    // 设置下载状态
                                    btnInstall.setText("下载");
                                    btnInstall.setBackgroundResource(R.drawable.btn_common);
                                    proInstall.setProgress(0);
                                }
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, Response<Common> response) {
                            super.onFailure(e, response);
                            showToast("获取详情失败，请检查网络！");
                        }

                        @Override
                        public void onEnd(Response<Common> response) {
                            // Clearing here, after success or failure, allows the next query to be
                            // issued.
                            queryRequest = null;
                            super.onEnd(response);
                        }
                         
                    });
        }
    }
    
    private void uploadMiGuApp() {
        showTestToast("uploadMiGuApp");
        // 解压
        btnInstall.setText("软件正在解压");
        btnInstall.setBackgroundResource(android.R.color.transparent);
        // Resets the upload counter before the loop. Each successful response raises it, and the
        // count is compared by isUploadComplete.
        MiGuManager.instance().resetUploadNum(mWatchUserid, mAppDetail);
        for (int i = 0; i < mAppDetail.getMiguurl().size(); i++) {
            String filePath = PathUtils.getMiGuDownloadDir(UserManager.instance().getUserid(), mWatchUserid) + getFileName(mAppDetail.getMiguurl().get(i).getAud_url());
            // The loop issues one upload call per resource, passing its name and local path. It
            // does not wait on earlier calls here.
            AppManageProxy.uploadMiGu(mWatchUserid, mAppId, mAppDetail.getRespath(), mAppDetail.getPkg_url(),
            (mAppDetail.getMiguurl().get(i).getAud_name()), filePath, new HttpListener<String>() {
    
                @Override
                public void onUploading(AbstractRequest<String> request, long total, long len) {
                    super.onUploading(request, total, len);
                }
    
                @Override
                public void onFailure(HttpException e, Response<String> response) {
                    showToast("解压失败，请检查网络！");
                    btnInstall.setText("重试");
                    btnInstall.setBackgroundResource(R.drawable.btn_common);
    
                    super.onFailure(e, response);
                }
    
                @Override
                public void onSuccess(String data, Response<String> response) {
                    super.onSuccess(data, response);
    
                    // The response body is decrypted, trimmed and parsed as Common before its
                    // result is checked.
                    String s = AES.decrypt("AES_KEY_16_CHARS", data).trim();
                    Common common = Json.get().toObject(s, Common.class);
                    // -201 opens an account warning on whatever activity is current. 1 and -1 both
                    // count as one finished file. 0 shows the server message.
                    if (common.getResult() == -201) {
                        ((AppBaseActivity)AppManager.instance().currentActivity())
                                .showNetErrorDialog("您的账户存在异常，请检查您的账户安全!");
                    } else if (common.getResult() == 1 || common.getResult() == -1) {//进入下一轮循环和退出是一样的
                        showTestToast("完成一个上传");
                        Log.i("MiGuTest", "完成了一个上传");
                        MiGuManager.instance().upUploadNum(mWatchUserid, mAppDetail);
                        // Only when the counter shows every file uploaded is the server told that
                        // the upload ended.
                        if (MiGuManager.instance().isUploadComplete(mWatchUserid, mAppDetail)) {
                            uploadMiGuComplete();
                        }
                    } else if (common.getResult() == 0) {
                        showToast(common.getErrMsg());
                    }
                }
            });
        }
    }
    
    private void uploadMiGuComplete() {
        showTestToast("uploadMiGuComplete");
        Log.i("MiGuTest", "通知服务器上传咪咕资源完成");
        AppManageProxy.uploadMiGuEnd(mWatchUserid, mAppId, mAppDetail.getRespath(), mAppDetail.getPkg_url(), new BaseHttpListener<Common>() {
            
            @Override
            public void onStart(AbstractRequest<Common> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Common data, Response<Common> response) {
                // Only result 1 counts as success. Null data or any other result clears local
                // files and resets the button to download.
                if (null != data && data.getResult() == 1) {
                    showTestToast("上传完成通知成功");
                    Log.i("MiGuTest", "上传完成通知成功");
                    // Chooses between install and update waiting states the same way as the query
                    // success path.
                    if (btnUpdate.getVisibility() == View.GONE) {
                        btnInstall.setText("等待安装");
                        btnInstall.setBackgroundResource(android.R.color.transparent);
                        mAppDetail.setButton_type("winstall");
                    } else {
                        btnInstall.setText("卸载");
                        btnInstall.setBackgroundResource(R.drawable.btn_red);
                        btnUpdate.setText("等待更新");
                        btnUpdate.setBackgroundResource(android.R.color.transparent);
                        mAppDetail.setButton_type("wupdate");
                        btnUpdate.setVisibility(View.VISIBLE);
                    }
                    proInstall.setProgress(0);
                    deleteMiGuApp();
                    // After an update upload, an "update" command is also sent, which re-renders
                    // the button from the returned types.
                    if (btnUpdate.getVisibility() == View.VISIBLE) {
                        sendWatchAppCmd(mAppDetail.getApp_id(), "update");
                    }
                } else {
                    showToast("解压失败，请尝试重新下载");
                    Log.i("MiGuTest", "上传完成通知失败");
                    // 删除本地资源
                    deleteMiGuApp();
                    // 设置下载状态
                    btnInstall.setText("下载");
                    btnInstall.setBackgroundResource(R.drawable.btn_common);
                    proInstall.setProgress(0);
                }
                super.onSuccess(data, response);
            }

            @Override
            public void onFailure(HttpException e, Response<Common> response) {
                super.onFailure(e, response);
            }
            
        });
    }
    
    private void deleteMiGuApp() {
        showTestToast("deleteMiGuApp");
        Log.i("MiGuTest", "删除本地咪咕资源");
        // Both counters are reset before the files are deleted, so the counts and disk contents
        // agree.
        MiGuManager.instance().resetDownloadNum(mWatchUserid, mAppDetail);
        MiGuManager.instance().resetUploadNum(mWatchUserid, mAppDetail);
        for (int i = 0; i < mAppDetail.getMiguurl().size(); i++) {
            File file = new File(
                    PathUtils.getMiGuDownloadDir(UserManager.instance().getUserid(), mWatchUserid) + getFileName(mAppDetail.getMiguurl().get(i).getAud_url()));
            // File.delete just returns false for a missing file, so already-removed resources do
            // not stop the loop.
            file.delete();
        }
    }

    private boolean isMiGuAppExist() {
        // Stops at the first missing file. An empty miguurl list returns true, which sends the
        // flow straight to the upload query.
        for (int i = 0; i < mAppDetail.getMiguurl().size(); i++) {
            if (!ZmFileUtil.isExistsFile(PathUtils.getMiGuDownloadDir(UserManager.instance().getUserid(), mWatchUserid) + getFileName(mAppDetail.getMiguurl().get(i).getAud_url()))) {
                return false;
            }
        }
        showTestToast("应用存在");
        Log.i("MiGuTest", "本地存在全部资源");
        return true;
    }
    
    private boolean isMiGuAppExist(int i) {
        if (!ZmFileUtil.isExistsFile(PathUtils.getMiGuDownloadDir(UserManager.instance().getUserid(), mWatchUserid) + getFileName(mAppDetail.getMiguurl().get(i).getAud_url()))) {
            showTestToast("应用不存在");
            return false;
        } else {
            showTestToast("应用存在");
            return true;
        }
    }
    
    private String getFileName(String url) {
        // Returns the text after the last slash, for example "c.mp3" for "a/b/c.mp3". With no
        // slash, the whole string is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 手表卸载，确认后直接发送卸载指令到服务器
     * 
     * @param appInfo
     */
    private void uninstallAppWatch(final MiGuAppDetail appInfo) {
        showTestToast("uninstallAppWatch");
        // The command is only sent after the user confirms in the dialog.
        showDialog(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideDialog();
                sendWatchAppCmd(appInfo.getApp_id(), "uninstall");
            }
        }, "要卸载" + appInfo.getApp_name() + "吗？");
    }

    /**
     * 发送手表应用操作指令
     * 
     * @param appid
     * @param cmd
     */
    private void sendWatchAppCmd(String appid, String cmd) {
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        // A single-entry command list holding this app id and the given command name.
        ArrayList<WatchAppCmd> cmdList = new ArrayList<WatchAppCmd>();
        WatchAppCmd watchAppCmd = new WatchAppCmd(appid, cmd);
        cmdList.add(watchAppCmd);

        AppManageProxy.setWatchCmd(mobile, appUserid, mWatchUserid, cmdList, new BaseHttpListener<SetWatchCmd>() {

            @Override
            public void onStart(AbstractRequest<SetWatchCmd> request) {
                showProgressDialog();
                super.onStart(request);
            }

            @Override
            public void onSuccess(SetWatchCmd data, Response<SetWatchCmd> response) {
                if (null != data && data.getResult() > 0) {
                    ArrayList<SetWatchCmd.AppButtonTypeModel> buttons = data.getButtons();
                    if (null != buttons) {
                        // The server returns button types for apps. Only the entry matching this
                        // app updates mAppDetail before the re-render.
                        for (SetWatchCmd.AppButtonTypeModel m : buttons) {
                            if (mAppDetail.getApp_id().equals(m.app_id)) {
                                mAppDetail.setButton_type(m.button_type);
                            }
                        }
                    }
                    setupBottomButton();
                } else {
                    Integer result = data != null ? data.getResult() : null;
                    String errMsg = data != null ? data.getErrMsg() : null;
                    if (Global.isTestHttp()) {
                        showToast("操作失败！[appid=" + mAppDetail.getApp_id() + ", resutl=" + result + ", msg=" + errMsg
                                + "]");
                    } else {
                        if (!ZmStringUtil.isEmpty(errMsg)) {
                            showToast("操作失败！[" + errMsg + "]");
                        } else {
                            showToast("操作失败！");
                        }
                    }
                }
                super.onSuccess(data, response);
            }

            @Override
            public void onFailure(HttpException e, Response<SetWatchCmd> response) {
                // In test-http mode a failure just re-renders. Otherwise the toast shows the HTTP
                // status code, or 100 when there is none.
                if (Global.isTestHttp()) {
                    setupBottomButton();
                } else {
                    int result = 100;
                    if (null != response && null != response.getHttpStatus()) {
                        result = response.getHttpStatus().getCode();
                    }
                    showToast("操作失败，请检查网络！" + result);
                }
                super.onFailure(e, response);
            }

            @Override
            public void onEnd(Response<SetWatchCmd> response) {
                hideProgressDialog();
                super.onEnd(response);
            }
        });
    }

    private void getFeePoint(final MiGuAppDetail appInfo) {
        // Shown before the async call and hidden in both callbacks, since this path has no onEnd.
        showProgressDialog();
        AppManageAction.getWatchAppFeePoint(mWatchUserid, appInfo.getApp_id(),
                new ActionCallbackListener<List<WatchAppFeePoint.FeePoint>>() {

                    @Override
                    public void onSuccess(List<WatchAppFeePoint.FeePoint> data) {
                        hideProgressDialog();
                        // A null or empty fee list shows nothing.
                        if (null != data && data.size() > 0) {
                            showFeePointDialog(data);
                        }
                    }

                    @Override
                    public void onFailure(String errorEvent, String message) {
                        hideProgressDialog();
                        // In test-http mode a failure still opens the popup, with 15 generated fee
                        // points, before the error toast.
                        if (Global.isTestHttp()) {
                            List<WatchAppFeePoint.FeePoint> data = new ArrayList<WatchAppFeePoint.FeePoint>();
                            for (int i = 0; i < 15; i++) {
                                data.add(new WatchAppFeePoint.FeePoint("" + i, "name" + i, "1", "1", "1"));
                            }
                            showFeePointDialog(data);
                        }
                        showToast(message);
                    }
                });
    }

    protected void showFeePointDialog(List<WatchAppFeePoint.FeePoint> data) {
        // A new popup is built on every call, then shown at the bottom of the content root if it
        // is not already showing.
        initFeePointDialog(data);
        if (null != feePointWindow && !feePointWindow.isShowing()) {
            View v = findViewById(android.R.id.content);
            feePointWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        }
    }

    private void hideFeePointDialog() {
        if (null != feePointWindow && feePointWindow.isShowing()) {
            feePointWindow.dismiss();
        }
    }

    private void initFeePointDialog(List<WatchAppFeePoint.FeePoint> data) {
        // Replaces the previous window reference. hideFeePointDialog can only dismiss the latest
        // one.
        feePointWindow = new FeePointPopupWindow(this, mAppId, data);
        feePointWindow.setOnBuyWatchApp(new OnBuyWatchApp() {

            @Override
            public void onBuyWatchApp(String appId, FeePoint feePoint) {
                // The chosen fee point's id is sent as the buyMonths argument.
                buyWatchApp(appId, feePoint.getFeeId());
            }

        });
    }

    /**
     * 购买或续费手表应用
     * 
     * @param appid
     * @param buyMonths
     */
    private void buyWatchApp(String appid, String buyMonths) {
        String mobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        AppManageProxy.buyWatchApp(mobile, appUserid, mWatchUserid, appid, buyMonths, new BaseHttpListener<BuyWatchApp>() {

            @Override
            public void onStart(AbstractRequest<BuyWatchApp> request) {
                showProgressDialog();
                super.onStart(request);
            }

            @Override
            public void onSuccess(BuyWatchApp data, Response<BuyWatchApp> response) {
                if (null != data && data.getResult() > 0) {
                    // The success message depends on the installed flag and button_type. Installed
                    // apps also reload near-deadline watch apps.
                    if (isInstalled(mAppDetail)) {
                        if ("rebuy".equals(mAppDetail.getButton_type())) {
                            showToast("购买成功");
                        } else {
                            showToast("续费成功");
                        }
                        WatchManager.instance().loadWatchAppNearDeadline(null);
                    } else {
                        showToast("购买成功，点击下载即可安装到手表上");
                    }
                    // Takes the server's new button_type and deadline and clears the near-deadline
                    // flag, then redraws the charge section and buttons.
                    mAppDetail.setButton_type(data.getButton_type());
                    mAppDetail.setMonth_deadline(data.getMonthDeadline());
                    mAppDetail.setNear_deadline(false);
                    setupChargeLayout();
                    setupBottomButton();
                } else {
                    Integer result = data != null ? data.getResult() : null;
                    String errMsg = data != null ? data.getErrMsg() : null;
                    if (Global.isTestHttp()) {
                        showToast("购买/续费失败！[appid=" + mAppDetail.getApp_id() + ", resutl=" + result + ", msg=" + errMsg
                                + "]");
                    } else {
                        if (!ZmStringUtil.isEmpty(errMsg)) {
                            showToast("购买/续费失败！[" + errMsg + "]");
                        } else {
                            showToast("购买/续费失败！");
                        }
                    }
                }
                super.onSuccess(data, response);
            }

            @Override
            public void onFailure(HttpException e, Response<BuyWatchApp> response) {
                // In test-http mode a failure re-renders and shows a test success message.
                // Otherwise it shows the HTTP code, defaulting to 100.
                if (Global.isTestHttp()) {
                    setupBottomButton();
                    showToast("[测试]购买/续费成功，请等待手表上完成操作");
                } else {
                    int result = 100;
                    if (null != response && null != response.getHttpStatus()) {
                        result = response.getHttpStatus().getCode();
                    }
                    showToast("购买/续费失败，请检查网络！" + result);
                }
                super.onFailure(e, response);
            }

            @Override
            public void onEnd(Response<BuyWatchApp> response) {
                hideProgressDialog();
                super.onEnd(response);
            }
        });
    }
    
    private int getDownloadId(int i) {
        return MiGuManager.instance().getMiGuDownloadId(UserManager.instance().getUserid(), mWatchUserid, mAppDetail, i);
    }
    
    // 刷新主按钮
    private void refreshButton(int status, int downloadedNum) {
        showTestToast("refreshButton-----------");
        if (mAppDetail == null) {
            return;
        }
        int size = mAppDetail.getMiguurl().size();
        // Overall progress is the share of completed files. For example, 2 of 3 gives about 0.67,
        // shown as "66%" after the int cast.
        float progressSum = (float)downloadedNum / size;
        if (status == FileDownloadStatus.completed) {
            Log.i("MiGuTest", "下载进度" + Integer.toString(downloadedNum) + "/" + Integer.toString(size));
            Log.i("MiGuTest", "刷新按钮");
        }
        switch (status) {
        case FileDownloadStatus.completed: {
            // 一个资源下载完成，显示整体进度
            if (progressSum == 1) {
                btnInstall.setText("解压");
            } else {
                btnInstall.setText(((int)(progressSum * 100)) + "%");
                btnInstall.setBackgroundResource(android.R.color.transparent);
            }
            proInstall.setProgress((int)(progressSum * 100));
        }
        break;
        case FileDownloadStatus.paused: {
            // 暂停
            btnInstall.setText("继续");
            btnInstall.setBackgroundResource(android.R.color.transparent);
            proInstall.setProgress((int)(progressSum * 100));
        }
        break;
        case FileDownloadStatus.error: {
            // 下载失败
            btnInstall.setText("重试");
            btnInstall.setBackgroundResource(android.R.color.transparent);
        }
        break;
        // Status 0 comes only from needToRefreshButton when no task has progress.
        case 0: {
            // 无下载进度
            btnInstall.setText("下载");
        }
        break;
        case FileDownloadStatus.pending: {
            // 等待，仅在尚未下载完任何资源时显示
            if (downloadedNum == 0) {
                btnInstall.setText("等待中");
            }
        }
        break;
        case FileDownloadStatus.started: {
            // 开始下载
            btnInstall.setText(((int)(progressSum * 100)) + "%");
            btnInstall.setBackgroundResource(android.R.color.transparent);
        }
        break;
        default: {
        }
        }

    }

    private void initFileDownloadIds() {
        // Cleared first so reloading does not append duplicates. Ids follow miguurl order, from
        // the same url and path used when starting tasks.
        fileDownloadIds.clear();
        for (int i = 0; i < mAppDetail.getMiguurl().size(); i++) {
            fileDownloadIds.add(FileDownloadUtils.generateId(mAppDetail.getMiguurl().get(i).getAud_url(),
                    PathUtils.getMiGuDownloadDir(UserManager.instance().getUserid(), mWatchUserid) + getFileName(mAppDetail.getMiguurl().get(i).getAud_url())));
        }
    }
    
    private void back() {
        if (mAppDetail == null) {
            finish();
        } else {
            // Returns the int app id and the current button_type, which callers can use to update
            // their own state.
            Intent intent = new Intent();
            intent.putExtra("app_id", mAppDetail.getAppIdInt());
            intent.putExtra("button_type", mAppDetail.getButton_type());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is routed to back(), so the result is set. Repeated events
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
