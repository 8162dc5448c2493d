/*
 * Shows and edits one bound watch: its head image, name, sex, age and phone number, the app users
 * bound to it, a contacts-firewall switch, the chat mark name, and an unbind action. onCreate
 * takes the watch id from the saved state or the intent and looks up the shared WatchInfo in
 * WatchManager. It builds the views, fills them from that WatchInfo, and starts HTTP requests for
 * the bound-app list and the firewall state; it also registers for socket packages so a
 * friend-list reply can clear the pending-update flag. Edit and view mode are tracked only by the
 * title-bar button's label: "编辑" means view mode and "完成" means edit mode. The firewall switch
 * runs through a confirm dialog, a server request and an optional SMS command, and any failure
 * rolls the switch back. A new head image goes from the album picker to the system crop activity,
 * then to a fixed file, which is decoded, compressed and uploaded.
 */
package com.elnolin.forwatch.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.leaking.slideswitch.ToggleButton;
import com.leaking.slideswitch.ToggleButton.OnToggleChanged;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.FirewallSwitch;
import com.elnolin.forwatch.data.SetHead;
import com.elnolin.forwatch.data.WatchBindAppList;
import com.elnolin.forwatch.data.WatchBindAppList.AppUserid;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.keeper.WatchCmdKeeper;
import com.elnolin.forwatch.proxy.AppManageProxy;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.service.LocationService;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.talk.WatchFriends;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MimeUtil;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.utils.WatchCmdUtil;
import com.elnolin.forwatch.utils.ZmFileUtil;
import com.elnolin.forwatch.utils.ZmImageUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.ByteLimitWatcher;
import com.elnolin.forwatch.view.EmojiFilterWatcher;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 手表设置界面
 */
public class WatchSettingsActivity extends AppBaseActivity implements OnClickListener, SocketMessageReceiverListener {
    private static final String TAG = "WatchSettingsActivity";
    private TitleBar mTitleBar;
    /**
     * File Uri that the crop activity writes its result to; startSystemCropActivity sets it and
     * the REQUEST_CODE_SYSTEM_CROP branch of onActivityResult reads it back, so the crop must
     * always be started through that method.
     */
    private Uri uritempfile;
    /**
     * Holds the sex as the spinner position written as text ("0" or "1") by onItemSelected, or the
     * stored value from setupInfo; uploadWatchInfo sends this text, not a label.
     */
    private TextView tvSex;
    private EditText etName, etAge, etPhoneNumber;
    private ToggleButton slide;
    private ImageView ivHead;
    /**
     * Last firewall-switch request; showSendMessageDialog cancels it before starting a new one and
     * onDestroy cancels it, so at most one such request is pending.
     */
    private AESJsonRequest<Common> mFirewallRequest;

    /**
     * Watch id from the "watch_userid" extra or from saved state; initView, sendNetRequest and the
     * upload listener parse it as an int, so a non-numeric or null id throws there.
     */
    private String mWatchUserid;
    /**
     * Shared object returned by WatchManager.getWatch, so setters on it change the manager's copy;
     * null when the id is empty or unknown, in which case the firewall, head upload and unbind
     * paths do nothing.
     */
    private WatchInfo mWatchInfo;

    /**
     * onActivityResult tells the three flows apart by these codes: an album pick (0) leads to a
     * crop (1), which leads to an upload, and the mark-name editor returns on 3.
     */
    public static final int REQUEST_CODE_SYSTEM_CROP = 1;// 系统裁剪
    public static final int REQUEST_CODE_ALBUM = 0;
    public final static int REQURST_CODE_BYNAME = 3;// 修改备注

    private PartAdapter mAdapter;
    /**
     * Stays null until the first successful bind-list reply; PartAdapter reports 0 rows while it
     * is null, and each successful reply replaces it with a new list.
     */
    private ArrayList<AppUserid> applist;
    private ListView mlistview;
    private Spinner spinner;
    private TextView txtInSpinner;
    /**
     * Its label doubles as the mode flag: the title logo, onBackPressed and its own click handler
     * all compare the text with "编辑" to decide between view mode and edit mode.
     */
    private TextView tvEditOrSave;
    /**
     * Last spinner position picked; enableEditMode and disableEditMode re-apply it so toggling
     * modes does not move the spinner.
     */
    private int position;

    /**
     * True until the first onItemSelected call, which the spinner makes on layout; that call
     * disables the selected item view so it matches view mode.
     */
    private boolean isFirstSet = true;
    public static final int REQUEST_CODE_ALTER_NICKNAME = 2;

    /**
     * Set by sendNetRequest when the watch is a local watch friend but has no chat-friend row;
     * while true, the mark-name button requests the friend list instead of opening the editor, and
     * onReceive clears it on a reply with result 1.
     */
    private boolean mNeedUpdateFriends = false;

    private View popView;
    private PopupWindow backDialog;
    private TextView tvByname;
    private ImageButton mUpdateMarkname;
    /**
     * Name shown under the head: the chat friend's mark name when it is non-empty, otherwise the
     * watch name from WatchManager; the mark-name editor and a successful info upload both replace
     * it.
     */
    private String mWatchByname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData(Bundle) runs first so a restored id is in place, then the intent extra is read;
        // the id must be set before initView, which parses it for the chat-friend lookup.
        super.onCreate(savedInstanceState);
         initData(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            mWatchUserid = intent.getStringExtra("watch_userid");
        }
        if (!ZmStringUtil.isEmpty(mWatchUserid)) {
            mWatchInfo = WatchManager.instance().getWatch(mWatchUserid);
        }
        // Views must exist before initData, because setupInfo writes into the text fields and the
        // spinner right away.
        initView();
        initData();
        // onReceive takes the friend list reply that sendNetRequest waits for
        SocketReceiverManager.getInstance().registerSocketListener(this);
        sendNetRequest();
        initListener();
        // Keeps the soft keyboard hidden on entry, since the screen opens in view mode with its
        // fields disabled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate, so the id is read from the bundle a second time; the
        // value is the same one onSaveInstanceState stored.
        Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
         initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Overwrites mWatchUserid only when a bundle is given; on a first launch the bundle is null
     * and the field keeps its current value.
     */
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mWatchUserid = savedInstanceState.getString("watch_userid");
        }
        Log.i(TAG, "initData():watch_userid=" + mWatchUserid);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
        // The key "watch_userid" must match the one initData(Bundle) reads, or the id is lost when
        // the activity is recreated.
        outState.putString("watch_userid", mWatchUserid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_settings;
    }

    /**
     * Builds the title bar and reuses the upload layout's course button as the edit/save button,
     * hiding its forbidden button. It looks up the form views and the mark-name row and ends in
     * view mode. A click on the label "编辑" switches the logo text to "取消" and enables editing; any
     * other label saves through uploadWatchInfo.
     */
    private void initView() {
        mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("手表设置");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
        View llRight = getLayoutInflater().inflate(R.layout.layout_btn_upload, null);
        llRight.findViewById(R.id.btn_upload_forbidden).setVisibility(View.GONE);
        tvEditOrSave = (TextView) llRight.findViewById(R.id.btn_upload_course);
        tvEditOrSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((TextView) v).getText().toString();
                if (null != text && text.equals("编辑")) {
                    mTitleBar.setLogoTv("取消");
                    enableEditMode();
                } else {
                    uploadWatchInfo();
                }
            }
        });
        mTitleBar.addRightView(llRight);

        ivHead = (ImageView) findViewById(R.id.iv_head);
        ivHead.setOnClickListener(this);

        etName = (EditText) findViewById(R.id.et_name);
        // The name field gets a ByteLimitWatcher with a limit of 32 that wraps an
        // EmojiFilterWatcher, so both checks run on each change.
        etName.addTextChangedListener(new ByteLimitWatcher(etName, new EmojiFilterWatcher(etName, null), 32));
        tvSex = (TextView) findViewById(R.id.tv_sex);
        etAge = (EditText) findViewById(R.id.et_age);
        etPhoneNumber = (EditText) findViewById(R.id.et_phone_number);

        slide = (ToggleButton) findViewById(R.id.btn_slide);
        // Every flip, on or off, goes through WatchContactsFirewall; the switch already shows the
        // new state, so every cancel or failure path calls rollBackToggle to put it back.
        slide.setOnToggleChanged(new OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                if (on) {
                    WatchContactsFirewall(true);
                } else {
                    WatchContactsFirewall(false);
                }
            }
        });

        mUpdateMarkname = (ImageButton) findViewById(R.id.ib_edit_markname);
        tvByname = (TextView) findViewById(R.id.tv_byname);
        // Integer.valueOf throws NumberFormatException for a null or non-numeric id; a friend with
        // an empty mark name falls back to the watch name from WatchManager.
        ChatFriend friend = ChatDbOperationManager.getInstance().getPhoneFriend(Integer.valueOf(mWatchUserid));
        if (null != friend && !ZmStringUtil.isEmpty(friend.getMarkName())) {
            mWatchByname = friend.getMarkName();
        } else {
            mWatchByname = WatchManager.instance().getNameByWatchUserid(mWatchUserid);
        }
        tvByname.setText(mWatchByname);

        mlistview = (ListView) findViewById(R.id.guardian_list);
        mlistview.setDivider(getResources().getDrawable(R.drawable.list_divider));
        // Dividers are 1dp tall, converted to pixels with dip2px and cut to int.
        mlistview.setDividerHeight((int) AbViewUtil.dip2px(this, 1.0F));
        mlistview.setHeaderDividersEnabled(false);
        mlistview.setFooterDividersEnabled(true);
        mAdapter = new PartAdapter();
        mlistview.setAdapter(mAdapter);
        spinner = (Spinner) findViewById(R.id.spinner);

        findViewById(R.id.btn_bind_to_user).setOnClickListener(this);
        findViewById(R.id.btn_unbind).setOnClickListener(this);

        // Starts in view mode, which also sets the button label to "编辑" that the mode checks rely
        // on.
        disableEditMode();
    }

    /**
     * Asks the server for the current firewall switch and sets the toggle to match; the progress
     * dialog is shown in onStart and hidden in onEnd. A result of 1 or more counts as success. Any
     * other result, or null data, shows a first toast (the full data in test-HTTP mode, otherwise
     * the server message if any), then logs and shows a second toast with the result and message.
     */
    private void GetWatchContactsFirewall() {
        if (mWatchInfo != null) {
            String mobile = UserManager.instance().getMobile();
            String appUserid = UserManager.instance().getUserid();
            AppManageProxy.getFirewallSwitch(mobile, appUserid, mWatchInfo.getUserid(),
                    new BaseHttpListener<FirewallSwitch>() {
                        @Override
                        public void onStart(AbstractRequest<FirewallSwitch> request) {
                            showProgressDialog();
                            super.onStart(request);
                        }

                        @Override
                        public void onSuccess(FirewallSwitch data, Response<FirewallSwitch> response) {
                            if (data != null && data.getResult() > 0) {
                                if (data.getFirewallSwitch()) {
                                    slide.setToggleOn();
                                } else {
                                    slide.setToggleOff();
                                }
                            } else {
                                // With null data both values stay null, so the summary reads
                                // "[resutl=null, msg=null]".
                                Integer result = data != null ? data.getResult() : null;
                                String msg = data != null ? data.getErrMsg() : null;
                                String _msg = "[resutl=" + result + ", msg=" + msg + "]";
                                if (Global.isTestHttp()) {
                                    showToast(" 获取拒绝陌生人来电" + (null != data ? data.toString() : null));
                                } else {
                                    if (!ZmStringUtil.isEmpty(msg)) {
                                        showToast(" 获取拒绝陌生人来电[" + msg + "]");
                                    } else {
                                        showToast(" 获取拒绝陌生人来电");
                                    }

                                }
                                Log.i(TAG, _msg);
                                showToast(_msg);
                            }
                            super.onSuccess(data, response);
                        }

                        @Override
                        public void onFailure(HttpException e, Response<FirewallSwitch> response) {
                            showToast("获取通讯录防火墙开关失败！");
                            super.onFailure(e, response);
                        }

                        @Override
                        public void onEnd(Response<FirewallSwitch> response) {
                            hideProgressDialog();
                            super.onEnd(response);
                        }
                    });
        }
    }

    /**
     * 设置手表通讯录防火墙开关
     *
     * @param enable enable true-打开防火墙；enable false-关闭防火墙。
     */
    private void WatchContactsFirewall(final boolean enable) {
        // Without a WatchInfo no dialog appears and no request is sent, so the toggle keeps its
        // flipped state.
        if (mWatchInfo != null) {
            showSendMessageDialog(enable);
        }
    }

    /**
     * Copies mWatchInfo into the views and places each cursor at the end of its text. An empty
     * stored value leaves that view's current text untouched, so when cancelling an edit, only
     * non-empty fields are reset.
     */
    private void setupInfo() {
        if (mWatchInfo != null) {
            if (!ZmStringUtil.isEmpty(mWatchInfo.getHeadUrl())) {
                ImageLoader.getInstance().displayImage(mWatchInfo.getHeadUrl(), ivHead, ImageOptions.getHeadOptions());
            }

            if (!ZmStringUtil.isEmpty(mWatchInfo.getName())) {
                etName.setText(mWatchInfo.getName());
                etName.setSelection(mWatchInfo.getName().length());
            }

            if (!ZmStringUtil.isEmpty(mWatchInfo.getSex())) {
                tvSex.setText(mWatchInfo.getSex());
                // Sex is stored as "0" or "1" and used directly as the spinner index; any other
                // non-empty value is shown in tvSex but does not move the spinner.
                if ("0".equals(mWatchInfo.getSex()) || "1".equals(mWatchInfo.getSex())) {
                    spinner.setSelection(Integer.valueOf(mWatchInfo.getSex()));
                }
            }

            if (!ZmStringUtil.isEmpty(mWatchInfo.getAge())) {
                etAge.setText(mWatchInfo.getAge());
                etAge.setSelection(mWatchInfo.getAge().length());
            }

            if (!ZmStringUtil.isEmpty(mWatchInfo.getWatchMobile())) {
                etPhoneNumber.setText(mWatchInfo.getWatchMobile());
                etPhoneNumber.setSelection(mWatchInfo.getWatchMobile().length());
            }
        }
    }

    /**
     * loadData and GetWatchContactsFirewall only start async requests, while setupInfo fills the
     * views at once, so the form shows stored data before either reply arrives.
     */
    private void initData() {
        loadData();
        setupInfo();
        GetWatchContactsFirewall();
    }

    private void initListener() {

        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner writes the selected position, not its label, into tvSex; for
                // example, choosing the second entry stores "1", which uploadWatchInfo then sends
                // as the sex.
                txtInSpinner = (TextView) view;
                WatchSettingsActivity.this.position = position;
                Log.i(TAG, "OnItemSelected");
                if (null != txtInSpinner && isFirstSet) {
                    txtInSpinner.setEnabled(false);
                    isFirstSet = false;
                }
                tvSex.setText(String.valueOf(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The title logo acts as back in view mode and as cancel in edit mode: it leaves edit
        // mode, re-enables the save button and reloads the fields from mWatchInfo, discarding
        // unsaved edits.
        findViewById(R.id.tv_logo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tvEditOrSave.getText().toString().trim().equals("编辑")){
                    finish();
                }else{
                disableEditMode();
                tvEditOrSave.setEnabled(true);
                setupInfo();
                }
            }
        });

        mUpdateMarkname.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the chat-friend row is still missing, the editor would get a null friend,
                // so this path requests the friend list again, with version 0, instead of opening
                // it.
                if (mNeedUpdateFriends) {
                    showToast("需更新好友列表");
                    SendPackageManager.sendGetAppFriendListReqPackage(UserManager.instance().getIntUserid(), 0);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(WatchSettingsActivity.this, EditMarkNameActivity.class);
                    int userid = UserManager.instance().getIntUserid();
                    intent.putExtra("user_id", userid);
                    intent.putExtra("watch_userid", mWatchUserid);
                    ChatFriend friend = ChatDbOperationManager.getInstance().getPhoneFriend(
                            Integer.valueOf(mWatchUserid));
                    intent.putExtra("friend", friend);
                    // The new name comes back in onActivityResult under REQURST_CODE_BYNAME.
                    startActivityForResult(intent, REQURST_CODE_BYNAME);
                }

            }
        });
    }

    /**
     * Runs only when WatchFriendManger knows the watch but the chat database has no friend row for
     * it. It then requests the app friend list with the stored address-book version and shows
     * progress only if the send call returns true. The flag is set whether or not the send worked,
     * so the mark-name button keeps retrying until onReceive gets result 1. Integer.parseInt
     * throws on a non-numeric id.
     */
    private void sendNetRequest() {
        WatchFriends watchMgr = WatchFriendManger.getInstance().getWatchFriends(Integer.parseInt(mWatchUserid));
        ChatFriend fd = ChatDbOperationManager.getInstance().getPhoneFriend(Integer.parseInt(mWatchUserid));
        if (null != watchMgr && null == fd) { // 本地已经绑定成功，说明对应的手表ID已经存在
            int appuserId = UserManager.instance().getIntUserid();
            int version = ChatDbOperationManager.getInstance().getUserAddressVersion(appuserId);
            if (SendPackageManager.sendGetAppFriendListReqPackage(appuserId, version)) {
                showProgressDialog();
            }
            mNeedUpdateFriends = true;
        }
    }

    /**
     * 设置为可编辑状态
     */
    protected void enableEditMode() {
        etName.setEnabled(true);
        tvSex.setEnabled(true);
        etAge.setEnabled(true);
        etPhoneNumber.setEnabled(true);
        tvEditOrSave.setText("完成");
        spinner.setEnabled(true);
        spinner.setSelection(position);
        if (txtInSpinner != null) {
            txtInSpinner.setEnabled(true);
        }
    }

    /**
     * 设置为不可编辑状态
     */
    private void disableEditMode() {
        mTitleBar.setLogo(R.drawable.btn_back);
        etName.setEnabled(false);
        tvSex.setEnabled(false);
        etAge.setEnabled(false);
        etPhoneNumber.setEnabled(false);
        tvEditOrSave.setText("编辑");
        spinner.setEnabled(false);
        spinner.setSelection(position);
        if (txtInSpinner != null) {
            txtInSpinner.setEnabled(false);
        }
    }

    /**
     * 上传手表信息
     */
    protected void uploadWatchInfo() {
        String appMobile = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        String name = etName.getText().toString();
        String mobile = etPhoneNumber.getText().toString();
        if (null != mobile && mobile.length() != 11) {
            showToast("请输入正确的手机号。");
        } else {
            // Uses mWatchInfo directly, so this path needs the WatchInfo to have been found in
            // onCreate.
            final WatchInfo watchDevInfo = new WatchInfo(mWatchInfo.getUserid(), name, mobile);
            watchDevInfo.setAge(etAge.getText().toString());
            watchDevInfo.setSex(tvSex.getText().toString());
            if (null != name && name.equals(mWatchInfo.getName()) && null != mobile
                    && mobile.equals(mWatchInfo.getWatchMobile()) && watchDevInfo.getAge().equals(mWatchInfo.getAge())
                    && watchDevInfo.getSex().equals(mWatchInfo.getSex())) {
                disableEditMode();
                tvEditOrSave.setEnabled(true);
            } else {
                tvEditOrSave.setEnabled(false);
                DevManageProxy.setWatchInfo(appMobile, appUserid, watchDevInfo, new UploadWatchInfoListener(
                        watchDevInfo));
            }

        }
    }

    /**
     * Carries the submitted WatchInfo so that, on success only, its fields are copied into the
     * shared mWatchInfo; a failed upload leaves the stored values and the edit mode as they were.
     */
    private class UploadWatchInfoListener extends BaseHttpListener<Common> {
        private WatchInfo watchDevInfo;

        public UploadWatchInfoListener(WatchInfo watchDevInfo) {
            this.watchDevInfo = watchDevInfo;
        }

        @Override
        public void onStart(AbstractRequest<Common> request) {
            showProgressDialog();
            Log.i(TAG, "uploadWatchInfo.onStart():" + request.toString());
            super.onStart(request);
        }

        @Override
        public void onSuccess(final Common data, Response<Common> response) {
            // On a result of 1 or more, the screen returns to view mode, the local copy is
            // updated, and the chat friend's nickname follows the new name.
            if (data != null && data.getResult() > 0) {
                disableEditMode();
                tvEditOrSave.setEnabled(true);
                updateWatchInfoSuccess();
                showToast("设置手表信息成功！");
                Log.i(TAG, "设置手表信息成功！");
                int userId = UserManager.instance().getIntUserid();
                ChatDbOperationManager dbmgr = ChatDbOperationManager.getInstance();
                // Integer.parseInt throws on a non-numeric id; the chat-friend row exists only
                // after a friend-list sync.
                ChatFriend fd = dbmgr.getPhoneFriend(Integer.parseInt(mWatchUserid));
                if (null != fd) {
                    String newName = etName.getText().toString();
                    String oldName = fd.getNicName();
                    if (null != newName && null != oldName && !newName.equals(oldName)) {
                        fd.setNicName(etName.getText().toString());
                        // Pinyin and address-book order are recomputed only when the friend has no
                        // mark name; with a mark name, only the nickname and the update call
                        // change.
                        if (fd.getMarkName() == null || fd.getMarkName().length() == 0) {
                            ChangeToPinYinUtil.changeToPinyinName(fd);
                            dbmgr.sortAddressBook();
                        }
                        dbmgr.updateFirendMsg(fd);
                        // The shown name comes from getShowName after the update, so a friend with
                        // a mark name keeps showing it.
                        mWatchByname = fd.getShowName();
                        tvByname.setText(mWatchByname);
                    }
                } else {
                    // With no chat-friend row yet, the friend list is requested with the stored
                    // address-book version instead.
                    SendPackageManager.sendGetAppFriendListReqPackage(userId, ChatDbOperationManager.getInstance()
                            .getUserAddressVersion(userId));
                }
            } else {
                // The button is re-enabled and edit mode stays on so the user can correct the
                // input and save again.
                tvEditOrSave.setEnabled(true);
                Integer result = data != null ? data.getResult() : null;
                String msg = data != null ? data.getErrMsg() : null;
                if (Global.isTestHttp()) {
                    showToast("设置手表信息失败！[result=" + result + ", msg=" + msg + "]");
                } else {
                    if (!ZmStringUtil.isEmpty(msg)) {
                        showToast("设置手表信息失败！[" + msg + "]");
                    } else {
                        showToast("设置手表信息失败！");
                    }
                }
                Log.i(TAG, "设置手表信息失败！[result=" + result + ", msg=" + msg + "]");
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<Common> response) {
            showToast("设置手表信息失败！");
            tvEditOrSave.setEnabled(true);
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<Common> response) {
            hideProgressDialog();
            // Response details are printed only when the connection itself succeeded.
            if (response.isConnectSuccess()) {
                response.printInfo();
            }
            super.onEnd(response);
        }

        /**
         * Copies the four submitted fields into the WatchManager-owned object, so other holders of
         * that same object see the new values.
         */
        protected void updateWatchInfoSuccess() {
            mWatchInfo.setName(watchDevInfo.getName());
            mWatchInfo.setSex(watchDevInfo.getSex());
            mWatchInfo.setAge(watchDevInfo.getAge());
            mWatchInfo.setWatchMobile(watchDevInfo.getWatchMobile());
        }
    }

    /**
     * Handles the server side of a firewall change: a result of 1 or more needs nothing more,
     * because the toggle already shows the new state. A result of 0 or below, null data or an HTTP
     * failure shows an open or close failure toast, chosen by enable, and rolls the toggle back.
     */
    private class WatchContactsFirewallListener extends BaseHttpListener<Common> {
        private boolean enable;

        public WatchContactsFirewallListener(boolean enable) {
            this.enable = enable;
        }

        @Override
        public void onStart(AbstractRequest<Common> request) {
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(Common data, Response<Common> response) {
            if (data != null && data.getResult() > 0) {
            } else {
                showToast(enable ? "打开失败！" : "关闭失败！");
                slide.rollBackToggle();
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<Common> response) {
            showToast(enable ? "打开失败！" : "关闭失败！");
            slide.rollBackToggle();
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<Common> response) {
            hideProgressDialog();
            super.onEnd(response);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels the pending firewall request and unregisters the socket listener so neither
        // calls back into a destroyed activity.
        if (mFirewallRequest != null) {
            mFirewallRequest.cancel();
        }
        SocketReceiverManager.getInstance().unregisterSocketListener(this);
        super.onDestroy();
    }

    /**
     * The head image starts the pick-and-crop flow, the bind button opens
     * WatchBindToContactActivity, and unbind first asks for confirmation with the watch's name in
     * the message.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_head:
            startPhotoActivity();
            break;
        case R.id.btn_bind_to_user:
            startWatchBindToContact();
            break;
        case R.id.btn_unbind:
            showDialog(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i(TAG, "解除绑定");
                    hideDialog();
                    unbind();
                }
            }, "解除绑定后，将无法对" + WatchManager.instance().getNameByWatchUserid(mWatchUserid) + "实时监护。");
            break;
        default:
            break;
        }
    }

    private void startWatchBindToContact() {
        // Passes mWatchInfo's id, so this button needs the WatchInfo to have been found.
        Intent intent = new Intent(this, WatchBindToContactActivity.class);
        intent.putExtra("watch_userid", mWatchInfo.getUserid());
        Log.i("watch_userid", "快速绑定" + mWatchInfo.getUserid());
        startActivity(intent);
    }

    /**
     * 选择一个图片作为头像
     */
    private void startPhotoActivity() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CODE_ALBUM);
        } catch (ActivityNotFoundException anf) {
            showToast("没有找到照片");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick is ignored.
        if (requestCode == REQUEST_CODE_ALBUM) {// 选择相册
            if (RESULT_OK == resultCode) {
                Uri uri = data.getData();
                // The pick Uri is turned into a file path because startSystemCropActivity builds
                // its input from a file Uri; an empty path stops the flow with a toast.
                String currentFilePath = PathUtils.getImageAbsolutePath(this, uri);
                if (!ZmStringUtil.isEmpty(currentFilePath)) {
                    startSystemCropActivity(currentFilePath);
                } else {
                    showToast("未在存储卡中找到这个文件");
                }
            }
        } else if (REQUEST_CODE_SYSTEM_CROP == requestCode) {// 系统方式裁剪
            if (RESULT_OK == resultCode) {
                // Reads back the file that the crop activity wrote to uritempfile. If it cannot be
                // opened, bmap stays null and is still passed to uploadHead, whose null check
                // applies to the compressed result.
                Bitmap bmap = null;
                try {
                    InputStream in = getContentResolver().openInputStream(this.uritempfile);
                    try {
                        bmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // The stream is closed in finally so a decode error does not leak it.
                        ZmFileUtil.closeQuietly(in);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                uploadHead(bmap);
            }
        } else if (REQURST_CODE_BYNAME == requestCode) {
            if (RESULT_OK == resultCode) {
                // The editor returns the new name under the extra key "new name", with a space.
                mWatchByname = data.getExtras().getString("new name");
                tvByname.setText(mWatchByname);
                ChatFriend friend = ChatDbOperationManager.getInstance().getPhoneFriend(Integer.valueOf(mWatchUserid));
                // The mark name is set on the chat friend for this watch when one exists.
                if (null != friend) {
                    friend.setMarkName(mWatchByname);
                }
                // The watch entry gets the same mark name and WatchManager.save is called, so the
                // change is stored beyond this screen.
                WatchInfo watch = WatchManager.instance().getWatch(mWatchUserid);
                if (null != watch) {
                    watch.setMarkName(mWatchByname);
                }
                WatchManager.instance().save();
            }
        }
        // super runs for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up the MediaStore DATA column for a content Uri; a Uri with an empty authority returns
     * null without a query.
     */
    public String getPath(Uri uri) {
        String path = null;
        if (!ZmStringUtil.isEmpty(uri.getAuthority())) {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    /**
     * Asks the system crop activity for a square 1:1 crop scaled to 150 by 150 and saved as JPEG.
     * The output always goes to small.jpg at the root of external storage, so each crop overwrites
     * the last one. uritempfile keeps that Uri for the result; a device without the crop action
     * shows a toast.
     */
    private void startSystemCropActivity(String filePath) {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");
            String type = MimeUtil.getMIMEType(new File(filePath));
            intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
            intent.putExtra("crop", "true");// crop=true 有这句才能出来最后的裁剪页面.
            intent.putExtra("aspectX", 1)// 这两项为裁剪框的比例.
                    .putExtra("aspectY", 1);// x:y=1:1
            intent.putExtra("outputX", 150)// 图片输出大小
                    .putExtra("outputY", 150);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);// 去黑边
            uritempfile = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempfile);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, REQUEST_CODE_SYSTEM_CROP);
        } catch (ActivityNotFoundException anf) {
            showToast("图片无法裁剪");

        }
    }

    private void uploadHead(Bitmap bmap) {
        if (mWatchInfo != null) {
            // Compresses against a limit of 50 * 1024 = 51200; a null result stops the upload with
            // a toast.
            Bitmap img = ZmImageUtil.compressBitmap(bmap, 50 * 1024L);
            if (img == null) {
                showToast("图片解析失败");
            } else {
                String appUserid = UserManager.instance().getUserid();
                // The compressed bitmap, not the crop output, is both uploaded and kept by the
                // listener for display.
                DevManageProxy.uploadHead(appUserid, mWatchInfo.getUserid(), "watch", img,
                        new uploadHeadListener(img));

            }
        }
    }

    /**
     * Keeps the uploaded bitmap so that on success the head view shows it directly. Only the URL
     * from the reply is stored in mWatchInfo, so nothing is downloaded again.
     */
    private class uploadHeadListener extends BaseHttpListener<SetHead> {
        private Bitmap bmap;

        public uploadHeadListener(Bitmap bmap) {
            this.bmap = bmap;
        }

        @Override
        public void onStart(AbstractRequest<SetHead> request) {
            showProgressDialog();
            Log.i(TAG, "uploadHead.onStart():" + request.toString());
            super.onStart(request);
        }

        @Override
        public void onSuccess(SetHead data, Response<SetHead> response) {
            hideProgressDialog();

            // Success needs a result of 1 or more; otherwise the toast shows the result and
            // message in test-HTTP mode, or just the server message when there is one.
            if (data != null && data.getResult() > 0) {
                final String url = data.getHeadUrl();
                mWatchInfo.setHeadUrl(url);
                ivHead.setImageBitmap(bmap);
                saveHead(url, bmap);
                showToast("上传头像成功！");
            } else {
                Integer ret = null;
                String msg = null;
                if (data != null) {
                    ret = data.getResult();
                    msg = data.getErrMsg();
                }
                if (Global.isTestHttp()) {
                    showToast("解析数据失败！[result=" + ret + ", msg=" + msg + "]");
                } else {
                    if (!ZmStringUtil.isEmpty(msg)) {
                        showToast("解析数据失败！[" + msg + "]");
                    } else {
                        showToast("解析数据失败！");
                    }
                }

            }
            super.onSuccess(data, response);
        }

        private void saveHead(final String url, final Bitmap bmap) {
        }

        @Override
        public void onFailure(HttpException e, Response<SetHead> response) {
            hideProgressDialog();
            showToast("上传头像失败！");
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<SetHead> response) {
            hideProgressDialog();
            if (response.isConnectSuccess()) {
                Log.i(TAG, "uploadHead.onEnd():" + response.toString());
            }
            super.onEnd(response);
        }
    }

    /**
     * Asks the server to unbind and, on a result of 1 or more, removes every local trace of the
     * watch before returning to MainActivity. mWatchInfo stays usable after removeWatch because
     * the field still holds the object.
     */
    private void unbind() {
        if (mWatchInfo != null) {
            String mobile = UserManager.instance().getMobile();
            String appUserid = UserManager.instance().getUserid();
            DevManageProxy.unbindWatch(mobile, appUserid, mWatchInfo.getUserid(),
                    new BaseHttpListener<Common>() {
                        @Override
                        public void onStart(AbstractRequest<Common> request) {
                            showProgressDialog();
                            super.onStart(request);
                        }

                        @Override
                        public void onSuccess(Common data, Response<Common> response) {
                            hideProgressDialog();
                            if (data != null && data.getResult() > 0) {
                                showToast("解绑成功!");
                                //删除手表好友本地数据信息
                                int userId = Integer.parseInt(mWatchInfo.getUserid());
                                WatchFriendManger.getInstance().removeWatchFriend(userId);
                                //如果通讯也已经有该好友，先删除手表好友
                                ChatFriend fd = ChatDbOperationManager.getInstance().getPhoneFriend(userId);
                                // The chat friend is removed only if one exists, since a watch
                                // friend may never have become a chat friend.
                                if (null != fd) {
                                    ChatDbOperationManager.getInstance().removeAppFriend(fd);
                                }

                                WatchManager.instance().removeWatch(mWatchInfo.getUserid());
                                removeFromLocationService(mWatchInfo.getUserid());

                                ChatDbOperationManager.getInstance().unBindWatch(userId);

                                Intent intent = new Intent(WatchSettingsActivity.this, MainActivity.class);
                                intent.putExtra("type", MainActivity.TAB_WATCH);
                                intent.putExtra("watch_userid", mWatchInfo.getUserid());
                                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and
                                // closes the activities above it, including this one, opened on
                                // the watch tab.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            } else {
                                if (Global.isTestHttp()) {
                                    showToast("解绑失败!" + (null != data ? data.toString() : "null"));
                                } else {
                                    if (data != null && !ZmStringUtil.isEmpty(data.getErrMsg())) {
                                        showToast("解绑失败![" + data.getErrMsg() + "]");
                                    } else {
                                        showToast("解绑失败!");
                                    }
                                }
                            }
                            super.onSuccess(data, response);
                        }

                        @Override
                        public void onFailure(HttpException e, Response<Common> response) {
                            hideProgressDialog();
                            showToast("解绑失败!");
                            super.onFailure(e, response);
                        }

                        @Override
                        public void onEnd(Response<Common> response) {
                            hideProgressDialog();
                            super.onEnd(response);
                        }
                    });
        }
    }

    // 通知定位服务移除该手表
    private void removeFromLocationService(String watchUserid) {
        // A null or empty argument skips the service call; the extra sent is taken from
        // mWatchUserid, and the argument only gates the call.
        if (watchUserid == null || watchUserid.equals("")) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.putExtra("mode", LocationService.OFF_BIND);
        intent.putExtra("watchUserid", mWatchUserid);

        // The intent names LocationService explicitly and also carries this action string, with
        // mode OFF_BIND telling the service to drop the watch.
        intent.setAction("com.coder80.timer.service.UploadPOIService.action");
        getApplicationContext().startService(intent);
    }

    // 初始化
    private void initBackDialog() {
        // Builds a full-screen, focusable popup in which cancel only hides it and OK finishes the
        // activity.
        popView = getLayoutInflater().inflate(R.layout.dialog_back, null);
        backDialog = new PopupWindow(popView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        backDialog.setOutsideTouchable(false);
        popView.setFocusableInTouchMode(true);
        popView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBackDialog();
            }
        });

        popView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showBackDialog() {
        // A new popup is built on every call, so the isShowing check always sees the fresh one.
        initBackDialog();
        if (backDialog != null) {
            if (!backDialog.isShowing()) {
                backDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                backDialog.setFocusable(true);
            }
        }

    }

    private void hideBackDialog() {
        if (backDialog != null && backDialog.isShowing()) {
            backDialog.setFocusable(false);
            backDialog.dismiss();
        }
    }

    /**
     * In view mode back finishes the activity; in edit mode it only cancels the edits the same way
     * the title logo does, without calling super.
     */
    @Override
    public void onBackPressed() {
        if(tvEditOrSave.getText().toString().trim().equals("编辑")){
            finish();
            return;
        }
        disableEditMode();
        tvEditOrSave.setEnabled(true);
        setupInfo();
    }

    private PopupWindow immediatelySetDialog;
    private View immediatelySetView;
    /**
     * Stored as the next-tip preference when the SMS prompt closes; the checkbox listener sets it
     * to the opposite of the checkbox state.
     */
    private boolean isTipOfNext;// 是否提醒

    @SuppressLint("ResourceAsColor")
    private void showSendMessageDialog(final boolean enable) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView view = new TextView(this);
        view.setTextSize(18);
        // Padding is 10dp on each side, converted to pixels.
        int margin = (int) AbViewUtil.dip2px(this, 10.0F);//dip->px
        view.setPadding(margin, margin, margin, margin);

        view.setText("是否立即开启，此操作将发送一条短信。");
        // Confirming sends the server request, and the SMS command as the SMS setting says.
        builder.setTitle("手表防火墙开启关闭").setView(view).setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showImmediatelySetDialog(enable);
                final String mobile = UserManager.instance().getMobile();
                final String appUserid = UserManager.instance().getUserid();
                if (null != mFirewallRequest)
                    mFirewallRequest.cancel();
                mFirewallRequest = AppManageProxy.setFirewallSwitch(mobile, appUserid, mWatchInfo.getUserid(), enable,
                        new WatchContactsFirewallListener(enable));
                dialog.dismiss();
            }
        }).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                slide.rollBackToggle();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 初始化立即设置对话框
     */
    private void initImmediatelySetDialog(final boolean enable) {
        // Builds the SMS prompt popup. Cancel stores contact-firewall sync as false, OK stores it
        // as true and sends the SMS command; both store isTipOfNext as the next-tip preference.
        // The checkbox starts checked with isTipOfNext false, and its listener is attached after
        // setChecked, so the initial state does not fire it. Left checked, either button stores
        // false, and the prompt will not appear on later changes.
        immediatelySetView = getLayoutInflater().inflate(R.layout.dialog_course_set, null);
        immediatelySetDialog = new PopupWindow(immediatelySetView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        immediatelySetDialog.setOutsideTouchable(false);
        immediatelySetView.setFocusableInTouchMode(true);
        TextView contentView = (TextView) immediatelySetView.findViewById(R.id.tv_dialog);
        contentView.setText(getResources().getString(R.string.dialog_watch_cmd));
        immediatelySetView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideImmediatelySetDialog();
                keepWatchCmdContactFirewall(false);
                keepWatchCmdContactFirewallNextTip(isTipOfNext);
            }
        });

        immediatelySetView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideImmediatelySetDialog();
                keepWatchCmdContactFirewall(true);
                keepWatchCmdContactFirewallNextTip(isTipOfNext);
                sendImmediatelySetMessage(enable);
            }
        });

        isTipOfNext = false;

        CheckBox checkbox = (CheckBox) immediatelySetView.findViewById(R.id.checkbox);
        checkbox.setChecked(!isTipOfNext);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isTipOfNext = false;
                } else {
                    isTipOfNext = true;
                }
            }
        });
    }

    /**
     * 显示立即执行对话框
     */
    private void showImmediatelySetDialog(final boolean enable) {
        // Three cases: sync stored true sends the SMS at once with no prompt; sync false with
        // next-tip true shows the prompt; sync false with next-tip false sends no SMS, and only
        // the server request runs.
        boolean sync = WatchCmdKeeper.getContactFirewall(WatchSettingsActivity.this);
        if (!sync && WatchCmdKeeper.getContactFirewallNextTip(WatchSettingsActivity.this)) {
            initImmediatelySetDialog(enable);
            if (null != immediatelySetDialog && !immediatelySetDialog.isShowing()) {
                immediatelySetDialog.setAnimationStyle(R.style.dialog_anim);
                immediatelySetDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                immediatelySetDialog.setFocusable(true);
            }
        } else if (sync) {
            sendImmediatelySetMessage(enable);
        }
    }

    /**
     * 隐藏立即设置对话框
     */
    private void hideImmediatelySetDialog() {
        if (immediatelySetDialog != null && immediatelySetDialog.isShowing()) {
            immediatelySetDialog.setFocusable(false);
            immediatelySetDialog.dismiss();
        }
    }

    /**
     * Sends the firewall SMS only when the watch is known to WatchManager and has a mobile number;
     * any exception is caught and counts as failure. On failure the toggle is rolled back,
     * whatever the server request returns.
     */
    private void sendImmediatelySetMessage(boolean enable) {
        boolean ret = false;
        if (!ZmStringUtil.isEmpty(mWatchUserid)) {
            WatchInfo watchInfo = WatchManager.instance().getWatch(mWatchUserid);
            if (watchInfo != null) {
                if (!ZmStringUtil.isEmpty(watchInfo.getWatchMobile())) {
                    try {
                        ret = WatchCmdUtil.sendWatchCmdFirewall(this, watchInfo.getWatchMobile(), enable, mWatchUserid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (ret) {
            showToast((enable ? "打开" : "关闭") + "成功！");
        } else {
            slide.rollBackToggle();
            showToast((enable ? "打开" : "关闭") + "失败！");
        }
    }

    /**
     * 以后是否还需要提醒
     */
    private void keepWatchCmdContactFirewallNextTip(boolean tip) {
        // Saved through WatchCmdKeeper with this activity as context, so the choice lasts beyond
        // this screen.
        WatchCmdKeeper.putContactFirewallNextTip(WatchSettingsActivity.this, tip);
    }

    /**
     * 保存设置手表通讯录防火墙开关
     */
    private void keepWatchCmdContactFirewall(boolean enable) {
        // Saved through WatchCmdKeeper with this activity as context, so the choice lasts beyond
        // this screen.
        WatchCmdKeeper.putContactFirewall(WatchSettingsActivity.this, enable);
    }

    /**
     * Rows for the app users bound to the watch, backed by applist; getItem and getView index
     * applist directly, so they must only be called while getCount is above zero.
     */
    private class PartAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return applist == null ? 0 : applist.size();
        }

        @Override
        public Object getItem(int position) {
            return applist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate listitem_guardian and keep their views in a ViewHolder tag;
            // recycled rows reuse it instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listitem_guardian, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.nickname = (TextView) convertView.findViewById(R.id.tv_name);
                holder.mobile = (TextView) convertView.findViewById(R.id.tv_mobile);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // An empty head URL shows default_head, so a recycled row never keeps the previous
            // user's image.
            if (!ZmStringUtil.isEmpty(applist.get(position).head_url)) {
                ImageLoader.getInstance().displayImage(applist.get(position).head_url, holder.icon, ImageOptions.getHeadOptions());
            } else {
                holder.icon.setImageResource(R.drawable.default_head);
            }
            // 如果没有昵称
            holder.nickname.setText(getNickname(position));
            holder.mobile.setText(applist.get(position).app_mobile);
            return convertView;
        }
    }

    /**
     * Caches the three row views for PartAdapter's view recycling.
     */
    private class ViewHolder {
        private ImageView icon;
        private TextView nickname;
        private TextView mobile;
    }

    /**
     * Requests the app users bound to the watch when an id is present. On a result of 1 or more it
     * builds a fresh list from getBindList and refreshes the adapter. Failures and other results
     * keep the previous list and show nothing, and this request shows no progress dialog.
     */
    private void loadData() {
        if (mWatchUserid != null) {
            String mobile = UserManager.instance().getMobile();
            String appUserid = UserManager.instance().getUserid();
            DevManageProxy.getWatchBindAppList(mobile, appUserid, mWatchUserid,
                    new BaseHttpListener<WatchBindAppList>() {
                        @Override
                        public void onStart(AbstractRequest<WatchBindAppList> request) {
                            super.onStart(request);
                        }

                        @Override
                        public void onSuccess(WatchBindAppList data, Response<WatchBindAppList> response) {
                            if (data != null && data.getResult() > 0) {
                                applist = new ArrayList<AppUserid>();
                                for (AppUserid appUserid : data.getBindList()) {
                                    Log.i("appbindlist", "app" + appUserid.app_userid);
                                    Log.i("appbindlist", "app" + appUserid.app_mobile);
                                    Log.i("appbindlist", "app" + appUserid.nickname);
                                    Log.i("appbindlist", "app" + appUserid.head_url);
                                    applist.add(appUserid);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            super.onSuccess(data, response);
                        }

                        @Override
                        public void onFailure(HttpException e, Response<WatchBindAppList> response) {
                            super.onFailure(e, response);
                        }

                        @Override
                        public void onEnd(Response<WatchBindAppList> response) {
                            super.onEnd(response);
                        }
                    });
        }
    }

    /**
     * Falls back field by field: beizhu, then nickname, then app_userid; for example, an empty
     * beizhu and nickname "Tom" gives "Tom", and if both are empty the user id is shown.
     */
    public String getNickname(int position) {
        String s = applist.get(position).beizhu;
        if (ZmStringUtil.isEmpty(s)) {
            s = applist.get(position).nickname;
            if (ZmStringUtil.isEmpty(s)) {
                s = applist.get(position).app_userid;
            }
        }
        return s;
    }

    /**
     * 重置ListView的高度
     *
     * @param listView ListView
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();

            for (int i = 0; i < len; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + listView.getDividerHeight() * (listAdapter.getCount() - 1);
            listView.setLayoutParams(params);
        }
    }

    @Override
    public void onReceive(Context ctx, WatchChatNetBaseStruct.BasePackage pkg) {
        if (pkg.mTradeCode == 2014) {
            WatchChatNetBaseStruct.GetFriendsRecv getFriendlist = (WatchChatNetBaseStruct.GetFriendsRecv) pkg;
            if (mNeedUpdateFriends) {
                if (getFriendlist.result == 1) {
                    mNeedUpdateFriends = false;
                }
                hideProgressDialog();
            }
        }
    }
}
