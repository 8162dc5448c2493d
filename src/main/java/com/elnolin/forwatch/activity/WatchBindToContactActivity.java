/*
 * Lists the user's chat friends for one watch, marks the ones the watch already has bound, and
 * lets the user bind a friend from the list or by typing a phone number. On start, the watch's
 * bind list is fetched over HTTP. Its app user ids are matched against the chat friends from
 * ChatDbOperationManager, and the result is copied into mContactList for PartAdapter. A row's
 * button calls quickBind with that Member directly. The dialog path instead sends a socket friend
 * search, and onReceive turns a matching reply into a quickBind using the saved mBindMobile. Only
 * one bind request is kept in quickBindRequest at a time.
 */
package com.elnolin.forwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.Common;
import com.elnolin.forwatch.data.WatchBindAppList;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.socket.SocketMessageReceiverListener;
import com.elnolin.forwatch.socket.SocketReceiverManager;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.PhoneUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定到联系人
 */
public class WatchBindToContactActivity extends AppBaseActivity implements SocketMessageReceiverListener
{
    private static final String TAG = WatchBindToContactActivity.class.getName();
    private String mWatchUserid; // 手表id
    private ListView mListView;
    private PartAdapter mAdapter;
    /**
     * Backing list for PartAdapter; it stays null until the first successful load, and getCount
     * treats null as zero rows.
     */
    private ArrayList<Member> mContactList;
    /**
     * These popup fields are rebuilt on every showBindContactDialog call, so they point at the
     * most recently inflated popup.
     */
    private PopupWindow bindContactDialog;
    private View popView;
    private EditText editValitate;
    /**
     * Number typed in the dialog, kept until the socket search reply reaches onReceive, which
     * sends it as the bind mobile.
     */
    protected String mBindMobile;
    /**
     * Latest bind request; a new bind cancels the old one first and onDestroy cancels it, so at
     * most one bind is pending.
     */
    private AESJsonRequest<Common> quickBindRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Saved state is read first and the intent extra afterwards, so when an intent is present
        // its value, even null, replaces the restored id.
        initData(savedInstanceState);

        Intent i = getIntent();
        if (i != null)
        {
            mWatchUserid = i.getStringExtra("watch_userid");
            Log.i(TAG, "mWatchUserid" + mWatchUserid);
        }

        // 注册Socket接收监听器
        SocketReceiverManager.getInstance().registerSocketListener(this);
        // initView must run before initData, because loading ends in
        // mAdapter.notifyDataSetChanged.
        initView();
        initData();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        Log.i(TAG, "onRestoreInstanceState():watch_userid=" + mWatchUserid);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void initData(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            mWatchUserid = savedInstanceState.getString("watch_userid");
        }
        Log.i(TAG, "initData():watch_userid=" + mWatchUserid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.i(TAG, "onSaveInstanceState():watch_userid=" + mWatchUserid);
        // Stored under the same key as the intent extra, so initData can restore it when the
        // activity is recreated.
        outState.putString("watch_userid", mWatchUserid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_watch_bind_to_contact;
    }

    private void initView()
    {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText("绑定给好友");
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);
        View bind = findViewById(R.id.ll_bind);
        bind.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showBindContactDialog();
            }
        });

        mListView = (ListView) findViewById(R.id.contact_list);
        mListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        mListView.setDividerHeight((int) AbViewUtil.dip2px(this, 1));
        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);
        mListView.setVerticalScrollBarEnabled(false);
        mAdapter = new PartAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void initData()
    {
        loadData();
    }


    private void initBindContactDialog()
    {
        // A fresh popup view and window are built on each call; the window fills the screen and is
        // focusable so the EditText can take input.
        popView = getLayoutInflater().inflate(R.layout.dialog_bind_contact, null);
        bindContactDialog = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);
        // Outside touches do not dismiss it; it is hidden only by the cancel button or by
        // confirming a valid number.
        bindContactDialog.setOutsideTouchable(false);
        editValitate = (EditText) popView.findViewById(R.id.valitate);
        popView.setFocusableInTouchMode(true);
        popView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                hideBindContactDialog();
            }
        });
        popView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                String bindMobile = editValitate.getText().toString();
                // 判断是不是自己
                if (bindMobile.equals(UserManager.instance().getMobile()))
                {
                    showToast("不能绑定给自己");
                    return;
                }
                // The self check runs before the format check, so the user's own valid number gets
                // the self-binding toast instead of starting a search.
                if (PhoneUtil.isValidPhoneNumber(bindMobile))
                {
                    hideBindContactDialog();
                    // onReceive later sends this saved number as the bind mobile, together with
                    // the user id and nickname from the search reply.
                    mBindMobile = bindMobile;
                    queryFriend(bindMobile);
                }
                else
                {
                    showToast("请输入有效电话号码！");
                }

            }
        });
    }

    /**
     * Sends a socket search for the number; the answer arrives asynchronously in onReceive, not as
     * a return value.
     */
    protected void queryFriend(String phone)
    {
        // 发送查询请求
        SendPackageManager.sendSearchFriendReqPackage(UserManager.instance().getIntUserid(), 0, phone);
    }

    private void showBindContactDialog()
    {
        // initBindContactDialog runs first on every call, so bindContactDialog is a newly created
        // window that is not yet showing when the checks below run.
        initBindContactDialog();
        if (bindContactDialog != null && !bindContactDialog.isShowing())
        {
            bindContactDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            bindContactDialog.setFocusable(true);
        }
    }

    private void hideBindContactDialog()
    {
        // Focus is dropped before dismissing; if the popup is absent or already hidden, this does
        // nothing.
        if (bindContactDialog != null && bindContactDialog.isShowing())
        {
            bindContactDialog.setFocusable(false);
            bindContactDialog.dismiss();
        }
    }

    private class PartAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return mContactList == null ? 0 : mContactList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mContactList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // A new ViewHolder inflates its own row and tags it; a recycled row returns its holder
            // through the tag, and setData then points the holder at the current Member.
            if (convertView == null)
            {
                holder = new ViewHolder();

            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.setData(mContactList.get(position));
            return holder.getRootView();
        }

    }

    private final class ViewHolder
    {
        private View rootView;
        private ImageView icon;
        private TextView name;
        private Button bind;
        private Member member;

        public ViewHolder()
        {
            // The row is tagged with its holder so getView can reuse both when the ListView
            // recycles the view.
            this.rootView = View.inflate(WatchBindToContactActivity.this, R.layout.listitem_bind_to_contact, null);
            rootView.setTag(this);
            icon = (ImageView) rootView.findViewById(R.id.iv_icon);
            name = (TextView) rootView.findViewById(R.id.tv_name);
            bind = (Button) rootView.findViewById(R.id.btn_bind);
            bind.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // member is read at click time, so after recycling the button binds whichever
                    // Member setData set last.
                    quickBind(member); // 快速绑定
                }
            });
        }

        public View getRootView()
        {
            return rootView;
        }

        public void setData(Member member)
        {
            this.member = member;
            refreshView();
        }

        public void refreshView()
        {

            // An empty icon URL shows the bundled default head instead of starting an image load.
            if (!ZmStringUtil.isEmpty(member.friend.getIconUrl()))
            {
                ImageLoader.getInstance().displayImage(member.friend.getIconUrl(), icon, ImageOptions.getHeadOptions());
            }
            else
            {
                icon.setImageResource(R.drawable.default_head);
            }
            name.setText(member.getName());
            // Bound members get a disabled button, so a contact cannot be quick-bound twice from
            // this list.
            if (member.bind)
            {
                bind.setEnabled(false);
                bind.setText("已绑定");
            }
            else
            {
                bind.setEnabled(true);
                bind.setText("绑定");
            }

        }
    }

    /**
     * Pairs a chat friend with whether the watch lists it as bound; bind becomes true in
     * signBindContacts or after a successful BindListener.
     */
    private static class Member
    {
        ChatFriend friend;
        boolean bind;

        public Member(boolean onJoin, ChatFriend friend)
        {
            this.bind = onJoin;
            this.friend = friend;
        }

        public String getName()
        {
            return friend.getShowName();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the pending bind and unregisters the socket listener added in onCreate before
        // the activity is torn down.
        if (quickBindRequest != null)
        {
            quickBindRequest.cancel();
        }
        // 取消注册
        SocketReceiverManager.getInstance().unregisterSocketListener(this);
        super.onDestroy();
    }

    private void loadData()
    {
        // Without a watch id nothing is requested and the list stays empty.
        if (mWatchUserid != null)
        {
            final String appName = UserManager.instance().getMobile();
            String appUserid = UserManager.instance().getUserid();
            /**
             * 获取手表的绑定列表
             */
            DevManageProxy.getWatchBindAppList(appName, appUserid, mWatchUserid, new BaseHttpListener<WatchBindAppList>()
            {

                @Override
                public void onStart(AbstractRequest<WatchBindAppList> request)
                {
                    super.onStart(request);
                }

                @Override
                public void onSuccess(WatchBindAppList data, Response<WatchBindAppList> response)
                {
                    if (data != null)
                    {
                        // Only a positive result fills the list; a null body, a non-positive
                        // result or a failure leaves the current rows unchanged.
                        if (data.getResult() > 0)
                        {
                            // 已绑定的联系人
                            ArrayList<String> bindUsers = new ArrayList<String>();
                            // Collects the bound app user ids as strings, the form that
                            // signBindContacts compares against.
                            for (WatchBindAppList.AppUserid user : data.getBindList())
                            {
                                bindUsers.add(user.app_userid);
                            }
                            List<Member> talkContacts = getTalkContacts();
                            // bindUsers is never null here. When the watch has no bound users,
                            // every chat friend is shown unbound.
                            if (bindUsers != null && bindUsers.size() > 0)
                            {
                                // 标志已经绑定的联系人
                                talkContacts = signBindContacts(bindUsers);
                            }
                            // talkContacts is either the plain friend list or the marked list from
                            // signBindContacts; both come from a fresh getTalkContacts call.
                            showData(talkContacts);
                        }
                    }
                    super.onSuccess(data, response);
                }

                @Override
                public void onFailure(HttpException e, Response<WatchBindAppList> response)
                {
                    super.onFailure(e, response);
                }

                @Override
                public void onEnd(Response<WatchBindAppList> response)
                {
                    super.onEnd(response);
                }

            });

        }

    }

    private List<Member> getTalkContacts()
    {
        List<Member> list = new ArrayList<Member>();
        // Every chat friend becomes a new Member with bind false, so bind flags from earlier calls
        // are not carried over.
        for (ChatFriend friend : ChatDbOperationManager.getInstance().mChatAppFriends)
        {
            list.add(new Member(false, friend));
        }
        return list;
    }

    private void showData(List<Member> talkContacts)
    {
        if (talkContacts != null)
        {
            // mContactList is created once and then refilled in place, so the adapter keeps
            // reading the same list object; a null argument leaves the rows unchanged.
            if (mContactList == null)
            {
                mContactList = new ArrayList<Member>();
            }
            mContactList.clear();
            mContactList.addAll(talkContacts);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 标志已经绑定的联系人
     * 
     * @param bindUsers
     * @return
     */
    private List<Member> signBindContacts(List<String> bindUsers)
    {
        // Marks are set on a fresh list from getTalkContacts. Each friend's numeric user id is
        // turned into a string and compared with every bound id until one matches. For example, a
        // friend with id 1024 matches the bound entry "1024" and gets bind set to true; friends
        // with no match stay false.
        List<Member> talkContacts = getTalkContacts();
        if (talkContacts != null && bindUsers != null)
        {
            for (int i = 0; i < talkContacts.size(); i++)
            {
                for (int j = 0; j < bindUsers.size(); j++)
                {
                    if (bindUsers.get(j).equals(String.valueOf(talkContacts.get(i).friend.getUserId())))
                    {
                        talkContacts.get(i).bind = true;
                        break;
                    }
                }
            }
        }
        return talkContacts;
    }

    /**
     * 快速绑定
     * 
     * @param chatFriend
     */
    private void quickBind(Member chatFriend)
    {
        String appName = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        // Cancelling first keeps only the newest bind request alive.
        if (quickBindRequest != null)
        {
            quickBindRequest.cancel();
        }
        // A null phone number is sent as an empty string, and a present one is trimmed of
        // surrounding spaces.
        String phoneNum = chatFriend.friend.getPhoneNumber();
        if (phoneNum != null)
        {
            phoneNum = phoneNum.trim();
        }
        else
        {
            phoneNum = "";
        }
        // The listener keeps this Member so a successful bind can mark its row as bound.
        quickBindRequest = DevManageProxy.quickBind(appName, appUserid, mWatchUserid, phoneNum,
                String.valueOf(chatFriend.friend.getUserId()), chatFriend.friend.getNicName(), new BindListener(
                        chatFriend));
    }

    /**
     * Dialog path, called from onReceive: its BindListener has no Member, so success shows a toast
     * but changes no row in the list.
     */
    private void quickBind(String bindMobile, String bindUserid, String nicname)
    {
        String appName = UserManager.instance().getMobile();
        String appUserid = UserManager.instance().getUserid();
        if (quickBindRequest != null)
        {
            quickBindRequest.cancel();
        }
        quickBindRequest = DevManageProxy.quickBind(appName, appUserid, mWatchUserid, bindMobile, bindUserid, nicname,
                new BindListener());
    }

    /**
     * Shows a progress dialog while a bind request runs and reports the outcome by toast;
     * contactInfo is null for binds started from the dialog.
     */
    private class BindListener extends BaseHttpListener<Common>
    {
        private Member contactInfo;

        public BindListener()
        {

        }

        public BindListener(Member chatFriend)
        {
            contactInfo = chatFriend;
        }

        @Override
        public void onStart(AbstractRequest<Common> request)
        {
            showProgressDialog();
            super.onStart(request);
        }

        @Override
        public void onSuccess(Common data, Response<Common> response)
        {
            hideProgressDialog();
            if (data != null)
            {
                // A positive result counts as success; otherwise the server's error message, if
                // any, is appended to the failure toast.
                if (data.getResult() > 0)
                {
                    // 修改绑定状态
                    if (contactInfo != null)
                    {
                        // The Member is the same object held in mContactList, so flipping it and
                        // notifying the adapter redraws its row with the disabled button.
                        contactInfo.bind = true;
                        mAdapter.notifyDataSetChanged();
                    }
                    showToast("绑定成功！");
                }
                else
                {
                    showToast("绑定失败！" + (data.getErrMsg() != null ? data.getErrMsg() : ""));
                }
            }
            super.onSuccess(data, response);
        }

        @Override
        public void onFailure(HttpException e, Response<Common> response)
        {
            hideProgressDialog();
            showToast("绑定失败！");
            super.onFailure(e, response);
        }

        @Override
        public void onEnd(Response<Common> response)
        {
            // onSuccess and onFailure also hide the dialog, so hideProgressDialog has to cope with
            // being called when nothing is showing.
            hideProgressDialog();
            super.onEnd(response);
        }

    }

    /**
     * Socket返回处理
     */
    @Override
    public void onReceive(Context context, WatchChatNetBaseStruct.BasePackage basePackage)
    {
        // Only trade code 2050 is handled, by casting the package to SearchFriendRecv; other codes
        // are ignored.
        switch (basePackage.mTradeCode)
        {
            case 2050:
                WatchChatNetBaseStruct.SearchFriendRecv confirm = (WatchChatNetBaseStruct.SearchFriendRecv) basePackage;
                // The bind goes ahead only for result 0 with a friend of type DEVICE_PHONE, using
                // the saved mBindMobile; every other reply for this code falls through to the
                // failure toast.
                if (confirm.result == 0)
                {
                    if (confirm.friend_type == ChatFriend.DEVICE_PHONE)
                    {
                        quickBind(mBindMobile, String.valueOf(confirm.userid), confirm.nicname);
                        return;
                    }
                }
                showToast("绑定失败！无法绑定给手表。");
                break;

        }
    }

}
