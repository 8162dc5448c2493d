/*
 * Turns socket connection broadcasts and server packages into reconnect attempts, cache and
 * database updates, toasts, dialogs and chat notifications, then passes most packages on to the
 * listeners held by SocketReceiverManager. onReceive first reacts to the intent action, then
 * queues any BasePackage carried in the intent's "message" bundle. PackageHandlerRunnable drains
 * that queue on mhandler and dispatches each package by trade code. Reconnection spends
 * mConnectCount on immediate retries; once that reaches zero it falls back to 60-second timer
 * retries, limited by mTimerConnectCount. The phone friend-list merge runs on its own thread under
 * the mManager lock and reports back through NotifyRunnable posted to mhandler.
 */
package com.elnolin.forwatch.socket;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AppBaseActivity;
import com.elnolin.forwatch.activity.AppBaseFragmentActivity;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.LoginActivity;
import com.elnolin.forwatch.service.ServiceUtil;
import com.elnolin.forwatch.service.SptalkService;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendConfirmRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendForWatchRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddFriendSuccessRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AddMemberInGroupRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AlterGroupNameRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AlterMarkRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AlterWatchMarkRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.AppAddFriendConfirmReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.ChangeSeverRet;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.CreateGroupRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.DelFriendRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.DelMemberFromGroupRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.DelWatchFriendRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetFriendListNotify;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetFriendsRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetGroupMembersRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetWatchFriendsRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GetWatchGroupMembersRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.GroupNotifyRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.QuitGroupRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.SearchFriendRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.SendMsgRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.SignInRecv;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.SpeakComeFromMsg;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.WatchAddFriendConfirmReq;
import com.elnolin.forwatch.socket.WatchChatNetBaseStruct.WatchAddPhoneFriendRecv;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatGroup;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.talk.FriendVerification;
import com.elnolin.forwatch.talk.PinyinComparator;
import com.elnolin.forwatch.talk.VerifivationComparator;
import com.elnolin.forwatch.talk.WatchFriendManger;
import com.elnolin.forwatch.talk.WatchFriends;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AppManager;
import com.elnolin.forwatch.utils.ChangeToPinYinUtil;
import com.elnolin.forwatch.utils.DateFormatUtils;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.EvleTixUtil;
import com.elnolin.forwatch.view.RoundImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance keeps the package queue, the reconnect counters and the timer, so the counters only
 * carry over between broadcasts while this same receiver object is the one receiving them.
 */
public class SocketMessageReceiver extends BroadcastReceiver {
	
	/**
	 * Pending one-shot reconnect timer, or null when none is scheduled; it is cancelled on a
	 * successful change-server connect and replaced each time timerReconnect schedules a new one.
	 */
	private Timer mTimer;
	
	/**
	 * Listener registry singleton, and also the lock object that both PackageHandlerRunnable and
	 * handlerFriendsRunnable hold while they touch the shared friend lists.
	 */
	private SocketReceiverManager mManager;
	
	/**
	 * Immediate reconnect attempts left; reConnect lowers it by one per attempt and switches to
	 * the timer once it is zero or below, and CONNECT_SUCCESS on the change-server path restores
	 * the full count.
	 */
	private int mConnectCount = WatchNetDefine.SOCKET_CONNECT_COUNT;
	
	public int getConnectCount() {
		return mConnectCount;
	}

	/**
	 * Also called from the timer task's background thread, so writes can come from a thread other
	 * than the one calling onReceive.
	 */
	public void setConnectCount(int mConnectCount) {
		this.mConnectCount = mConnectCount;
	}
    /**
     * FIFO queue of packages waiting to be handled: onReceive appends to it and
     * PackageHandlerRunnable removes from its head.
     */
    private ArrayList<BasePackage> mPackages;
    
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs
     * this receiver.
     */
    private Handler mhandler;
    
    private Thread mThread;
    
    /**
     * A single instance is posted once per queued package; because each run drains the whole
     * queue, later posts can find it already empty and do nothing.
     */
    private PackageHandlerRunnable mRunnable;
    
    /**
     * Timer-based retries left; starts at 3, drops by one each time ReconnectTimerTask runs, and
     * is reset to 3 on CONNECT_SUCCESS, so at most three 60-second retries happen between
     * successful connects.
     */
    private int mTimerConnectCount = 3;
    
	public SocketMessageReceiver() {
		super();
		mManager = SocketReceiverManager.getInstance();
		mPackages = new ArrayList<BasePackage>();
		mhandler = new Handler();
		mRunnable = new PackageHandlerRunnable();
		mThread = new Thread(mRunnable);
		this.mNotifyR = new NotifyRunnable();
	}

	/**
	 * Handles the action first and only then reads the package bundle, so the action branches can
	 * attach a synthetic package to the same intent and have it queued like a real one.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Until the connection manager exists, every broadcast is ignored, including any package
		// it carries.
		if(SocketConnectManger.manager == null)
			return;
		
		SocketGlobal intance = SocketGlobal.getInstance();
		// An empty stored address means this connection is the first hop and needs a sign-in; a
		// stored address means the sign-in reply already supplied the next server, so a
		// change-server package is sent instead.
		if(intent.getAction().equals("CONNECT_SUCCESS")){
			SocketConnectManger.manager.setDisconnectByUser(false);
			
			if(intance.isAddressEmpty()){
				SendPackageManager.sendSignInPackage();
			}else{
				SendPackageManager.sendChangeServerPackage();
				// The connect count below its full value means at least one reconnect was spent,
				// so the debug toast appears only after a recovery and only while the app is in
				// the foreground.
				if(Global.isDebug()&& this.getConnectCount()!=WatchNetDefine.SOCKET_CONNECT_COUNT){
					Activity cur;
					cur = AppManager.instance().currentActivity();
					if(cur != null && cur instanceof AppBaseFragmentActivity) {
						AppBaseFragmentActivity activity = (AppBaseFragmentActivity) cur;
						if(!EvleTixUtil.isApplicationBroughtToBackground(FWApplication.getContext()))
							activity.showToast("网络连接成功");
						
					}	
				}	

				// Injects a NET_NETWORK_RECONNECTED package into the intent so that the bundle
				// step below queues it and listeners hear about the reconnect through the normal
				// package path.
				Bundle b = new Bundle();
				BasePackage msg = new BasePackage();
				msg.mTradeCode = WatchNetDefine.NET_NETWORK_RECONNECTED;
				b.putSerializable("message", msg);
				intent.putExtra("message", b);
				
				// Counters and the pending timer are reset only on the change-server connect, not
				// on the sign-in connect.
				this.setConnectCount(WatchNetDefine.SOCKET_CONNECT_COUNT);
				this.mTimerConnectCount = 3;
				if(this.mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				
			}
		}else if(intent.getAction().equals("CAUGHT_EXCEPTION")){
			//网络链接异常
			if(!SocketConnectManger.manager.isDisconnectByUser()){
				// Clearing the address makes the next CONNECT_SUCCESS start again with a sign-in
				// rather than a change-server request.
				SocketGlobal.getInstance().resetSeverAddress();
				reConnect("网络连接异常，正在尝试重新连接", intent);
			}
		}else if(intent.getAction().equals("DISCONNECT")){
			//网络连接已断开
			if(!SocketConnectManger.manager.isDisconnectByUser()){
				SocketGlobal.getInstance().resetSeverAddress();
				reConnect("网络连接已断开，正在尝试重新连接", intent);
			}else{
				// A user-flagged disconnect with an address set is the handoff made by
				// handleSignInMessage: it stored the new ip and port, set the flag and closed the
				// session, so this connects to that server and CONNECT_SUCCESS then sends the
				// change-server package.
				if(intance.getSeverAddress() != null)
					SocketConnectManger.manager.connect(intance.getSeverAddress(), intance.getPort());
			}
		}else if(intent.getAction().equals("SEND_SUCCESS")){
			//发送数据包成功
			
		}else if(intent.getAction().equals("CONNECT_FAIL")){
			//网络连接失败
			SocketGlobal.getInstance().resetSeverAddress();
			// Unlike the two branches above, a failed connect retries without checking the
			// user-disconnect flag.
			reConnect("网络连接失败，正在尝试重新连接", intent);
		}
		// Runs for every action, so both real server packages and synthetic packages added by the
		// branches above end up in the queue.
		Bundle b = intent.getBundleExtra("message");
		if(b != null){
			BasePackage pkg = (BasePackage) b.getSerializable("message");
			if(pkg != null){
				mPackages.add(pkg);
				// Handling is deferred to mhandler rather than done inside onReceive; the package
				// is handled after this method returns.
				mhandler.post(mRunnable);
			}
		}
	}
	
	/**
	 * Packages whose case ends in break, and codes with no case at all (such as the synthetic
	 * reconnect and network-error packages), fall through to the listener loop; cases that return
	 * are never forwarded.
	 */
	private void handlerPackages(BasePackage pkg){
		if(pkg != null){
			switch (pkg.mTradeCode) {
			case 2002:
				// A sign-in rejected with NET_ERROR_VERIFY_FAIL stops here without reaching
				// listeners; any other sign-in result is forwarded.
				if(this.handleSignInMessage((SignInRecv)pkg)==WatchNetDefine.NET_ERROR_VERIFY_FAIL)
					return;
				break;
			case 2004:
				this.handleSendMsgResultPackage((SendMsgRecv)pkg);
				break;
			case 2005:
				this.handleRecvSpeakMessage((SpeakComeFromMsg)pkg);
				break;
			case 2010:
				this.handleGetWatchFriendListMessage((GetWatchFriendsRecv)pkg);
				break;
			case 2014:
				// The merge runs on another thread, so this break forwards the raw packet to
				// listeners now, and NotifyRunnable forwards it again once the merge has finished.
				this.handleGetPhoneFriendListMessage((GetFriendsRecv)pkg);
				break;
			case 2020:
				this.showErrorNotice(((DelWatchFriendRecv)pkg).result);
				break;
			case 2035:
				this.showErrorNotice(((AlterWatchMarkRecv)pkg).result);
				break;
			case 2044:
				this.showErrorNotice(((DelFriendRecv)pkg).result);
				break;
			case 2047:
				this.showErrorNotice(((AlterMarkRecv)pkg).result);
				break;
			case 2016:
				this.showErrorNotice(((AddFriendForWatchRecv)pkg).result);
				break;
			case 2017:
				this.handleVerificationMsgsPackage(((WatchAddFriendConfirmReq)pkg).vers);
				break;
			case 2051:
				this.handleAddFriendConfirmPackage((AddFriendConfirmRecv)pkg);
				break;
			case 2050:
				this.showErrorNotice(((SearchFriendRecv)pkg).result);
				break;
			case 2048:
				this.handleVerificationMsgsPackage(((AppAddFriendConfirmReq)pkg).vers);
				break;
			case 2041:
				this.showErrorNotice(((AddFriendRecv)pkg).result);
				break;
			case 2033:
				this.handleAddFriendSuccessPackage((AddFriendSuccessRecv)pkg);
				break;	
			case 2022:
				this.handleCreateGroupPackage((CreateGroupRecv)pkg);
				break;
			case 2026:
				this.showErrorNotice(((DelMemberFromGroupRecv)pkg).result);
				break;
			case 2030:
				this.showErrorNotice(((QuitGroupRecv)pkg).result);
				break;
			case 2028:
				this.showErrorNotice(((AlterGroupNameRecv)pkg).result);
				break;
			case 2024:
				this.handleAddGroupMemberPackage((AddMemberInGroupRecv)pkg);
				break;
			case 2039:
				this.handleAppUpdateGroupMembersPackage((GetGroupMembersRecv)pkg);
				break;
			case 2037:
				this.handleWatchUpdateGroupMembersPackage((GetWatchGroupMembersRecv)pkg);
				break;
			case 2045:
				this.handleAddGroupNotiftPackage((GroupNotifyRecv)pkg);
				break;
			case 2052:
				// Only triggers a fresh friend-list request; listeners see the later list reply
				// instead of this notice.
				this.handleGetFriendNotifyPackage(((GetFriendListNotify)pkg).nUserId);
				return;
			case 2053:
				this.handleDoubleSignInPackage();
				return;
			case 2032:
				this.showErrorNotice(((WatchAddPhoneFriendRecv)pkg).result);
				break;
				
			case 2054:{
				this.handleChangeServerPackage(pkg);
			}
			return;
				
			}
			// Listeners are called one after another in list order on the mhandler thread, each
			// given the application context.
			for (int count = 0; count < mManager.getListenerCount(); count++) {
				mManager.getListenerLists().get(count).onReceive(FWApplication.getContext(), pkg);
			}
		}
	}
	
	/**
	 * Runs on the Timer's own thread. Resetting the connect count and then spending one leaves
	 * SOCKET_CONNECT_COUNT minus one immediate retries before the next timer is needed; for
	 * example mTimerConnectCount drops 3→2→1→0 across three runs, after which timerReconnect
	 * schedules nothing more.
	 */
	public class ReconnectTimerTask extends TimerTask{

		@Override
		public void run() {
			mTimerConnectCount--;
			setConnectCount(WatchNetDefine.SOCKET_CONNECT_COUNT);
			if(SocketConnectManger.manager != null){
				Context cxt = FWApplication.getContext();
				// Clearing the user flag before closing the session means the DISCONNECT this
				// close produces is treated as a failure rather than as the sign-in handoff.
				SocketConnectManger.getManager(cxt).setDisconnectByUser(false);
				SocketConnectManger.getManager(cxt).closeSession();
				SocketConnectManger.getManager(cxt).connectToSignInServer();
				setConnectCount(getConnectCount() - 1);
			}
		}
		
	}
	
	//60秒后尝试重新连接
	private void timerReconnect(){
		
		// Once three timer retries have run without a change-server success, no further timer is
		// scheduled.
		if(mTimerConnectCount <= 0)
			return;
		
		// Cancels any earlier timer so that only one delayed reconnect is pending at a time.
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		mTimer = new Timer();
		mTimer.schedule(new ReconnectTimerTask(), 60 * 1000);
		
	}
	
	/**
	 * The string is only shown as a debug toast; the intent is the broadcast being handled, so
	 * that a network-error package can be attached to it. The count, login-screen and background
	 * checks apply only when the current activity is an AppBaseFragmentActivity; otherwise it
	 * reconnects straight away.
	 */
	private void reConnect(String string,Intent intent) {
		Activity cur = AppManager.instance().currentActivity();
		if(cur != null && cur instanceof AppBaseFragmentActivity){
			AppBaseFragmentActivity activity = (AppBaseFragmentActivity) cur;
			//登录界面的话不重连
			if(cur != null && cur instanceof LoginActivity)
				return;
			// Worked case: starting from SOCKET_CONNECT_COUNT, each immediate retry subtracts one;
			// when the count reaches 0, the next failure queues NET_ERROR_NETWORK_ERROR for
			// listeners and defers to the 60-second timer.
			if(getConnectCount() <= 0){
				
				//断开次数过多，应使用定时器重连
				Bundle b = new Bundle();
				BasePackage msg = new BasePackage();
				msg.mTradeCode = WatchNetDefine.NET_ERROR_NETWORK_ERROR;
				b.putSerializable("message", msg);
				intent.putExtra("message", b);
				
				//开启重新连接的定时器
				timerReconnect();
				
				return;
			}
			
			// With the app in the background this path returns without reconnecting at all, not
			// just without the toast.
			if(EvleTixUtil.isApplicationBroughtToBackground(FWApplication.getContext()))
				return;
			if(Global.isDebug()) {
				activity.showToast(string);
			}
		}		
		// Same close-and-reconnect steps as the timer task, spending one attempt from the counter.
		if(SocketConnectManger.manager != null){
			Context cxt = FWApplication.getContext();
			SocketConnectManger.getManager(cxt).setDisconnectByUser(false);
			SocketConnectManger.getManager(cxt).closeSession();
			SocketConnectManger.getManager(cxt).connectToSignInServer();
			setConnectCount(getConnectCount() - 1);
		}	
	}
	
	/**
	 * Only unwraps the result code; handleChangeServerPackage calls it for each comparison.
	 */
	private int handleChangeSeverPackage(ChangeSeverRet pkg) {
		return pkg.result;
	}
	
	
	/**
	 * Shows the same dialog for either activity base class, closes the session and marks it
	 * user-initiated so that the following DISCONNECT does not trigger reConnect, then clears the
	 * server address.
	 */
	private void handleDoubleSignInPackage(){
		Activity cur = AppManager.instance().currentActivity();
		if(cur != null && cur instanceof AppBaseFragmentActivity){
			AppBaseFragmentActivity activity = (AppBaseFragmentActivity) cur;
			activity.showNetErrorDialog("您的账号在其他设备上登录，请重新登录。");
		}else if(cur != null && cur instanceof AppBaseActivity){
			AppBaseActivity activity = (AppBaseActivity) cur;
			activity.showNetErrorDialog("您的账号在其他设备上登录，请重新登录。");
		}
		SocketConnectManger.manager.closeSession();
		SocketConnectManger.manager.setDisconnectByUser(true);
		SocketGlobal.getInstance().resetSeverAddress();
	}
	
	/**
	 * The id equal to the app user means the phone's own address book changed; any other id is
	 * treated as a watch and its list is requested. Both requests carry the locally stored
	 * address-book version for that id.
	 */
	private void handleGetFriendNotifyPackage(int nUserId) {
		int appUserId = UserManager.instance().getIntUserid();
		ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
		if(nUserId == appUserId){
			SendPackageManager.sendGetAppFriendListReqPackage(appUserId, dbMgr.getUserAddressVersion(appUserId));
		}else{
			SendPackageManager.sendGetWacthFriendListReqPackage(appUserId, nUserId, dbMgr.getUserAddressVersion(nUserId));
		}
	}
	
	/**
	 * Result 0 is a successful confirmation and 4005 means the request was already handled
	 * elsewhere; any other result only gets an error toast. The verification is found by msgId in
	 * the shared in-memory list. If none matches, nothing changes and no list is requested.
	 */
	private void handleAddFriendConfirmPackage(AddFriendConfirmRecv pkg) {
		if(pkg.result == 0 || pkg.result == 4005){
			ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
			List<FriendVerification> g_vers = dbMgr.mVerifications;
			int nUserid = 0;
			for(FriendVerification fv : g_vers){
				if(fv.getMsgId() == pkg.msgId){
					// On success the entry is marked passed both in the database and in memory,
					// and its owner id is kept so that the owner's friend list can be refreshed
					// after the loop.
					if(pkg.result == 0){
						dbMgr.updateFriendVerificationMsgState(fv.getUserId(), fv.getFriendId(), FriendVerification.VERIFICATION_PASS);
						fv.setVerificationState(FriendVerification.VERIFICATION_PASS);
						nUserid = fv.getUserId();
					}else{
						String notice = "该添加消息已经被其他监护人处理过";
						Activity cur = AppManager.instance().currentActivity();
						if(fv.getUserId() == UserManager.instance().getIntUserid()){
							
							// For an entry owned by the phone user, an existing friend means the
							// add went through and the entry is marked passed; otherwise the entry
							// is deleted from memory and the database.
							notice = "您以处理过该条消息";//手机
							if(dbMgr.getPhoneFriend(fv.getFriendId()) != null){
								dbMgr.updateFriendVerificationMsgState(fv.getUserId(), fv.getFriendId(), FriendVerification.VERIFICATION_PASS);
								fv.setVerificationState(FriendVerification.VERIFICATION_PASS);
							}else{
								//此时应直接删除好友添加消息
								g_vers.remove(fv);
								dbMgr.deleteVerificationMsg(fv.getUserId(), fv.getFriendId());
							}
						}else{
							//手表
							WatchFriends friends = WatchFriendManger.getInstance().getWatchFriends(fv.getUserId());
							if(friends != null){
								if(friends.getWatchFriend(fv.getFriendId()) == null){
									//好友删掉了，此时应直接删除好友添加消息
									g_vers.remove(fv);
									dbMgr.deleteVerificationMsg(fv.getUserId(), fv.getFriendId());
								}else{
									fv.setVerificationState(FriendVerification.VERIFICATION_PASS);
									dbMgr.updateVerificationMsg(fv.getUserId(), fv);
								}
							}
						}
						
						if(cur != null && cur instanceof AppBaseFragmentActivity){
							AppBaseFragmentActivity activity = (AppBaseFragmentActivity) cur;
							activity.showToast(notice);
						}else if(cur != null && cur instanceof AppBaseActivity){
							AppBaseActivity activity = (AppBaseActivity) cur;
							activity.showToast(notice);
						}
						
						// The already-handled path never requests a friend-list refresh.
						return;
					}
					break;
				}
			}
			// nUserid stays 0 unless a matching entry was confirmed with result 0.
			if(nUserid != 0){
				int appUserId = UserManager.instance().getIntUserid();
				if(nUserid == appUserId){
					SendPackageManager.sendGetAppFriendListReqPackage(appUserId, dbMgr.getUserAddressVersion(appUserId));
				}else{
					SendPackageManager.sendGetWacthFriendListReqPackage(appUserId, nUserid, dbMgr.getUserAddressVersion(nUserid));
				}
			}
			
		}else{
			showErrorNotice(pkg.result);
		}
	}
	
	/**
	 * Every incoming entry is stored through addVerificationMsg. In memory, entries are matched on
	 * the (userId, friendId) pair: a match is updated in place, anything else is appended, and the
	 * list is then re-sorted with VerifivationComparator.
	 */
	private void handleVerificationMsgsPackage(List<FriendVerification> vers) {
		ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
		List<FriendVerification> g_vers = dbMgr.mVerifications;
		if(g_vers.size() == 0){
			g_vers.addAll(vers);
			for(FriendVerification fv : vers){
				dbMgr.addVerificationMsg(fv.getUserId(),fv);
			}
		}else{
			for(FriendVerification fv : vers){
				dbMgr.addVerificationMsg(fv.getUserId(),fv);
				boolean isOld = false;
				for(FriendVerification old_fv : g_vers){
					if(old_fv.getUserId() == fv.getUserId() && old_fv.getFriendId() == fv.getFriendId()){
						// The state is copied only when the msgId changed, that is, for a new
						// request for the same pair. With the same msgId the local state is kept,
						// so a locally set VERIFICATION_PASS is not overwritten by a resend.
						if(old_fv.getMsgId() != fv.getMsgId()){
							old_fv.setVerificationState(fv.getVerificationState());
						}
						old_fv.setMsgId(fv.getMsgId());
						old_fv.setIconUrl(fv.getIconUrl());
						old_fv.setNicname(fv.getNicname());
						old_fv.setVerificationMsg(fv.getVerificationMsg());
						
						isOld = true;
						break;
					}
				}
				if(!isOld){
					g_vers.add(fv);
				}
			}
		}
		if(g_vers.size() > 0)
			Collections.sort(g_vers, new VerifivationComparator());
	}
	
	/**
	 * Applies only for result 1. Replaces the group's member set with the server's copy while
	 * keeping existing member objects. Example: current {1,2,3} and incoming {2,3,4}: 2 and 3 get
	 * new icon and nickname, 4 is added, 1 is removed. The result is then persisted with the new
	 * version.
	 */
	private void handleWatchUpdateGroupMembersPackage(GetWatchGroupMembersRecv msg) {
		this.showErrorNotice(msg.result);
		if(msg.result == 1){
			ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
			WatchFriendManger watchMgr = WatchFriendManger.getInstance();
			ChatGroup group = watchMgr.getWatchFriends(msg.watchId).getWatchGroup(msg.groupid);
			if(group != null){
				group.setVersion(msg.newVersion);
				group.setGroupMasterId(msg.masterid);
				// A separate copy is needed because matched members are removed from it during the
				// scan, and whatever is left at the end is the set to delete from the group.
				List<ChatFriend> oldMembers = new ArrayList<ChatFriend>();
				oldMembers.addAll(group.getMembers());
				for(ChatFriend newMem : msg.chatFriends){
					boolean isOld = false;
					for(ChatFriend old : oldMembers){
						if(newMem.getUserId() == old.getUserId()){
							old.setIconUrl(newMem.getIconUrl());
							old.setNicName(newMem.getNicName());
							oldMembers.remove(old);
							isOld = true;
							break;
						}
					}
					if(!isOld){
						group.addMember(newMem);
					}
			
				}
				for(ChatFriend delMen : oldMembers){
					group.removeMember(delMen);
				}
				dbMgr.updateWatchGroupList(msg.watchId, group, group.getVersion());
			}
			
		}
	}
	
	/**
	 * Same merge as the watch variant, but the group comes from the phone's own groups and is
	 * saved through updateAppGroupList.
	 */
	private void handleAppUpdateGroupMembersPackage(GetGroupMembersRecv msg) {
		this.showErrorNotice(msg.result);
		if(msg.result == 1){
			ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
			ChatGroup group = dbMgr.getPhoneGroup(msg.groupid);
			if(group != null){
				group.setVersion(msg.newVersion);
				group.setGroupMasterId(msg.masterid);
				List<ChatFriend> oldMembers = new ArrayList<ChatFriend>();
				oldMembers.addAll(group.getMembers());
				for(ChatFriend newMem : msg.chatFriends){
					boolean isOld = false;
					for(ChatFriend old : oldMembers){
						if(newMem.getUserId() == old.getUserId()){
							old.setIconUrl(newMem.getIconUrl());
							old.setNicName(newMem.getNicName());
							oldMembers.remove(old);
							isOld = true;
							break;
						}
					}
					if(!isOld){
						group.addMember(newMem);
					}
			
				}
				for(ChatFriend delMen : oldMembers){
					group.removeMember(delMen);
				}
				dbMgr.updateAppGroupList(group);
			}
			
		}
	}

	/**
	 * Every notice is first stored as a notify-type chat message stamped with local time and
	 * attached to the package, so listeners receive the stored message. Type 1 removes a member,
	 * or the whole group but not its messages when the member is the app user. Type 2 renames the
	 * group. Types 1 and 2 never request the member list; other types do, using the stored group
	 * version.
	 */
	private void handleAddGroupNotiftPackage(GroupNotifyRecv msg) {
		ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
		ChatMsg notify = new ChatMsg();
		notify.setGrounpId(msg.groupid);
		notify.setData(msg.msg);
		notify.setMsgComeFrom(ChatMsg.MSG_TYPE_NOTIFY);
		long sendTime = System.currentTimeMillis();
		notify.setTime(sendTime);
		dbMgr.insertChatMsg(notify);
		msg.notify = notify;
		if(msg.type == 1){//用户退出
			// Here the user id is parsed from its string form, while the other branches use
			// getIntUserid.
			int appUserId = Integer.parseInt(UserManager.instance().getUserid());
			if(appUserId == msg.userid){
				//我退出群
				dbMgr.deleteGroupWithNoDelteChatMsgs(msg.groupid);
			}else{
				//移除其他成员
				dbMgr.deleteGroupMember(msg.groupid, msg.userid);
			}
		}else if(msg.type == 2){//群名称修改
			// Groups are keyed with user id -1 in the friend table, so the mark name is updated
			// both in the database and on the cached group object.
			dbMgr.updateFriendMarkname(-1,msg.groupid,msg.groupname);
			dbMgr.getPhoneGroup(msg.groupid).setMarkName(msg.groupname);
		}else{
			if(msg.type == 0){//用户加入
				if(msg.userid == UserManager.instance().getIntUserid()){
					//我加入群，需要更新地址薄
					SendPackageManager.sendGetAppFriendListReqPackage(msg.userid, dbMgr.getUserAddressVersion(msg.userid));
				}
			}else if(msg.type == 3){//用户自己退出
				// When the app user is the one who left, the member-list request below is skipped
				// as well.
				if(msg.userid == UserManager.instance().getIntUserid()){
					//我自己退出群,这儿不删我自己
					return;
				}
				dbMgr.deleteGroupMember(msg.groupid, msg.userid);
			}
			int appUserId = Integer.parseInt(UserManager.instance().getUserid());
			int version = dbMgr.getGroupVersion(appUserId, msg.groupid);
			SendPackageManager.sendGetPhoneGroupMembersReqPackage(appUserId, msg.groupid, version);
		}
	}
	
	/**
	 * Only reports the error code; no group state changes here.
	 */
	private void handleAddGroupMemberPackage(AddMemberInGroupRecv msg) {
		this.showErrorNotice(msg.result);
	}
	
	private void handleCreateGroupPackage(CreateGroupRecv msg) {
		this.showErrorNotice(msg.result);
	}
	
	/**
	 * The acknowledged message is looked up by msgId in the pending send list, reset to the normal
	 * state and removed, so handleChangeServerPackage no longer resends it. The database row is
	 * set to normal even when no pending entry matched.
	 */
	private void handleSendMsgResultPackage(SendMsgRecv msg){
		//显示错误通知
		this.showErrorNotice(msg.result);
		//移除成功发送的消息
		synchronized (this) {
			List<ChatMsg> sendList = ChatDbOperationManager.getInstance().getSendList();
			for(ChatMsg m : sendList){
				if(m != null && msg != null && m.getMsgId() == msg.msgId){
					//确认消息发送成功后，将此消息发送状态置为默认状态
					m.setMsgSendState(ChatMsg.MSG_SEND_STATE_NORMAL);
					// Breaking right after the removal ends the for-each loop before it advances
					// again.
					sendList.remove(m);
					break;
				}
			}
		}
		
		ChatDbOperationManager dbManager = ChatDbOperationManager.getInstance();
		dbManager.updateMsgSendStateByMsgId(msg.msgId, ChatMsg.MSG_SEND_STATE_NORMAL);
	}
	
	/**
	 * The database assigns the message id, which is written back before the message is forwarded
	 * to listeners. Unread counts are keyed by (-1, groupId) for group messages and by (userId,
	 * groupId) for private ones. They are reset to 0 when that chat is the one open (mPublicChat
	 * or mPrivateChat) and incremented otherwise.
	 */
	private void handleRecvSpeakMessage(SpeakComeFromMsg msg) {
		ChatDbOperationManager dbManager = ChatDbOperationManager.getInstance();
		int msgid = dbManager.insertChatMsg(msg.msg);
		msg.msg.setMsgId(msgid);
		//更新未读消息数，如果正在与此人聊天，显示在界面，未读消息数显示为0，如果没有在与此人聊天，未读消息数＋1
		ChatFriend fd;
		if(msg.msg.getGrounpId() > 0){
			fd = ChatDbOperationManager.getInstance().mPublicChat;
			if(fd == null || fd.getGrounpId() != msg.msg.getGrounpId()){
				int oldUnReadMsgCount = dbManager.getUserUnReadMsgCount(-1, msg.msg.getGrounpId());			
				dbManager.updateFriendUnReadMsgCount(-1, msg.msg.getGrounpId(), ++oldUnReadMsgCount);
			}else{
				dbManager.updateFriendUnReadMsgCount(-1, msg.msg.getGrounpId(), 0);
			}
		}else{
			fd = ChatDbOperationManager.getInstance().mPrivateChat;
			if(fd == null || fd.getUserId() != msg.msg.getUserId()){
				int oldUnReadMsgCount = dbManager.getUserUnReadMsgCount(msg.msg.getUserId(), msg.msg.getGrounpId());			
				dbManager.updateFriendUnReadMsgCount(msg.msg.getUserId(), msg.msg.getGrounpId(), ++oldUnReadMsgCount);
			}else{
				dbManager.updateFriendUnReadMsgCount(msg.msg.getUserId(), msg.msg.getGrounpId(), 0);
			}
		}
		//显示通知
		showNotify(msg);
	}
	
	/**
	 * On every sign-in reply the alarm and service are stopped first. Verify failure shows a
	 * dialog and returns without any handoff. Otherwise the new server's ip and port are stored
	 * and the session is closed as user-initiated, which makes the DISCONNECT branch of onReceive
	 * connect to them. Offline messages are stored with their unread counts incremented, without
	 * checking whether a chat is open.
	 */
	private int handleSignInMessage(SignInRecv msg) {
		Log.i("handleSignInMessage", "签到包");	
		ServiceUtil.cancleAlarmManager(FWApplication.getContext());
		SptalkService.stopService(FWApplication.getContext());
		if (msg.result == WatchNetDefine.NET_ERROR_VERIFY_FAIL) {
			Activity cur = AppManager.instance().currentActivity();
			if(cur instanceof AppBaseFragmentActivity){
				((AppBaseFragmentActivity)cur).showNetErrorDialog("您的账户存在异常，请检查您的账户安全!");
			}else if(cur instanceof AppBaseActivity){
				((AppBaseActivity)cur).showNetErrorDialog("您的账户存在异常，请检查您的账户安全!");
			}
			return msg.result;
		}
		SocketGlobal intance = SocketGlobal.getInstance();
		intance.setPort(msg.port);
		intance.setSeverAddress(msg.ip);
		SocketConnectManger.manager.setDisconnectByUser(true);
		SocketConnectManger.manager.closeSession();
		
		ChatDbOperationManager dbManager = ChatDbOperationManager.getInstance();
		
		// Bounded by msgCount rather than msgs.size(), so msgs must hold at least msgCount
		// entries.
		for(int msgcount=0;msgcount<msg.msgCount;msgcount++){
			ChatMsg chatmsg = msg.msgs.get(msgcount);
			int msgid = dbManager.insertChatMsg(chatmsg);
			chatmsg.setMsgId(msgid);
			//更新未读消息数
			if(chatmsg.getGrounpId() > 0){
				int oldUnReadMsgCount = dbManager.getUserUnReadMsgCount(-1, chatmsg.getGrounpId());			
				dbManager.updateFriendUnReadMsgCount(-1, chatmsg.getGrounpId(), ++oldUnReadMsgCount);
			}else{
				int oldUnReadMsgCount = dbManager.getUserUnReadMsgCount(chatmsg.getUserId(), chatmsg.getGrounpId());			
				dbManager.updateFriendUnReadMsgCount(chatmsg.getUserId(), chatmsg.getGrounpId(), ++oldUnReadMsgCount);
			}
		}
		this.showErrorNotice(msg.result);
		return msg.result;

	}

	/**
	 * Applies only for result 1. The server list is persisted first, and then either registered as
	 * a new watch or merged into the cached app, watch and phone lists of that watch. Cached
	 * objects are kept and updated in place, so views holding them see the changes. Pinyin is
	 * recomputed only when a name changed or the pinyin is missing.
	 */
	private void handleGetWatchFriendListMessage(GetWatchFriendsRecv msg){
		this.showErrorNotice(msg.result);
		if(msg.result == 1){
			ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
			WatchFriendManger watchMgr = WatchFriendManger.getInstance();
			dbMgr.updateWatchFriendList(msg.watchId,msg.chatFriends, msg.chatGroups, msg.newVersion);
			if(watchMgr.getWatchAppFriends(msg.watchId) == null){
				List<ChatFriend> friends = new ArrayList<ChatFriend>();
				friends.addAll(msg.chatFriends);
				friends.addAll(msg.chatGroups);
				watchMgr.addNewWatch(msg.watchId, friends);
			}else{
				List<ChatFriend> oldFriends = new ArrayList<ChatFriend>();
				oldFriends.addAll(watchMgr.getWatchAppFriends(msg.watchId));
				oldFriends.addAll(watchMgr.getWatchWatchFriends(msg.watchId));
				oldFriends.addAll(watchMgr.getWatchPhoneFriends(msg.watchId));
				for(ChatFriend newFriend : msg.chatFriends){
					boolean isOldFriend = false;
					for(ChatFriend old : oldFriends){
						//service返回的数据中，如果userId=0，表示这个好友是手机好友
						if(newFriend.getUserId() == 0 && old.getUserId() == 0){
							if(newFriend.getPhoneNumber() != null && newFriend.getPhoneNumber().equals(old.getPhoneNumber())){
								//当markName相同时，不更新pinyin
								
 								String oldName = old.getMarkName();
 					    		String newName = newFriend.getMarkName();
 					    		// For phone contacts only the mark name and pinyin are refreshed,
 					    		// and only when the name differs or the pinyin is missing.
 					    		if(oldName == null || newName == null || !oldName.equals(newName) || old.getPinYin() == null){
 					    			old.setMarkName(newFriend.getMarkName());
			 						ChangeToPinYinUtil.changeToPinyinName(newFriend);
			 						old.setPinYin(newFriend.getPinYin());
 					    		}
 					    		oldFriends.remove(old);
								isOldFriend = true;
	 							break;
							}

						}else{
							if(newFriend.getUserId() == old.getUserId()){
								//当markName nicname都相同时,不更新pinyin
								String oldName = old.getMarkName();
					    		String newName = newFriend.getMarkName();
					    		String oldNic = old.getNicName();
					    		String newNic = newFriend.getNicName();
					    		// Pinyin is computed on the incoming object and copied onto the
					    		// cached one, which is the object that stays in the lists.
					    		if(oldName == null || newName == null || oldNic == null || newNic == null || !oldName.equals(newName) || !oldNic.equals(newNic) || old.getPinYin() == null){
					    			ChangeToPinYinUtil.changeToPinyinName(newFriend);
			 						old.setPinYin(newFriend.getPinYin());
					    		}
								old.setMarkName(newFriend.getMarkName());
								old.setDeviceType(newFriend.getDeviceType());
								old.setIconUrl(newFriend.getIconUrl());
								old.setNicName(newFriend.getNicName());
								old.setPhoneNumber(newFriend.getPhoneNumber());
								oldFriends.remove(old);
								isOldFriend = true;
								break;
							}
						}
						
					}
					if(!isOldFriend){
						ChangeToPinYinUtil.changeToPinyinName(newFriend);
						// A new friend goes to the phone list when it is a phone contact, to the
						// app list when its device type is DEVICE_PHONE, and to the watch list
						// otherwise; removal at the end uses the same rule.
						if(newFriend.isPhoneFriend()){
							watchMgr.getWatchPhoneFriends(msg.watchId).add(newFriend);
						}else{
							if(newFriend.getDeviceType() == ChatFriend.DEVICE_PHONE){
								watchMgr.getWatchAppFriends(msg.watchId).add(newFriend);
							}else{
								watchMgr.getWatchWatchFriends(msg.watchId).add(newFriend);
							}
							
						}
					}
				}
				// Anything not matched by an incoming entry was dropped by the server and is
				// removed from its own list.
				for(ChatFriend delFriend : oldFriends){
					if(delFriend.isPhoneFriend()){
						watchMgr.getWatchPhoneFriends(msg.watchId).remove(delFriend);
					}else{
						if(delFriend.getDeviceType() == ChatFriend.DEVICE_PHONE){
							watchMgr.getWatchAppFriends(msg.watchId).remove(delFriend);
						}else{
							watchMgr.getWatchWatchFriends(msg.watchId).remove(delFriend);
						}
						
					}
				}
				
				// Groups are merged by group id the same way: a matched group gets its mark name
				// and, if needed, its pinyin, a new group is added, and a leftover group is
				// removed.
				List<ChatFriend> oldGroups = new ArrayList<ChatFriend>();
				oldGroups.addAll(watchMgr.getWatchGroups(msg.watchId));
				for(ChatGroup group : msg.chatGroups){
					boolean isOld = false;
					for(ChatFriend old : oldGroups){
						if(group.getGrounpId() == old.getGrounpId()){
														
							//当markName相同时，不更新pinyin
 							String oldName = old.getMarkName();
					    	String newName = group.getMarkName();
					    	if(oldName == null || newName == null || !oldName.equals(newName) || old.getPinYin() == null){
					    		ChangeToPinYinUtil.changeToPinyinName(group);
 								old.setPinYin(group.getPinYin());
					    	}
 							old.setMarkName(group.getMarkName());
 							isOld = true;
 							oldGroups.remove(old);
 					    	break;
						}
					}
					if(!isOld){
						ChangeToPinYinUtil.changeToPinyinName(group);
						watchMgr.getWatchGroups(msg.watchId).add(group);
					}
				}
				for(ChatFriend delGroup : oldGroups){
					watchMgr.getWatchGroups(msg.watchId).remove(delGroup);
				}
				//排序
				PinyinComparator comparator = dbMgr.getPinyinComparator();
				Collections.sort(watchMgr.getWatchAppFriends(msg.watchId), comparator);
				Collections.sort(watchMgr.getWatchWatchFriends(msg.watchId), comparator);
				Collections.sort(watchMgr.getWatchGroups(msg.watchId), comparator);
				Collections.sort(watchMgr.getWatchPhoneFriends(msg.watchId), comparator);
			}
		}
	}
	
	private void handleGetPhoneFriendListMessage(GetFriendsRecv msg){
		ChatDbOperationManager.getInstance();		
		this.showErrorNotice(msg.result);
		
		// Only result 1 starts the merge thread; any other result changes nothing.
		if(msg.result == 1){
			handlerFriendsRunnable r = new handlerFriendsRunnable();
			r.msg = msg;
			Thread thread = new Thread(r);
			thread.start();
		}
	}
	
	/**
	 * Holds the mManager lock for the whole merge, so queued packages wait in
	 * PackageHandlerRunnable until it ends. App and watch friends are merged by user id, groups by
	 * group id, and the address book is re-sorted. Listeners are then told through mNotifyR on
	 * mhandler.
	 */
	public class handlerFriendsRunnable implements Runnable{

		public GetFriendsRecv msg;
		
		@Override
		public void run() {
			synchronized (mManager) {
				ChatDbOperationManager dbMgr = ChatDbOperationManager.getInstance();
				// The database is written before the in-memory lists are merged.
				dbMgr.updateAppFriendList( msg.chatFriends, msg.chatGroups, msg.newVersion);
				
				List<ChatFriend> oldFriends = new ArrayList<ChatFriend>();
				oldFriends.addAll(dbMgr.mChatAppFriends);
				oldFriends.addAll(dbMgr.mChatWacthFriends);
				for(ChatFriend newFriend : msg.chatFriends){
					boolean isOldFriend = false;
					for(ChatFriend old : oldFriends){
						if(newFriend.getUserId() == old.getUserId()){
							//当markName，nic都相同时，不更新pinyin
							String oldName = old.getMarkName();
				    		String newName = newFriend.getMarkName();
				    		String oldNic = old.getNicName();
				    		String newNic = newFriend.getNicName();
				    		if(oldName == null || newName == null || oldNic == null || newNic == null || !oldName.equals(newName) || !oldNic.equals(newNic) || old.getPinYin() == null){
				    			ChangeToPinYinUtil.changeToPinyinName(newFriend);
				    			old.setPinYin(newFriend.getPinYin());
				    		}
							
							
							old.setMarkName(newFriend.getMarkName());
							old.setDeviceType(newFriend.getDeviceType());
							old.setIconUrl(newFriend.getIconUrl());
							old.setNicName(newFriend.getNicName());
							old.setPhoneNumber(newFriend.getPhoneNumber());
							oldFriends.remove(old);
							isOldFriend = true;
							break;
						}
					}
					if(!isOldFriend){
						ChangeToPinYinUtil.changeToPinyinName(newFriend);
						// A new friend goes to the app list when its device type is DEVICE_PHONE
						// and to the watch list otherwise.
						if(newFriend.getDeviceType() == ChatFriend.DEVICE_PHONE){
							dbMgr.mChatAppFriends.add(newFriend);
						}else{
							dbMgr.mChatWacthFriends.add(newFriend);
						}
					}
				}
				for(ChatFriend delFriend : oldFriends){	
					if(delFriend.getDeviceType() == ChatFriend.DEVICE_PHONE){
						dbMgr.mChatAppFriends.remove(delFriend);
					}else{
						dbMgr.mChatWacthFriends.remove(delFriend);
						//当手机端删除手表后，移除手表群组关系
						int watchId = delFriend.getUserId();
						WatchFriendManger watchManager = WatchFriendManger.getInstance();
						if(watchManager.getWatchFriends(watchId) !=null)
							watchManager.removeWatchFriend(watchId);
					}
				}
				
				List<ChatFriend> oldGroups = new ArrayList<ChatFriend>();
				oldGroups.addAll(dbMgr.mChatGroups);
				for(ChatGroup group : msg.chatGroups){
					boolean isOld = false;
					for(ChatFriend old : oldGroups){
						if(group.getGrounpId() == old.getGrounpId()){
							//当markName相同时，不更新pinyin
							String oldName = old.getMarkName();
				    		String newName = group.getMarkName();
				    		if(oldName == null || newName == null || !newName.equals(oldName) || old.getPinYin() == null){
				    			ChangeToPinYinUtil.changeToPinyinName(group);
				    			old.setPinYin(group.getPinYin());
				    		}
							
							
							old.setMarkName(group.getMarkName());
							oldGroups.remove(old);
							isOld = true;
							break;
						}
					}
					if(!isOld){
						ChangeToPinYinUtil.changeToPinyinName(group);
						dbMgr.mChatGroups.add(group);
					}
				}
				for(ChatFriend delGroup : oldGroups){
					dbMgr.mChatGroups.remove(delGroup);

				}
				//排序
				dbMgr.sortAddressBook();
				// mNotifyR is one shared instance, so each merge thread overwrites its msg field;
				// the posted run reads whichever value is set when it executes.
				mNotifyR.msg = this.msg;
				mhandler.post(mNotifyR);
			}
		}

	}
	
	private NotifyRunnable mNotifyR;
	
	/**
	 * Locks on this runnable instance, not on mManager, so it can run while a merge or package
	 * drain holds mManager.
	 */
	public class NotifyRunnable implements Runnable{

		public GetFriendsRecv msg;
		
		@Override
		public void run() {
			synchronized (this) {
				for (int count = 0; count < mManager.getListenerCount(); count++) {
					mManager.getListenerLists().get(count).onReceive(FWApplication.getContext(), msg);
				}
			}
			
		}
		
	}
	
	/**
	 * Result 1 triggers a refresh of the affected address book, the app user's own or that
	 * watch's, and a toast of the server-supplied text; any other result does nothing.
	 */
	private void handleAddFriendSuccessPackage(AddFriendSuccessRecv pkg){
		int appUserId = UserManager.instance().getIntUserid();
		if(appUserId == pkg.userId){
			if(pkg.result == 1){
				SendPackageManager.sendGetAppFriendListReqPackage(appUserId, ChatDbOperationManager.getInstance().getUserAddressVersion(pkg.userId));
			}
		}else{
			if(pkg.result == 1){
				SendPackageManager.sendGetWacthFriendListReqPackage(appUserId, pkg.userId, ChatDbOperationManager.getInstance().getUserAddressVersion(pkg.userId));
			}
		}
		
		if(pkg.result == 1){
			Activity cur = AppManager.instance().currentActivity();
			if(cur != null && cur instanceof AppBaseFragmentActivity){
				AppBaseFragmentActivity activity = (AppBaseFragmentActivity) cur;
				activity.showToast(pkg.msg);
			}else if(cur != null && cur instanceof AppBaseActivity){
				AppBaseActivity activity = (AppBaseActivity) cur;
				activity.showToast(pkg.msg);
			}
		}
		
	}
	
	/**
	 * Maps the listed server error codes to toast text; codes not listed, including success
	 * values, produce no toast. Nothing is shown while the app is in the background.
	 */
	private void showErrorNotice(int errorCode) {
		//应用在后台时不提示
		if (!EvleTixUtil.isApplicationBroughtToBackground(FWApplication.getContext())) {
			Activity cur = AppManager.instance().currentActivity();
			if(cur != null && cur instanceof AppBaseFragmentActivity || cur instanceof AppBaseActivity){
			String string = null;
			switch (errorCode) {
			case WatchNetDefine.NET_ERROR_CODE_NO_USER:
				string = "无该用户";
			
				break;
			case WatchNetDefine.NET_ERROR_CODE_NO_GROUP:
				string = "无该群组";
			
				break;
			case WatchNetDefine.NET_ERROR_CODE_USER_UNLINE:
				string = "用户不在线";
			
				break;
			case WatchNetDefine.NET_ERROR_CODE_NOT_BIND_WACTH:
				string = "没有与手表形成绑定关系";
			
				break;
			case 4004:
				string = "手表没有绑定任何app，不能加为好友";
			
				break;
			case WatchNetDefine.NET_ERROR_CODE_MSG_HANDLED:
				string = "该添加消息已经被其他监护人处理过";
			
				break;
			case WatchNetDefine.NET_ERROR_CODE_USER_NOT_IN_GROUP:
				string = "您不在此群组中";
			
				break;
			case WatchNetDefine.NET_ERROR_CODE_NOT_FRIEND:
				string = "你们不是好友关系";
			
				break;
			case WatchNetDefine.NET_ERROR_CODE_NOT_GROUP_MASTER:
				string = "您不是群创建者";
			
				break;
			case WatchNetDefine.NET_ERROR_USER_MORE_IN_GROUP:
				string = "好友已经在群里";
			
				break;
			case WatchNetDefine.NET_ERROR_GROUP_FULL:
				string = "该群已满";
			
				break;
			case 4011:
				string = "新的群组名和原组名重复";
				
				break;
			
			case WatchNetDefine.NET_ERROR_PIC_NO_SUPPORT:
				string = "不支持图片解析";
				
				break;
			case WatchNetDefine.NET_ERROR_NO_ACCESS:
				string = "只有群主才能添加成员";
			
				break;
			case WatchNetDefine.NET_ERROR_ADD_SELF:
				string = "不能添加自己为好友";
			
				break;
			case 4016:
				string = "你们已经是好友关系了";
			
				break;
			case WatchNetDefine.NET_ERROR_DELETE_GUARDIAN:
				string = "不能删除监护人";
			
				break;
			case WatchNetDefine.NET_ERROR_SEVER_BUSY:
				string = "服务器繁忙";
			
				break;

			}
			if (string != null) {
				if(cur instanceof AppBaseFragmentActivity){
					AppBaseFragmentActivity activity = (AppBaseFragmentActivity) cur;
					activity.showToast(string);
				}else if(cur instanceof AppBaseActivity){
					AppBaseActivity activity = (AppBaseActivity) cur;
					activity.showToast(string);
				}
			}	
		  }
		}
	}
	
	/**
	 * 显示通知
	 * @param msg 接收到的消息
	 */
	private void showNotify(SpeakComeFromMsg msg) {
		// Decides whether to notify: no notification while the chat window is already showing this
		// group or this private chat.
		Context context = FWApplication.getContext();
		boolean isNotify = true;
		Activity curActivity = AppManager.instance().currentActivity();
		if(curActivity != null && curActivity instanceof ChatActivity){ //当前窗口是聊天窗口,如果正在与发消息的人聊天，则不用显示通知
			ChatActivity activity = (ChatActivity) curActivity;
			int curGroupId = activity.getGroupId();
			int curUserId = activity.getUserId();
			if(msg.msg.getGrounpId() > 0){ //群消息
				if(msg.msg.getGrounpId() == curGroupId){
					isNotify = false;
				}				
			}else {	//单聊消息
				if(msg.msg.getUserId() == curUserId){
					isNotify = false;
				}
			}
		} 
		if(isNotify){ //显示通知
            
			ChatFriend fd;
			if(msg.msg.getGrounpId() > 0){ //群消息
				fd = ChatDbOperationManager.getInstance().getPhoneGroup(msg.msg.getGrounpId());
			}else {	//单聊消息
				fd = ChatDbOperationManager.getInstance().getPhoneFriend(msg.msg.getUserId());
			}
			// A sender not in the phone's friends or groups gets no notification.
			if(fd != null){
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.list_msg_notify);
				Bitmap bmp;
				// Entries with a negative group id are treated as one-to-one chats and use the
				// avatar from the image loader's disk cache; groups use the default group image,
				// and a missing avatar falls back to the default user image.
				if(fd.getGrounpId() < 0){ //单聊
					File head = ImageLoader.getInstance().getDiscCache().get(fd.getIconUrl());
					bmp = head == null ? null : BitmapFactory.decodeFile(head.getPath());
				}else{ //群聊
					bmp  = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_group_head);
				}
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_headuser);
				}
				// The radius is half the smaller side. Example: a 120×80 bitmap gives 120/2=60
				// first, then, because the height is greater, 80/2=40.
				int radius = bmp.getHeight() / 2;
				if (bmp.getHeight() > bmp.getWidth()) {
					radius = bmp.getWidth() / 2;
				}
				Bitmap circleBmp = RoundImageView.getCroppedRoundBitmap(bmp, radius);
				// The source bitmap is recycled after the round copy is made, so only circleBmp is
				// used from here on.
				bmp.recycle();	
				// 显示用户头像
				remoteViews.setImageViewBitmap(R.id.friend_icon, circleBmp);
				//显示用户名 
				remoteViews.setTextViewText(R.id.tv_nicname, fd.getShowName());
				// These setters change the cached friend object itself, so its last message and
				// time also change in memory.
				fd.setLastMsg(msg.msg.getData(), msg.msg.getMsgType());
				fd.setLastChatTime(msg.msg.getMsgSendDate());
				remoteViews.setTextViewText(R.id.tv_msg, fd.getLastMsg());
                remoteViews.setTextViewText(R.id.tv_msg_time, fd.getLastChatTime());
				Intent resultIntent = null;
				boolean notifyWithText = true;
				if (notifyWithText){
					resultIntent = new Intent(context, ChatActivity.class);
					resultIntent.putExtra("user_id", fd.getUserId());
					resultIntent.putExtra("group_id", fd.getGrounpId());
					// 设置整个通知条点击事件响应
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
					
				// Request code 0 with FLAG_UPDATE_CURRENT, together with the single
				// SOCKET_NOTIFY_ID, means each new message replaces the previous notification and
				// updates the extras the click opens.
				PendingIntent intent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				builder.setAutoCancel(true);
				
                Uri ringUri;
             
                ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				builder.setContent(remoteViews).setContentIntent(intent)
				.setWhen(System.currentTimeMillis()).setTicker(fd.getShowName()+":"+fd.getLastMsg())
				.setOngoing(false).setAutoCancel(true).setVibrate(new long[]{0, 500})
				.setSound(ringUri, AudioManager.STREAM_MUSIC);
				Notification notification = builder.build();
				// The small icon is set directly on the built notification's icon field rather
				// than through the builder.
				notification.icon = R.drawable.notification_lbs_small;
				notificationManager.notify(WatchNetDefine.SOCKET_NOTIFY_ID, notification);  
			} 
		}

	}

	/**
	 * NET_ERROR_VERIFY_FAIL shows the account dialog, and result 0 completes the move to the new
	 * server; any other result does nothing.
	 */
	private void handleChangeServerPackage(BasePackage pkg){
		if (handleChangeSeverPackage((ChangeSeverRet)pkg) == WatchNetDefine.NET_ERROR_VERIFY_FAIL) {
			if(AppManager.instance().currentActivity()!=null){
				if (AppManager.instance().currentActivity() instanceof AppBaseFragmentActivity) {
					((AppBaseFragmentActivity)AppManager.instance().currentActivity()).showNetErrorDialog("您的账户存在异常，请检查您的账户安全!");
				} else {
					((AppBaseActivity)AppManager.instance().currentActivity()).showNetErrorDialog("您的账户存在异常，请检查您的账户安全!");
				}
			}
			return;
		} else if(handleChangeSeverPackage((ChangeSeverRet)pkg) == 0){
			// On success the phone's friend list is requested, the clock offset is stored, and
			// every pending message is resent.
			Global.setChangeServerSuccess(true);//切换登录服务器成功
			int userId = Integer.parseInt(UserManager.instance().getUserid());
			SendPackageManager.sendGetAppFriendListReqPackage(userId, ChatDbOperationManager.getInstance().getUserAddressVersion(userId));
			String serverTime =  ((ChangeSeverRet) pkg).severTime;
			Date serverDate = DateFormatUtils.parseDate("yyyyMMddHHmmss", serverTime);
			long locationTime = System.currentTimeMillis();
			// The offset is server time minus local time; for example a server time of 12:00:05
			// against a local 12:00:00 gives +5000 ms.
			Global.setCsTimeOffset(serverDate.getTime() - locationTime);
			// Entries leave this list only when their send result (code 2004) arrives, so anything
			// unacknowledged is sent again on each successful server change.
			List<ChatMsg> sendList = ChatDbOperationManager.getInstance().getSendList();
			for(ChatMsg msg : sendList){
				SendPackageManager.sendSendMsgPackage(msg);
			}			
		}	
	}
		
		
	public class PackageHandlerRunnable implements Runnable{

		@Override
		public void run() {
			// Under the lock of the friend-list merge (handlerFriendsRunnable), which runs on its
			// own thread over the same lists.
			synchronized (mManager) {
				// The head is removed only after it has been handled, so a package appended
				// meanwhile is handled in the same run.
				while(mPackages.size()!=0){
					BasePackage pkg = mPackages.get(0);
					SocketMessageReceiver.this.handlerPackages(pkg);
					mPackages.remove(0);
				}
			}
		}
		
	}

}
