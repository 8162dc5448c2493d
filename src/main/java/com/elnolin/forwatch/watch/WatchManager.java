/*
 * Keeps the process-wide cache of watches bound to the signed-in user, plus a list of watches
 * whose apps are near their deadline. instance() creates the singleton and loads the watches saved
 * for the current mobile number. loadWatchList and loadWatchInfo refresh the cache from the server
 * through DevManageProxy, and loadWatchAppNearDeadline asks AppManageAction about the watches now
 * cached. getWatch, addWatch, removeWatch and the other readers and editors share the same
 * in-memory list, which reaches storage only when save() serializes it. Only instance()
 * synchronizes; no other member locks the lists.
 */
package com.elnolin.forwatch.watch;

import android.content.Context;
import android.util.Base64;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.data.AppNeardl.WatchNeardl;
import com.elnolin.forwatch.data.WatchBindAppList;
import com.elnolin.forwatch.data.WatchInfo;
import com.elnolin.forwatch.data.WatchList;
import com.elnolin.forwatch.data.aes.AESJsonRequest;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.soft.ActionCallbackListener;
import com.elnolin.forwatch.soft.AppManageAction;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.DataKeeper;
import com.elnolin.forwatch.utils.Global;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.ZmStringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class WatchManager {
	/*
	 * 缓存当前登录用户绑定的手表列表
	 */
	
	private static volatile WatchManager instance;

	/**
	 * Kept so each new load cancels the previous request of its kind.
	 */
	private AESJsonRequest<WatchList> mBindWatchListRequest;
	private AESJsonRequest<WatchInfo> mLoadWatchInfoRequest;
	private AESJsonRequest<WatchBindAppList> mBindAppListRequest;
	/**
	 * Created with the object and never reassigned here; every lookup and edit works on this one
	 * list.
	 */
	private ArrayList<WatchInfo> mWatchList = new ArrayList<WatchInfo>();
	/**
	 * Null until first read or set; the getter replaces null with a new empty list.
	 */
	private ArrayList<WatchNeardl> mWatchAppNeaddlList;

	protected WatchManager() {
	}

	/**
	 * Double-checked locking on a volatile field. init() runs on a local before the field is
	 * assigned, so no thread sees a manager whose cache has not been loaded.
	 */
	public static WatchManager instance() {
		if (instance == null) {
			synchronized (WatchManager.class) {
				if (instance == null) {
					WatchManager manager = new WatchManager();
					manager.init();
					instance = manager;
				}
			}
		}
		return instance;
	}

	public ArrayList<WatchNeardl> getWatchAppNeaddlList() {
		if(mWatchAppNeaddlList == null){
			mWatchAppNeaddlList = new ArrayList<WatchNeardl>();
		}
		return mWatchAppNeaddlList;
	}

	public void setWatchAppNeaddlList(
			ArrayList<WatchNeardl> mWatchAppNeaddlList) {
		this.mWatchAppNeaddlList = mWatchAppNeaddlList;
	}
	
	/**
	 * 查询到期应用
	 * @param user
	 */
	public boolean hasNearDeadline(String user) {

		// A null or empty user gives false. Only the first entry with a matching watch id counts:
		// a flag of "1" gives true and any other value false, even if a later entry for the same
		// watch has "1".
		if(!ZmStringUtil.isEmpty(user)){
			for (int i = 0; i < instance().getWatchAppNeaddlList().size(); i++) {
				final WatchNeardl neardl = getWatchAppNeaddlList().get(i);
				if (user.equals(neardl.getWatch_userid())) {
					if ("1".equals(neardl.getNear_deadline())) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True when any entry, for any watch, has the flag "1"; the loop always runs to the end.
	 */
	public boolean hasNearDeadline() {
		boolean bRet = false;

		for (int i = 0; i < instance().getWatchAppNeaddlList().size(); i++) {
			final WatchNeardl neardl = getWatchAppNeaddlList().get(i);
				
			if ("1".equals(neardl.getNear_deadline())) {
				bRet = true;
			}
			
		}
		
		return bRet;
	}
	
	/**
	 * 读取手表列表
	 */
	public void loadWatchList(final ActionCallbackListener<List<WatchInfo>> listener) {
		UserManager userManager = UserManager.instance();
		String mobile = userManager.getMobile();
		String appUserid = userManager.getUserid();
		// Cancels a pending list load so that only the newest callback updates the cache.
		if (mBindWatchListRequest != null) {
			mBindWatchListRequest.cancel();
		}
		mBindWatchListRequest = DevManageProxy.getBindWatchList(mobile, appUserid, new BaseHttpListener<WatchList>() {
			@Override
			public void onSuccess(WatchList data, Response<WatchList> response) {
				// Success needs a positive result and a non-empty list; a positive result with an
				// empty list counts as a failure and empties the cache.
				if (data != null && data.getResult() > 0 && data.getBindList() != null && data.getBindList().size() > 0) {
					// Replaces the whole cache with the server list; it is not persisted until
					// save().
					addAllWatch(data.getBindList(), true);
					if (listener != null) {
						listener.onSuccess(data.getBindList());
					}
				} else {
					clear();
					if (listener != null) {
						// Failures are reported with code "100". For result 0 and message x, a
						// debug build passes "[result=0, msg=x]" and a release build passes "[x]";
						// a release build with no message passes an empty string.
						Integer result = data != null ? data.getResult() : null;
						String msg = null;
						if (data != null) {
							msg = data.getErrMsg();
						}
						String error = "";
						if (Global.isDebug()) {
							error = "[result=" + result + ", msg=" + msg + "]";
						} else {
							if (!ZmStringUtil.isEmpty(msg)) {
								error = "[" + msg + "]";
							}
						}
						listener.onFailure("100", error);
					}
				}
				super.onSuccess(data, response);
			}

			@Override
			public void onFailure(HttpException e, Response<WatchList> response) {
				// In test-HTTP mode a failed request is replaced by 24 made-up watches with ids
				// "0" to "23" and names watch0 to watch23, cached and reported as success.
				if (Global.isTestHttp()) {
					ArrayList<WatchInfo> list = new ArrayList<WatchInfo>();
					for (int i = 0; i < 24; i++) {
						String userid = String.valueOf(i);
						WatchInfo watchInfo = new WatchInfo(userid, "watch" + userid, "1599001352"+i);
						list.add(watchInfo);
					}
					addAllWatch(list, true);
					if (listener != null) {
						listener.onSuccess(list);
					}
				} else {
					clear();
					if (listener != null) {
						// Reports the HTTP status code when the response carries one, otherwise
						// 100, after the cache has been emptied.
						int code = 100;
						if (response != null && response.getHttpStatus() != null) {
							code = response.getHttpStatus().getCode();
						}
						listener.onFailure(String.valueOf(code), "获取数据失败，请检查网络！");
					}
				}
				super.onFailure(e, response);
			}
		});
	}

	/**
	 * 读取手表信息
	 * 
	 * @param watchUserid
	 */
	public void loadWatchInfo(final String watchUserid, final ActionCallbackListener<WatchInfo> listener) {
		UserManager userManager = UserManager.instance();
		String mobile = userManager.getMobile();
		String appUserid = userManager.getUserid();
		if (mLoadWatchInfoRequest != null) {
			mLoadWatchInfoRequest.cancel();
		}
		mLoadWatchInfoRequest = DevManageProxy.getWatchDevInfo(mobile, appUserid, watchUserid,
				new BaseHttpListener<WatchInfo>() {
					@Override
					public void onSuccess(WatchInfo data, Response<WatchInfo> response) {
						if (data != null && data.getResult() > 0) {
							// The requested id is set on the returned info, so addWatch replaces
							// the cached entry with that id.
							data.setUserid(watchUserid);
							
							Log.i("WatchList", "获取手表列表" + data.getWatchMobile());
							addWatch(data);
							if (listener != null) {
								listener.onSuccess(data);
							}
						} else {
							if (listener != null) {
								Integer result = data != null ? data.getResult() : null;
								String msg = null;
								if (data != null) {
									msg = data.getErrMsg();
								}
								// Unlike loadWatchList, a release build passes the bare message
								// without brackets, and a failure leaves the cache as it is.
								String error = "";
								if (Global.isDebug()) {
									error = "[result=" + result + ", msg=" + msg + "]";
								} else {
									if (!ZmStringUtil.isEmpty(msg)) {
										error = msg;
									}
								}
								listener.onFailure("100", error);
							}
						}
						super.onSuccess(data, response);
					}

					@Override
					public void onFailure(HttpException e, Response<WatchInfo> response) {
						// In test-HTTP mode the failure becomes a placeholder watch, named watch
						// plus the id and with an empty number, which is cached and reported as
						// success.
						if (Global.isTestHttp()) {
							WatchInfo watchInfo = new WatchInfo(watchUserid, "watch" + watchUserid, "");
							addWatch(watchInfo);
							if (listener != null) {
								listener.onSuccess(watchInfo);
							}
						} else {
							if (listener != null) {
								int code = 100;
								if (response != null && response.getHttpStatus() != null) {
									code = response.getHttpStatus().getCode();
								}
								listener.onFailure(String.valueOf(code), "获取数据失败，请检查网络！");
							}
						}
						super.onFailure(e, response);
					}
				});
	}

	/**
	 * 读取到期应用列表
	 */
	public void loadWatchAppNearDeadline(final ActionCallbackListener<ArrayList<WatchNeardl>> listener) {
		// Passes the live cached list. On success the returned list replaces the near-deadline
		// list as it is; on failure the old list stays.
		AppManageAction.getWatchNeardl(getAllWatch(), new ActionCallbackListener<ArrayList<WatchNeardl>>() {

			@Override
			public void onSuccess(ArrayList<WatchNeardl> data) {
				WatchManager.this.setWatchAppNeaddlList(data);
				if (listener != null) {
					listener.onSuccess(data);
				}

			}

			@Override
			public void onFailure(String errorEvent, String message) {

				if (listener != null) {
					listener.onFailure(errorEvent, message);
				}
			}
		});
	}

	/**
	 * 读取本地手表列表
	 */
	@Deprecated
	public ArrayList<WatchInfo> getWatchList() {
		return mWatchList;
	}

	/**
	 * 添加本地手表列表
	 */
	@Deprecated
	public void setWatchList(ArrayList<WatchInfo> watchList) {
		addAllWatch(watchList, true);
	}

	/**
	 * 根据手表编号读取手表信息
	 */
	public WatchInfo getWatch(String userid) {
		// Linear search that returns the first entry with this id, or null; userid must not be
		// null because equals is called on it.
		if (mWatchList != null) {
			for (int i = 0; i < mWatchList.size(); i++) {
				WatchInfo info = mWatchList.get(i);
				if (userid.equals(info.getUserid())) {
					return info;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the cache list itself, so any edit by the caller changes the cache.
	 */
	public ArrayList<WatchInfo> getAllWatch() {
		return mWatchList;
	}

	/**
	 * Scans every entry and the last match wins. A non-null mark name, even an empty one, is
	 * preferred over the name; with no match the result is an empty string.
	 */
	public String getNameByWatchUserid(String userid) {
		String watchName = "";

		if (mWatchList != null) {
			for (int i = 0; i < mWatchList.size(); i++) {
				if (mWatchList.get(i).getUserid().equals(userid)) {
					if (mWatchList.get(i).getMarkName() != null) {
						watchName = mWatchList.get(i).getMarkName();
					} else {
						watchName = mWatchList.get(i).getName();
					}

				}
			}
		}

		return watchName;
	}

	/**
	 * 添加手表
	 * 
	 * @param watchInfo
	 */
	public void addWatch(WatchInfo watchInfo) {
		// Removes the first entry with the same id and then appends, so an updated watch moves to
		// the end of the list; watchInfo must not be null.
		removeWatch(watchInfo.getUserid());

		if (mWatchList != null) {
			mWatchList.add(watchInfo);
		}
	}

	/**
	 * 添加多个手表
	 * 
	 * @param watchList
	 */
	public void addAllWatch(ArrayList<WatchInfo> watchList, boolean clear) {
		// A null list leaves the cache untouched even when clear is true; entries are appended
		// without checking for duplicate ids.
		if (watchList != null) {
			if (clear) {
				mWatchList.clear();
			}
			mWatchList.addAll(watchList);
		}

	}

	public void removeWatch(String watchUserid) {
		if (mWatchList != null) {
			for (int i = 0; i < mWatchList.size(); i++) {
				WatchInfo watchInfo = mWatchList.get(i);
				if (watchUserid.equals(watchInfo.getUserid())) {
					// Returns after the first removal, so later entries with the same id stay;
					// removing inside the loop works only because of this return.
					mWatchList.remove(i);
					return;
				}
			}
		}
	}

	public void removeAllWatch() {
		if (mWatchList != null) {
			mWatchList.clear();
		}
	}

	/**
	 * Forgets the pending list request and empties the in-memory cache; the saved copy stays until
	 * save() writes the empty list.
	 */
	public void clear() {
		if (mBindWatchListRequest != null) {
			mBindWatchListRequest = null;
		}
		removeAllWatch();
	}

	public void save() {

		Context context = FWApplication.getContext();
		// Stores the serialized list under the key watch_list in a store named u plus the current
		// mobile, so each account keeps its own copy; a serialization error is only logged.
		if (context != null && mWatchList != null) {
			String user = UserManager.instance().getMobile();
			try {
				String strList = List2String(mWatchList);
				DataKeeper sp = DataKeeper.getInstance(context, "u" + user);
				sp.putString("watch_list", strList);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Without an application context the cache is left as it was. Otherwise the cache is emptied,
	 * then filled from the copy saved for the mobile UserManager reports now; any read or decode
	 * error caught here is logged and leaves the cache empty.
	 */
	public void init() {
		Context context = FWApplication.getContext();
		if (context != null) {
			if (mWatchList == null) {
				mWatchList = new ArrayList<WatchInfo>();
			}
			mWatchList.clear();

			String user = UserManager.instance().getMobile();
			try {
				DataKeeper sp = DataKeeper.getInstance(context, "u" + user);
				String strList = sp.getString("watch_list", "");
				List<WatchInfo> list = String2List(strList);
				if (list != null) {
					mWatchList.addAll(list);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Java-serializes the list and Base64-encodes the bytes, so WatchInfo and everything it holds
	 * must be Serializable; the result is the text that save() stores.
	 */
	public static String List2String(List<WatchInfo> list) throws IOException {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(list);

		String strList = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
		objectOutputStream.close();

		return strList;
	}

	/**
	 * Reverses List2String. The cast is unchecked: a stored object that is not a List fails here,
	 * but a list holding other element types fails only when an element is used.
	 */
	@SuppressWarnings("unchecked")
	public static List<WatchInfo> String2List(String strList) throws StreamCorruptedException, IOException,
	ClassNotFoundException {
		byte[] mobileBytes = Base64.decode(strList.getBytes(), Base64.DEFAULT);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(mobileBytes);
		ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
		List<WatchInfo> list = (List<WatchInfo>) objectInputStream.readObject();
		objectInputStream.close();

		return list;
	}

}
