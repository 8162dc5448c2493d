/*
 * Backs a list of apps whose rows each show an icon, name, download count, size, rating and one
 * action button, and turns a button press into a watch-side callback or a phone-side download,
 * install or launch. getView binds a new or recycled ViewHolder to the AppInfo at a position and
 * records that holder against the app's id in mViewHolders. setButtonType and download events
 * later reach a row through that map, not through the list. The button label is both output and
 * input: refreshButtonWatch, refreshButtonMobile and refreshState write it, and needStartOrPause
 * reads it back to decide what a press does. The context given to the constructor must be an
 * AppBaseActivity.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jauker.widget.BadgeView;
import com.litesuits.http.response.Response;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AppBaseActivity;
import com.elnolin.forwatch.activity.SoftDetailActivity;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MemoryWarnUtil;
import com.elnolin.forwatch.utils.PackageUtil;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.utils.ToastUtil;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppListOldAdapter extends BaseAdapter
{

    public static final String TAG = null;
    private OnHandleAppCallback onHandleAppCallback;
    private OnBuyAppCallback onBuyAppCallback;
    private BaseDownloadTask downloadTask;
    /**
     * Maps each row holder to the id of the AppInfo it last showed. When a recycled holder takes a
     * new row, getView replaces that holder's value, so an app id leads to the row that currently
     * displays it. Nothing in this class removes entries.
     */
    private Map<ViewHolder, Integer> mViewHolders = new HashMap<ViewHolder, Integer>();
    private ArrayList<AppInfo> mAppList;
    private WeakReference<AppBaseActivity> weak;
    private Context mContext;
    /**
     * When true, the list shows apps on the watch: rows then offer uninstall and update, and the
     * near-deadline badge may appear.
     */
    private boolean watchLocalApp;
    /**
     * getSpace reads free space from the DataKeeper store named "u" plus this id; for example, id
     * "42" gives the store "u42".
     */
    private String mWatchUserid;
    /**
     * Sent with the app-stat upload after a download completes; installAppMobile sets it before
     * each start or pause.
     */
    private String action = "update";

    public AppListOldAdapter(Context context, String watchUserid)
    {
        mContext = context;
        mWatchUserid = watchUserid;
        // The cast throws ClassCastException if the context is not an AppBaseActivity; addItems
        // makes the same cast to show its warning dialog.
        weak = new WeakReference<AppBaseActivity>((AppBaseActivity) mContext);
    }

    @Override
    public int getCount()
    {

        // Zero until addItems has created the list, so the list shows no rows before the first
        // load.
        return mAppList == null ? 0 : mAppList.size();
    }

    @Override
    public Object getItem(int position)
    {

        return mAppList == null ? null : mAppList.get(position);
    }

    @Override
    public long getItemId(int position)
    {

        // The position doubles as the id, so an item's id changes when rows are inserted or
        // removed before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder holder = null;
        // A new holder inflates its own row and tags the root with itself, so a recycled
        // convertView gives back its holder through getTag.
        if (convertView == null)
        {
            holder = new ViewHolder(mContext);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reads mAppList directly, which is safe only because getCount is zero while the list is
        // null.
        AppInfo db = mAppList.get(position);
        holder.setData(db);
        // Re-keys this holder to its new app. A recycled holder keeps a single map entry whose
        // value is replaced, so the map tells which app each created holder shows now.
        mViewHolders.put(holder, db.getId());
        return holder.getRootView();
    }

    public OnBuyAppCallback getOnBuyAppCallback()
    {

        return onBuyAppCallback;
    }

    public void setOnBuyAppCallback(OnBuyAppCallback onBuyAppCallback)
    {

        this.onBuyAppCallback = onBuyAppCallback;
    }

    public OnHandleAppCallback getOnHandleAppCallback()
    {

        return onHandleAppCallback;
    }

    public void setOnHandleAppCallback(OnHandleAppCallback onHandleAppCallback)
    {

        this.onHandleAppCallback = onHandleAppCallback;
    }

    /** The list the rows show: null until the first addItems, the same list after it. */
    public ArrayList<AppInfo> getAppList()
    {

        return mAppList;
    }

    /**
     * 设置按钮类型
     * 
     * @param buttonType
     */
    public void setButtonType(int id, String buttonType)
    {

        // Finds the first holder currently bound to this app id, then lets it store the new type
        // and redraw. If no holder shows that id, nothing changes, not even the AppInfo in
        // mAppList.
        for (Map.Entry<ViewHolder, Integer> entry : mViewHolders.entrySet())
        {
            ViewHolder key = entry.getKey();
            int value = entry.getValue();
            if (key != null && value == id)
            {
                key.setButtonType(buttonType);
                break;
            }
        }
    }

    /**
     * 设置按钮类型
     * 
     * @param buttonType
     */
    public void setButtonType(String appId, String buttonType)
    {

        // Works like the id overload, but matches the holder's current AppInfo by its appId
        // string. The appId is read from the holder, not from the map value.
        for (Map.Entry<ViewHolder, Integer> entry : mViewHolders.entrySet())
        {
            ViewHolder key = entry.getKey();
            String value = key.mAppInfo.getAppId();
            if (key != null && value.equals(appId))
            {
                key.setButtonType(buttonType);
                break;
            }
        }
    }

    /**
     * Linear search used when a download finishes. Task tags hold the Integer app id, so boxing
     * info.getId() lets equals compare it with the Object tag. Returns null when the list is unset
     * or no app has that id.
     */
    private AppInfo findAppById(Object tag)
    {
        if (mAppList != null)
            for (AppInfo info : mAppList)
                if (Integer.valueOf(info.getId()).equals(tag))
                    return info;
        return null;
    }

    public boolean isWatchLocalApp()
    {

        return watchLocalApp;
    }

    public void setWatchLocalApp(boolean watchLocalApp)
    {

        this.watchLocalApp = watchLocalApp;
    }

    /** 清除所有条目 */
    public void clearAllItem()
    {

        // Keeps the same list object, so a list already obtained from getAppList empties too.
        if (mAppList != null)
            mAppList.clear();
        notifyDataSetChanged();
    }

    /** 添加数据 */
    public void addItems(ArrayList<AppInfo> items, boolean clear)
    {

        // With clear, the existing list is emptied and reused; without it, items are appended.
        // When no list exists yet, one is made whatever clear says. For example, clear=false on a
        // list of 10 with 5 new items gives 15 rows.
        if (clear && mAppList != null)
            mAppList.clear();
        else if (mAppList == null)
            mAppList = new ArrayList<AppInfo>();

        if (items != null)
            mAppList.addAll(items);
        // The memory check gets only the new items, even when they are null, and the free space
        // stored for this watch user. A failing check shows the activity's warning dialog, but the
        // items stay added.
        if (!MemoryWarnUtil.isMemoryEough(items, getSpace()))
            ((AppBaseActivity) mContext).showWarnDialog();
        notifyDataSetChanged();
    }

    /**
     * A watch app counts as installed when getInstalled is "1" in any case. Failing that, it
     * counts as installed when its button type is "installed", "update", "renew" or "rebuy". Any
     * other app counts as installed when PackageUtil finds package info for its package name on
     * the phone.
     */
    public boolean isInstalled(AppInfo db)
    {
        boolean installed = true;
        if (db.getType() == AppInfo.Type.WATCH)
        {
            String is = db.getInstalled();
            if (ZmStringUtil.isEmpty(is) || !is.equalsIgnoreCase("1"))
            {
                installed = false;
                String buttonType = db.getButtonType();
                if ("installed".equalsIgnoreCase(buttonType)
                        || "update".equalsIgnoreCase(buttonType)
                        || "renew".equalsIgnoreCase(buttonType)
                        || "rebuy".equalsIgnoreCase(buttonType))
                    installed = true;
            }

        }
        else
        {
            PackageInfo packageInfo = PackageUtil.getPackageInfo(mContext, db.getPackageName());
            if (packageInfo == null)
                installed = false;
        }
        return installed;
    }

    /**
     * A watch app needs an update only when its button type is "update" in any case. A phone app
     * needs one when the installed versionCode is below the numeric version string: installed 3
     * with version "5" gives true, and an empty version gives false. Integer.valueOf throws
     * NumberFormatException on a non-numeric version.
     */
    public boolean isNeedUpdate(AppInfo db)
    {

        boolean needUpdate = true;
        if (db.getType() == AppInfo.Type.WATCH)
        {

            String buttonType = db.getButtonType();
            if (!ZmStringUtil.isEmpty(buttonType) && buttonType.equalsIgnoreCase("update"))
                needUpdate = true;
            else
                needUpdate = false;
        }
        else
        {
            String v = db.getVersion();
            if (!ZmStringUtil.isEmpty(v))
            {
                int version = Integer.valueOf(v);
                PackageInfo pkg = PackageUtil.getPackageInfo(mContext, db.getPackageName());
                if (pkg.versionCode < version)
                    needUpdate = true;
                else
                    needUpdate = false;
            }
            else
                needUpdate = false;
        }
        return needUpdate;
    }

    public void install(AppInfo db, String path)
    {
        // Hands the file at path to PackageUtil's APK installer.
        PackageUtil.installApk(mContext, new File(path));
    }

    public void startAppMobile(AppInfo db)
    {

        PackageUtil.startAppByPackageName(mContext, db.getPackageName());
    }

    public void startAppWatch(AppInfo db)
    {

    }

    /**
     * The five helpers below forward a press to the callback for its kind. With no callback set,
     * the press does nothing.
     */
    private void installApp(AppInfo db)
    {

        if (onHandleAppCallback != null)
            onHandleAppCallback.onInstallApp(db);
    }

    private void updateApp(AppInfo db)
    {

        if (onHandleAppCallback != null)
            onHandleAppCallback.onUpdateApp(db);
    }

    private void uninstallApp(AppInfo db)
    {

        if (onHandleAppCallback != null)
            onHandleAppCallback.onUninstallApp(db);
    }

    private void buyWatchApp(AppInfo db)
    {

        if (onBuyAppCallback != null)
            onBuyAppCallback.onBuyApp(db);
    }

    private void buyAppMonth(AppInfo db)
    {

        if (onBuyAppCallback != null)
            onBuyAppCallback.onBuyAppMonth(db);
    }

    public String getSpace()
    {
        // Yields "" when nothing was stored under "free_space", and addItems passes the value to
        // MemoryWarnUtil as is.
        String space = DataKeeper.getInstance(mContext, "u" + mWatchUserid).getString(
                "free_space", "");
        return space;
    }

    /** 内部回调 */
    public interface OnHandleAppCallback
    {

        /**
         * The screen implements these to carry out watch-side install, uninstall and update; the
         * adapter only decides which one a press means.
         */
        public void onInstallApp(AppInfo db);

        public void onUninstallApp(AppInfo db);

        public void onUpdateApp(AppInfo db);
    }

    /** 内部回调 */
    public interface OnBuyAppCallback
    {

        /**
         * Called for paid watch apps. onBuyApp covers "buy" apps that are not yet bought or have
         * type "rebuy". onBuyAppMonth covers "month" apps not marked "bought".
         */
        public void onBuyApp(AppInfo db);

        public void onBuyAppMonth(AppInfo db);
    }

    /** 缓存控件 */

    public class ViewHolder
    {
        private View mRootView;
        private Button btnInstall; // 安装按钮
        private ImageView ivAppCover; // 应用图标
        private TextView tvAppName; // 应用名称
        private TextView tvAppSize; // 文件大小
        private RatingBar ratingBar;
        private ProgressBar progressBar;
        private ProgressBar progressUpdateWatchApp;
        /**
         * The same AppInfo object held in mAppList, so changes made through setButtonType are also
         * seen in the list.
         */
        private AppInfo mAppInfo;
        private BadgeView badgeView;
        /**
         * Each holder has one listener, passed to every task this row starts. Its callbacks don't
         * redraw this holder directly. They go through refreshState(task, ...), which finds
         * whichever holder now shows the task's tag id, so progress follows the app after rows are
         * recycled.
         */
        final FileDownloadListener fileDownLoadListener = new FileDownloadListener()
        {

            @Override
            protected void warn(BaseDownloadTask task)
            {

                ToastUtil.showMessage(mContext, "已在下载队列中");
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes)
            {

                // Fraction done: 512 of 2048 bytes gives 0.25, which refreshState shows as "25%".
                float value = (float) soFarBytes / totalBytes;
                // refreshState switches on the same values.
                refreshState(task, FileDownloadStatus.progress, value);
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes)
            {

                // Stays 0 while the total is still unknown, which avoids dividing by zero.
                float value = 0.0f;
                if (totalBytes != 0)
                    value = (float) soFarBytes / totalBytes;
                refreshState(task, FileDownloadStatus.pending, value);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes)
            {

                // Uses the task's own small-file counters instead of the callback arguments, with
                // the same zero-total guard. When the result is 0, refreshState leaves the bar
                // where it was.
                float value = 0.0f;
                if (task.getSmallFileTotalBytes() != 0)
                    value = (float) task.getSmallFileSoFarBytes() / task.getSmallFileTotalBytes();
                refreshState(task, FileDownloadStatus.paused, value);
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e)
            {

                // Sets the bar to zero and the label to "重试", which needStartOrPause treats as
                // start, so the next press begins a new download.
                refreshState(task, FileDownloadStatus.error, 0.0f);
            }

            @Override
            protected void completed(BaseDownloadTask task)
            {

                // The finished row reads "安装", so the next press installs the file. The task tag
                // is the app id and finds the AppInfo whose id and name are uploaded with the
                // current action. Nothing is uploaded if the app is no longer in the list.
                refreshState(task, FileDownloadStatus.completed, 1.0f);
                final AppInfo app = findAppById(task.getTag());
                if (app != null)
                AppManageProxy.uploadReqAppstat(app.getAppId(), app.getAppName(), action,
                        new BaseHttpListener<Common>()
                        {

                            @Override
                            public void onSuccess(Common data, Response<Common> response)
                            {

                                super.onSuccess(data, response);
                            }

                        });
            }
        };

        public ViewHolder(Context context)
        {

            // initView fills every view field before the root is tagged, and getView later reads
            // the holder back from that tag.
            mRootView = initView();
            mRootView.setTag(this);
        }

        public View getRootView()
        {

            return mRootView;
        }

        /** 初始化ViewHolder */
        public View initView()
        {

            mRootView = EvleTixUtil.inflate(R.layout.listitem_soft_list_old);
            ivAppCover = (ImageView) mRootView.findViewById(R.id.iv_app_cover);
            tvAppName = (TextView) mRootView.findViewById(R.id.tv_app_name);
            tvAppSize = (TextView) mRootView.findViewById(R.id.tv_size_and_count);
            ratingBar = (RatingBar) mRootView.findViewById(R.id.rating_bar);
            progressBar = (ProgressBar) mRootView.findViewById(R.id.progress_download);
            progressUpdateWatchApp = (ProgressBar) mRootView.findViewById(R.id.progress_update_watch_app);
            btnInstall = (Button) mRootView.findViewById(R.id.install);
            // The handler reads mAppInfo at press time, so it acts on the app the holder was last
            // bound to, not the one it had when created.
            btnInstall.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {

                    if (mAppInfo.getType() == AppInfo.Type.WATCH)
                        installAppWatch(mAppInfo);
                    else
                        installAppMobile(mAppInfo);
                }
            });
            // The badge is attached to the layout_badge view: 15 dp square with a 3 dp margin at
            // the top-right corner. Hide-on-null is off, and refreshView sets its visibility
            // directly to mark near-deadline apps.
            View layoutBadge = mRootView.findViewById(R.id.layout_badge);
            badgeView = new BadgeView(mContext);
            badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
            int cornerSize = (int) AbViewUtil.dip2px(mContext, 15);
            badgeView.setWidth(cornerSize);
            badgeView.setHeight(cornerSize);
            int cornerMargin = (int) AbViewUtil.dip2px(mContext, 3);
            badgeView.setBadgeMargin(cornerMargin);
            badgeView.setHideOnNull(false);
            badgeView.setTargetView(layoutBadge);
            return mRootView;
        }

        /** 设置数据 */
        public void setData(AppInfo data)
        {

            // Holds the list's own AppInfo, so button-type changes made through setButtonType
            // reach mAppList.
            this.mAppInfo = data;
            refreshView();
        }

        public AppInfo getData()
        {

            return mAppInfo;
        }

        /** 刷新View */
        public void refreshView()
        {
            final AppInfo db = getData();
            // A null URL is still handed to ImageLoader, which then shows what the icon options
            // set for an empty URI, so a recycled row does not keep the previous app's icon.
            if (!ZmStringUtil.isEmpty(db.getIconUrl()))
                ImageLoader.getInstance().displayImage(db.getIconUrl(), ivAppCover, ImageOptions.getAppIconOptions());
            else
                ImageLoader.getInstance().displayImage(null, ivAppCover, ImageOptions.getAppIconOptions());
            tvAppName.setText(db.getAppName());
            ratingBar.setRating(db.getMark());
            // The text is the formatted download count, then "次下载•", then the formatted size, both
            // from SoftDetailActivity's static formatters.
            tvAppSize.setText(SoftDetailActivity.formatDownloadCount(mAppInfo.getDownloadCount()) + "次下载•"
                    + SoftDetailActivity.formatFileSize(mAppInfo.getAppSize()));
            // Watch and phone apps take different button logic. The badge shows only in
            // watch-local mode for apps near their deadline, and the download bar only for phone
            // apps.
            if (db.getType() == AppInfo.Type.WATCH)
                refreshButtonWatch(db);
            else
                refreshButtonMobile(db);
            if (isWatchLocalApp() && mAppInfo.isNearDeadline())
            {
                badgeView.setText(" ");
                badgeView.setVisibility(View.VISIBLE);
            }
            else
            {
                badgeView.setVisibility(View.GONE);
            }
            if (mAppInfo.getType() == AppInfo.Type.WATCH)
                progressBar.setVisibility(View.GONE);
            else
                progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Button types "winstall", "wupdate" and "wuninstall" mark a pending watch action. The
         * button is then disabled and shows the waiting text for that type; a disabled button
         * takes no presses, so installAppWatch is not reached.
         */
        public void refreshButtonWatch(AppInfo db)
        {

            if ("winstall".equalsIgnoreCase(db.getButtonType())
                    || "wupdate".equalsIgnoreCase(db.getButtonType())
                    || "wuninstall".equalsIgnoreCase(db.getButtonType()))
            {
                btnInstall.setEnabled(false);
                String buttonType = db.getButtonType();
                String status = "";
                if ("winstall".equalsIgnoreCase(buttonType))
                    status = "等待安装";
                else if ("wuninstall".equalsIgnoreCase(buttonType))
                    status = "等待卸载";
                else if ("wupdate".equalsIgnoreCase(buttonType))
                    status = "等待更新";
                btnInstall.setText(status);
            }
            else
            {
                // Reset first, because a recycled holder may still carry the disabled state or
                // label of its previous app. A null charge, or one other than "free", "buy" or
                // "month", leaves the button blank but enabled, unless the check below writes
                // "卸载".
                btnInstall.setText("");
                btnInstall.setEnabled(true);
                btnInstall.setVisibility(View.VISIBLE);
                progressUpdateWatchApp.setVisibility(View.GONE);
                // In watch-local mode an installed app first gets "卸载". For every known charge,
                // the branches below write their own label over it.
                if (isWatchLocalApp() && isInstalled(db))
                {
                    btnInstall.setText("卸载");
                    btnInstall.setBackgroundResource(R.drawable.btn_red);
                }
                String charge = db.getCharge();
                if (charge != null)
                {
                    // For a free app: installed and, in watch-local mode, needing an update shows
                    // "更新"; installed otherwise shows "卸载"; not installed shows "安装".
                    // installAppWatch walks the same tree, so each label matches what a press
                    // does.
                    if (charge.equals("free"))
                    {
                        if (isInstalled(db))
                        {
                            if (isWatchLocalApp() && isNeedUpdate(db))
                            {
                                btnInstall.setText("更新");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                            else
                            {
                                btnInstall.setText("卸载");
                                btnInstall.setBackgroundResource(R.drawable.btn_red);
                            }
                        }
                        else
                        {
                            btnInstall.setText("安装");
                            btnInstall.setBackgroundResource(R.drawable.btn_common);
                        }
                    }
                    else if (charge.equals("buy"))
                    {
                        // For a bought app that is installed: type "rebuy" shows "续费", needing an
                        // update shows "更新", and otherwise it shows "卸载". When not installed, it
                        // shows "安装" only for type "bought" and "续费" for any other type.
                        if (isInstalled(db))
                        {
                            String buttonType = db.getButtonType();
                            if (buttonType != null && buttonType.equals("rebuy"))
                            {
                                double price = Double.valueOf(mAppInfo.getFee()) / 100;
                                btnInstall.setText("续费");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                            else if (isNeedUpdate(db))
                            {
                                btnInstall.setText("更新");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                            else
                            {
                                btnInstall.setText("卸载");
                                btnInstall.setBackgroundResource(R.drawable.btn_red);
                            }
                        }
                        else
                        {
                            String buttonType = db.getButtonType();
                            if (buttonType != null && buttonType.equals("bought"))
                            {
                                btnInstall.setText("安装");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                            else
                            {
                                double price = Double.valueOf(mAppInfo.getFee()) / 100;
                                btnInstall.setText("续费");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                        }
                    }
                    else if (charge.equals("month"))
                    {
                        // Once installed, a monthly app shows "续费" whatever its type. When not
                        // installed, it shows "安装" for type "bought" and "续费" otherwise.
                        // installAppWatch does not check installation for "month": it installs on
                        // "bought" and calls buyAppMonth otherwise.
                        if (isInstalled(db))
                        {
                            String buttonType = db.getButtonType();
                            if (buttonType != null && buttonType.equals("rebuy"))
                            {
                                double price = Double.valueOf(mAppInfo.getFee()) / 100;
                                btnInstall.setText("续费");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                            else
                            {
                                btnInstall.setText("续费");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                        }
                        else
                        {
                            String buttonType = db.getButtonType();
                            if (buttonType != null && buttonType.equals("bought"))
                            {
                                btnInstall.setText("安装");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                            else
                            {
                                double price = Double.valueOf(mAppInfo.getFee()) / 100;
                                btnInstall.setText("续费");
                                btnInstall.setBackgroundResource(R.drawable.btn_common);
                            }
                        }
                    }
                }
            }
        }

        /**
         * An installed app has "1" written to its AppInfo and shows "打开". Otherwise, the download
         * id is derived from the URL and row path, the same pair installAppMobile uses to create
         * tasks, so an existing download is found and its state redrawn. With no known task, the
         * button reads "下载".
         */
        public void refreshButtonMobile(AppInfo db)
        {

            if (isInstalled(db))
            {
                db.setInstalled("1");
                btnInstall.setText("打开");
            }
            else
            {
                String tempPath = getDownloadPath(db);

                int id = FileDownloadUtils.generateId(db.getDownloadUrl(), tempPath);
                int status = FileDownloader.getImpl().getStatus(id);
                long mCurBytes = FileDownloader.getImpl().getSoFar(id);
                long mTotalBytes = FileDownloader.getImpl().getTotal(id);
                if (status != FileDownloadStatus.INVALID_STATUS)
                {
                    // Fraction from FileDownloader's byte counts: 300 of 1200 gives 0.25.
                    refreshState(status, mCurBytes / (float) mTotalBytes);
                }
                else
                {
                    btnInstall.setText("下载");
                    btnInstall.setBackgroundResource(R.drawable.btn_common);
                }
            }
        }

        /**
         * Maps a FileDownloadStatus to the button label, background and bar. Progress is a
         * fraction from 0 to 1 shown as a whole percent, and the int cast truncates, so 0.256
         * becomes "25%". needStartOrPause reads these labels back: a percentage or "等待中" pauses,
         * "继续" or "重试" starts, and "安装" installs.
         */
        public void refreshState(int state, float progress)
        {
            Log.i(TAG, "state=" + state + ", progress=" + progress);
            switch (state)
            {
            case FileDownloadStatus.pending:
                btnInstall.setText("等待中");
                btnInstall.setBackgroundResource(R.drawable.btn_common);
                break;
            case FileDownloadStatus.progress:
                btnInstall.setText((int) (progress * 100) + "%");
                btnInstall.setBackgroundResource(android.R.color.transparent);
                progressBar.setProgress((int) (progress * 100));
                Log.i(TAG, btnInstall.getText().toString());
                break;
            case FileDownloadStatus.completed:
                btnInstall.setText("安装");
                btnInstall.setBackgroundResource(R.drawable.btn_common);
                progressBar.setProgress(100);
                break;
            case FileDownloadStatus.error:
                btnInstall.setText("重试");
                btnInstall.setBackgroundResource(android.R.color.transparent);
                progressBar.setProgress((int) (progress * 100));
                break;
            case FileDownloadStatus.paused:
                btnInstall.setText("继续");
                btnInstall.setBackgroundResource(android.R.color.transparent);
                // A paused event with no known total arrives as 0, so the bar keeps its last value
                // instead of dropping to zero.
                if (progress != 0)
                    progressBar.setProgress((int) (progress * 100));
                break;
            // Connected and started are drawn the same way as progress; any other status leaves
            // the row unchanged.
            case FileDownloadStatus.connected:
            case FileDownloadStatus.started:
                btnInstall.setText((int) (progress * 100) + "%");
                btnInstall.setBackgroundResource(android.R.color.transparent);
                progressBar.setProgress((int) (progress * 100));
                break;
            default:
                break;
            }
        }

        /**
         * Chooses the callback for a press on a watch app, following the same charge and type tree
         * that refreshButtonWatch uses for its labels. A null or unknown charge does nothing.
         */
        public void installAppWatch(AppInfo db)
        {

            String charge = db.getCharge();
            if (charge != null)
            {
                if (charge.equals("free"))
                {
                    if (isInstalled(db))
                    {
                        if (isWatchLocalApp() && isNeedUpdate(db))
                        {
                            updateApp(db);
                        }
                        else
                        {
                            uninstallApp(db);
                        }
                    }
                    else
                    {
                        installApp(db);
                    }
                }
                else if (charge.equals("buy"))
                {
                    if (isInstalled(db))
                    {
                        String buttonType = db.getButtonType();
                        if (buttonType != null && buttonType.equals("rebuy"))
                        {
                            buyWatchApp(db);
                        }
                        else if (isNeedUpdate(db))
                        {
                            updateApp(db);
                        }
                        else
                        {
                            uninstallApp(db);
                        }
                    }
                    else
                    {
                        String buttonType = db.getButtonType();
                        if (buttonType != null && buttonType.equals("bought"))
                            installApp(db);
                        else
                            buyWatchApp(db);
                    }
                }
                else if (charge.equals("month"))
                {
                    String buttonType = db.getButtonType();
                    if (buttonType != null && buttonType.equals("bought"))
                        installApp(db);
                    else
                        buyAppMonth(db);
                }
            }
        }

        /**
         * An installed app is launched. Otherwise needStartOrPause picks the step from the current
         * label: 1 creates a task for the URL and row path and starts it, -1 creates the same task
         * and pauses it, and 0 installs the file at the download path. Any other value does
         * nothing.
         */
        public void installAppMobile(AppInfo db)
        {

            if (isInstalled(db))
            {
                startAppMobile(db);
            }
            else
            {
                int operate = needStartOrPause();
                switch (operate)
                {
                case -1:
                    // The tag must stay the Integer app id, not a position, because findAppById
                    // and refreshState(task, ...) both compare against it.
                    FileDownloader.getImpl().create(db.getDownloadUrl())
                            .setPath(getDownloadPath(db)).setListener(fileDownLoadListener)
                            .setTag(db.getId()).pause();
                    action = "update";
                    break;
                case 0:
                    install(db, getDownloadPath(db));
                    break;
                case 1:
                    FileDownloader.getImpl().create(db.getDownloadUrl())
                            .setPath(getDownloadPath(db)).setListener(fileDownLoadListener)
                            .setTag(db.getId()).start();
                    action = "update";
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Sends a task event to the holder now bound to the task's tag id. After recycling, that
         * may be a different holder from the one that started the download. If no holder shows the
         * app, the event is dropped, and refreshButtonMobile restores the state the next time the
         * row is bound.
         */
        private void refreshState(BaseDownloadTask task, int status, float progress)
        {

            for (Map.Entry<ViewHolder, Integer> entry : mViewHolders.entrySet())
            {
                ViewHolder key = entry.getKey();
                int value = entry.getValue();
                if (key != null && Integer.valueOf(value).equals(task.getTag()))
                {
                    key.refreshState(status, progress);
                    break;
                }
            }
        }

        /** 下载文件路径：文件名中的路径分隔符替换为下划线 */
        private String getDownloadPath(AppInfo db)
        {
            // The path also feeds the download id in refreshButtonMobile, so starting and checking
            // a download both depend on this exact result. Two apps with the same name map to the
            // same file. A null name stays null, and string concatenation then appends "null".
            String name = db.getAppName();
            if (name != null)
                name = name.replace('/', '_').replace('\\', '_');
            // "." and ".." become "_" and "__", so the name is never a dot entry.
            if ("..".equals(name) || ".".equals(name))
                name = name.replace('.', '_');
            return PathUtils.getDownloadDir() + name;
        }

        /** 根据按钮文字决定操作：1 开始下载，0 安装，-1 暂停 */
        private int needStartOrPause()
        {
            // Empty, "下载", "继续", "重试" and "更新" start or resume. "安装" installs the finished
            // file. Any other text pauses, including a percentage or "等待中".
            String value = btnInstall.getText().toString();
            // The comparisons are exact and case-sensitive, so any label these methods don't write
            // falls through to pause.
            if (ZmStringUtil.isEmpty(value)
                    || value.equals("下载")
                    || value.equals("继续")
                    || value.equals("重试")
                    || value.equals("更新"))
            {
                return 1;
            }
            else if (value.equals("安装"))
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }

        /**
         * 设置按钮类型
         * 
         * @param buttonType
         */
        public void setButtonType(String buttonType)
        {

            // Changes the list's own AppInfo, then redraws this row, so the new type still shows
            // when the row is bound again.
            mAppInfo.setButtonType(buttonType);
            refreshView();
        }
    }
}
