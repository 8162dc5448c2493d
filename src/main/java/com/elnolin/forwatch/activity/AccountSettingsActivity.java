/*
 * Shows the account settings screen: a list with a tappable avatar header, four rows (nickname,
 * username, clear image cache, clear chat history) and a logout footer. Tapping the avatar starts
 * a chain of steps that each return through onActivityResult. The user picks a gallery image, the
 * system crop activity writes a 150x150 JPEG to the file held in uritempfile, and that file is
 * decoded, compressed and uploaded. UpdateHeadListener then stores the returned URL and shows the
 * new image. The nickname row is rewritten on every onResume, and the destructive actions (clear
 * cache, clear chats, logout) run only after a confirm dialog.
 */
package com.elnolin.forwatch.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.data.SetHead;
import com.elnolin.forwatch.proxy.BaseHttpListener;
import com.elnolin.forwatch.proxy.DevManageProxy;
import com.elnolin.forwatch.receiver.ReLoginReceiver;
import com.elnolin.forwatch.soft.ForwatchAppManager;
import com.elnolin.forwatch.soft.ForwatchLocalApp;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.Log;
import com.elnolin.forwatch.utils.MimeUtil;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.utils.ZmFileUtil;
import com.elnolin.forwatch.utils.ZmImageUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.TitleBar;
import com.elnolin.forwatch.watch.WatchManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AccountSettingsActivity extends AppBaseActivity implements
		OnItemClickListener {

	private static final String TAG = AccountSettingsActivity.class.getName();

	private ListView mListView;
	private List<String> mItemTexts;

	private PartAdapter mAdapter;

	/**
	 * Icons in the same order as the rows in mItemTexts; getView indexes this array by adapter
	 * position, so both must keep the same length (four), or getView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] icons = new int[] {
			/** 修改昵称 **/
			R.drawable.ic_nickname,
			/** 帐号 **/
			R.drawable.ic_phone,
			/** 清除缓存 **/
			R.drawable.ic_clear,
			/** 清除聊天记录 **/
			R.drawable.ic_delete };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run first: it looks up mListView and attaches the header and footer, and
		// initData then sets the adapter on that list; adding headers before setAdapter is what
		// older ListView versions require.
		initView();
		initData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_account_settings;
	}

	private ImageView ivHead;

	private void initView() {

		/** 标题 **/
		TitleBar mTitleBar = getTitleBar();
		mTitleBar.setTitleBarBackground(R.color.titlebg);
		mTitleBar.setLogo(R.drawable.btn_back);
		mTitleBar.setLogoBackground(R.drawable.btn_common);
		mTitleBar.setTitleText("帐户设置");
		mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

		View headerView = LayoutInflater.from(this).inflate(
				R.layout.list_header_account_settings, null);
		ivHead = (ImageView) headerView.findViewById(R.id.iv_head);
		ivHead.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startPhotoActivity();
			}
		});

		/** 更新头像 **/
		String headUrl = UserManager.instance().getHeadUrl();
		if (!ZmStringUtil.isEmpty(headUrl)) {
			ImageLoader.getInstance().displayImage(headUrl, ivHead,
					ImageOptions.getHeadOptions());
		}

		View footerView = LayoutInflater.from(this).inflate(
				R.layout.list_footer_account_settings, null);
		View btnLogout = footerView.findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(new OnClickListener() {

					@Override
					public void onClick(View v) {
						logout();
					}
				}, "确定要退出当前账号？");
			}
		});

		mListView = (ListView) findViewById(R.id.lv_account_settings);
		// Passing false makes the header and footer non-selectable, so they do not act as list
		// rows; the avatar tap is handled by ivHead's own click listener instead.
		mListView.addHeaderView(headerView, null, false);
		mListView.addFooterView(footerView, null, false);
		mListView.setOnItemClickListener(this);
		mListView.setHeaderDividersEnabled(false);
	}

	private void initData() {
		mItemTexts = new ArrayList<String>();
		mItemTexts.add(UserManager.instance().getNickname());
		mItemTexts.add(UserManager.instance().getUsername());
		mItemTexts.add("清除缓存");
		mItemTexts.add("清空所有聊天记录");

		mAdapter = new PartAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		// onResume always follows onCreate, so mItemTexts and mAdapter already exist here;
		// rereading the nickname picks up a change made in AlterNicknameActivity, which is started
		// without waiting for a result.
		setupNickname(UserManager.instance().getNickname());
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions include the header view, so list row i arrives as i + 1: 1 is the nickname
		// row, 2 the username row (no action), 3 clear cache and 4 clear chat records.
		switch (position) {
		case 0:
			startPhotoActivity();
			break;
		case 1:
			startAlterNicknameActivity();
			break;
		case 3:
			showDialog(new OnClickListener() {

				@Override
				public void onClick(View v) {
					clearCache();
				}
			}, "确定清除FWatch本地的所有缓存数据？");
			break;
		case 4:
			showDialog(new OnClickListener() {

				@Override
				public void onClick(View v) {
					clearChatsRecord();
				}
			}, "确定清除FWatch本地的所有聊天记录？");
			break;
		default:
			break;
		}
	}

	/**
	 * Request codes let onActivityResult tell which step returned: first the album pick, then the
	 * crop.
	 */
	public final static int REQUEST_CODE_ALBUM = 0;
	public final static int REQUEST_CODE_SYSTEM_CROP = 1;
	public final static int REQUEST_CODE_ALTER_NICKNAME = 2;

	/**
	 * 跳转到系统图库
	 */
	private void startPhotoActivity() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			// 如果朋友们要限制上传到服务器的图片类型时可以直接写如：image/jpeg 、 image/png等的类型
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_CODE_ALBUM);
		} catch (ActivityNotFoundException anf) {
			showToast("没有找到照片");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Album result: the picked Uri is turned into a file path, and only a non-empty path moves
		// on to cropping.
		if (REQUEST_CODE_ALBUM == requestCode) {
			if (RESULT_OK == resultCode) {
				String currentFilePath = null;
				Uri uri = data.getData();
				currentFilePath = PathUtils.getImageAbsolutePath(this, uri);
				if (!TextUtils.isEmpty(currentFilePath)) {
					startSystemCropActivity(currentFilePath);
				} else {
					showToast("未在存储卡中找到这个文件");
				}
			}
		} else if (REQUEST_CODE_SYSTEM_CROP == requestCode) {
			if (RESULT_OK == resultCode) {
				Bitmap bmap = null;
				InputStream in = null;
				try {
					in = getContentResolver().openInputStream(uritempfile);
					bmap = BitmapFactory.decodeStream(in);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					ZmFileUtil.closeQuietly(in);
				}
				// If the file cannot be opened, or cannot be decoded, bmap stays null and is still
				// passed on; uploadHead stops with a toast when compressBitmap returns null.
				uploadHead(bmap);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null when the Uri has no authority; otherwise it queries the "_data" column and
	 * reads it from the first row of the cursor.
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (!TextUtils.isEmpty(uri.getAuthority())) {
			String[] projection = { "_data" };
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow("_data");
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	private void startSystemCropActivity(String filePath) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP"); // 设置裁切的资源
			String type = MimeUtil.getMIMEType(new File(filePath));
			// Gives the crop activity a file Uri for the picked image, with a MIME type derived
			// from the file by MimeUtil.
			intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
			/*
			 * crop为true是设置在开启的intent中设置显示的view可以剪裁
			 */
			intent.putExtra("crop", "true");
			// An aspect of 1:1 with an output of 150x150 gives a square avatar; scale and
			// scaleUpIfNeeded let the crop app enlarge images smaller than that.
			intent.putExtra("aspectX", 1); // 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150); // 输出图片大小
			intent.putExtra("outputY", 150);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// Fixed path, so each crop overwrites small.jpg; the same Uri object is read back when
			// the crop result arrives.
			uritempfile = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uritempfile);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, REQUEST_CODE_SYSTEM_CROP);

		} catch (ActivityNotFoundException anf) {
			showToast("图片无法裁剪");
		}
	}

	private Uri uritempfile;

	private void uploadHead(final Bitmap bmap) {
		// 50 * 1024L = 51200 is the size limit passed to compressBitmap; a null result aborts
		// before any request is sent.
		final Bitmap img = ZmImageUtil.compressBitmap(bmap, 50 * 1024L);
		if (img == null) {
			showToast("图片解析失败");
			return;
		}
		String appUserid = UserManager.instance().getUserid();
		// The current user id fills both id arguments, with "app" as the third argument.
		DevManageProxy.uploadHead(appUserid, appUserid, "app",
				img, new UpdateHeadListener(img));
	}

	/**
	 * Keeps the compressed bitmap so that, on success, the header can show it directly instead of
	 * downloading the image from the returned URL.
	 */
	private class UpdateHeadListener extends BaseHttpListener<SetHead> {

		private Bitmap bmap;

		public UpdateHeadListener(Bitmap bmap) {
			this.bmap = bmap;
		}

		@Override
		public void onStart(AbstractRequest<SetHead> request) {
			showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(SetHead data, Response<SetHead> response) {
			hideProgressDialog();
			// The server must report a result above zero; a null body or a result of zero or less
			// shows the parse-failure toast, even though the request itself succeeded.
			if (data != null && data.getResult() > 0) {
				String url = data.getHeadUrl();
				UserManager.instance().setHeadUrl(url);
				ivHead.setImageBitmap(bmap);
				saveHead(url, bmap);
				showToast("上传头像成功！");
			} else {
				showToast("解析数据失败！");
			}
			super.onSuccess(data, response);
		}

		private void saveHead(String url, Bitmap bmap) {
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
			// When the connection succeeded the response is only logged; when it did not, the
			// upload-failed toast is shown.
			if (response.isConnectSuccess()) {
				Log.i(TAG, "uploadHead.onEnd():" + response.toString());
			} else {
				showToast("上传头像失败！");
			}
			super.onEnd(response);
		}
	}

	private void startAlterNicknameActivity() {
		Intent intent = new Intent(this, AlterNicknameActivity.class);
		startActivity(intent);
	}

	/**
	 * Index 0 is always the nickname row; removing and then re-inserting keeps the list at four
	 * entries before the adapter refreshes.
	 */
	private void setupNickname(String nickname) {
		mItemTexts.remove(0);
		mItemTexts.add(0, nickname);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 清除缓存
	 */
	private void clearCache() {
		// Closes the confirmation dialog opened by the two-argument showDialog before clearing
		// both image loader caches.
		hideDialog();
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		Toast.makeText(this, "清除成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 清除聊天记录
	 */
	private void clearChatsRecord() {
		/** 清除所有聊天数据 **/
		ChatDbOperationManager.getInstance().clearAllHistoryMsg();
		hideDialog();
		Toast.makeText(this, "清除成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 退出登录
	 */
	private void logout() {
		/** 清除手表相关数据 **/
		WatchManager.instance().clear();
		// The watch and app singletons are cleared first; then the token and password are blanked
		// and saved before relogin runs, so the login screen starts without stored credentials.
		ForwatchAppManager.instance().clear();
		ForwatchLocalApp.instance().clear();
		ForwatchMoreApp.instance().clear();
		/** 清除帐号信息 **/
		UserManager.instance().setToken("");
		UserManager.instance().setPassword("");
		UserManager.instance().save();
		/** 重新更新登录界面 **/
		ReLoginReceiver.relogin();
	}

	/**
	 * Caches the row's views and is stored as the row's tag, so recycled rows skip findViewById.
	 */
	private final class ViewHolder {

		public ImageView icon;
		private TextView name;
		private View divider;
		private View divider2;
	}

	private class PartAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards against a call made before initData has built the list.
			return mItemTexts == null ? 0 : mItemTexts.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemTexts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when the ListView has no recycled view to offer;
			// otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(AccountSettingsActivity.this)
						.inflate(R.layout.listitem_account_setting, null);

				holder = new ViewHolder();

				holder.divider = convertView.findViewById(R.id.divider);
				holder.divider2 = convertView.findViewById(R.id.divider2);

				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);

				holder.name = (TextView) convertView
						.findViewById(R.id.itemtext);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			boolean isShowDivider = false;

			if (isShowDivider) {
				holder.divider.setVisibility(View.VISIBLE);
				holder.divider2.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.GONE);
				holder.divider2.setVisibility(View.GONE);
			}

			holder.icon.setImageResource(icons[position]);

			holder.name.setText(mItemTexts.get(position));

			return convertView;
		}
	}

	/**
	 * Update notice: the positive button finishes this activity, and the negative button only
	 * dismisses the dialog.
	 */
	public void showDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("新版本：")
				.setMessage("FWatch新版本来了，更多精彩等你来体验！")
				.setPositiveButton("现在升级", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton("以后再说", null).show();
		
        // 通过反射获取AlertController中的按钮，以修改按钮文字颜色
        try
        {
            // Reflection reads AlertDialog's private mAlert and the controller's button fields to
            // recolor the buttons; if a field name is absent on the running platform,
            // NoSuchFieldException is caught and the default colors remain.
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true); 
            Object mAlertController = mAlert.get(alertDialog);

            Field mButtonPositive = mAlertController.getClass().getDeclaredField("mButtonPositive");
            mButtonPositive.setAccessible(true);
            
            Field mButtonNegative = mAlertController.getClass().getDeclaredField("mButtonNegative");
            mButtonNegative.setAccessible(true);

            Button mButtonPositiveButton = (Button) mButtonPositive.get(mAlertController);
            Button mButton = (Button) mButtonNegative.get(mAlertController);

            mButtonPositiveButton.setTextColor(getResources().getColor(R.color.titlebg));
            mButton.setTextColor(getResources().getColor(R.color.whitesmoke4));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        }

	}

}
