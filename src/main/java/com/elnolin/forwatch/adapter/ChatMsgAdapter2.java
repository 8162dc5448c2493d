/*
 * Backs the chat message list. Each ChatMsg in the caller's list is drawn by a holder chosen by
 * its view type. All holders inflate one shared row layout and show its left (received) or right
 * (sent) half for text, expression GIFs, voice clips or images, or only the centre line for
 * notices. Rows are recycled through the holder stored as the root view's tag. Voice playback goes
 * through one lazily created inner player. It toggles when the same clip is tapped again, marks
 * clips read and swaps the bubble icon for a frame animation. When a received clip ends, it moves
 * on to the next unread received clip. A map from animation views to message ids lets the player
 * find a message's on-screen view and skip views that have been rebound to another row.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elnolin.forwatch.ImageOptions;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.AccountSettingsActivity;
import com.elnolin.forwatch.activity.ChatActivity;
import com.elnolin.forwatch.activity.FriendDetailActivity;
import com.elnolin.forwatch.activity.StrangerDetailActivity;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatGroup;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.ExpressUtil;
import com.elnolin.forwatch.utils.ZmStringUtil;
import com.elnolin.forwatch.view.ChatImageView;
import com.elnolin.forwatch.view.RoundImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class ChatMsgAdapter2 extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * This is the caller's list itself, not a copy. Every position lookup, including those run
	 * later from click listeners, reads it at that moment, so changes to it must be followed by
	 * notifyDataSetChanged.
	 */
	private List<ChatMsg> mCells;
	private Context mCtx;

	/**
	 * Created on the first playMusic call and set back to null by stop(), which releases its
	 * MediaPlayer. The public isPlaying and rePlay treat null as nothing playing.
	 */
	private PlayVoice playVoice;

	/**
	 * Maps each voice animation ImageView to the id of the message it was last bound to. A
	 * recycled view is put again with its new id, so each key reflects its current binding.
	 * Entries are never removed here.
	 */
	private Map<ImageView, Integer> playVoiceViews = new HashMap<ImageView, Integer>(); // 录音
																						// 动画

	public ChatMsgAdapter2(Context context, List<ChatMsg> cells) {
		mCtx = context;
		mCells = cells;
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return mCells.size();
	}

	@Override
	public Object getItem(int position) {
		return mCells.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when messages are inserted or removed
		// ahead of a row.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Each message reports its own view type, which must lie in 0..ViewType.COUNT-1 for
		// ListView to keep a separate recycle pool per type.
		ChatMsg msg = mCells.get(position);
		return msg.getViewType();
	}

	@Override
	public int getViewTypeCount() {
		return ChatMsg.ViewType.COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatMsg msg = mCells.get(position);

		ViewHolder viewHolder = null;
		// ListView only hands back a convertView from a row of the same view type, so its tagged
		// holder already has the matching subclass.
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case ChatMsg.ViewType.SEND_TEXT:

				viewHolder = new SendTextViewHolder();
				break;
			case ChatMsg.ViewType.SEND_VOICE:

				viewHolder = new SendVoiceViewHolder();
				break;
			case ChatMsg.ViewType.SEND_IMAGE:

				viewHolder = new SendImageViewHolder();
				break;
			case ChatMsg.ViewType.RECV_TEXT:

				viewHolder = new RecvTextViewHolder();
				break;
			case ChatMsg.ViewType.RECV_VOICE:

				viewHolder = new RecvVoiceViewHolder();
				break;
			case ChatMsg.ViewType.RECV_IMAGE:

				viewHolder = new RecvImageViewHolder();
				break;
			case ChatMsg.ViewType.NOTIFY:

				viewHolder = new NotifyViewHolder();
				break;
			// Types not listed here get a bare ViewHolder, whose refresh only touches the nickname
			// row.
			default:
				viewHolder = new ViewHolder();
				break;
			}
		} else {
			// The ViewHolder constructor stores itself as the root view's tag, and this cast
			// depends on that.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Binding runs on every call, fresh or recycled. All per-message state (visibility,
		// listeners, icons) therefore has to be set inside refreshView.
		viewHolder.setData(msg, position);
		return viewHolder.getRootView();

	}

	/**
	 * Loads the avatar into the given view and installs its tap target. For received messages, the
	 * sender is looked up in the current private chat or, in a group, among the public group's
	 * members. Sent messages use the logged-in user's head URL.
	 */
	private void showUserIcon(final ChatMsg msg, ImageView view) {
		ChatFriend fd = null;
		if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
			// ChatActivity.instance must be set whenever rows are bound, because it is read on
			// every bind.
			if (ChatActivity.instance.isPrivateChat()) {
				fd = ChatDbOperationManager.getInstance().mPrivateChat;
			} else {

				fd = ChatDbOperationManager.getInstance().mPublicChat
						.getMemberByUserId(msg.getUserId());
			}
			// An unknown sender is passed to the loader as an empty URI with the head options. A
			// known sender with no icon URL gets the bundled default head.
			if (fd == null) {
				ImageLoader.getInstance().displayImage("", view,
						ImageOptions.getHeadOptions());
			} else if (!ZmStringUtil.isEmpty(fd.getIconUrl())) {
				ImageLoader.getInstance().displayImage(fd.getIconUrl(), view,
						ImageOptions.getHeadOptions());
			} else {
				view.setImageResource(R.drawable.default_head);
			}

		} else {
			ImageLoader.getInstance().displayImage(
					UserManager.instance().getHeadUrl(), view,
					ImageOptions.getHeadOptions());
		}

		// Captured at bind time so the tap handler can fall back to the sender resolved here.
		final ChatFriend friend = fd;
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();

				// Tapping your own avatar opens account settings. For a received message whose
				// sender could not be resolved at bind time, the tap is ignored.
				if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND) {
					intent.setClass(mCtx, AccountSettingsActivity.class);
				} else {
					if (friend == null) {
						return;
					}

					// Integer.parseInt throws NumberFormatException if the stored user id is not a
					// decimal integer. The tap would then fail before any activity starts.
					int userid = Integer.parseInt(UserManager.instance()
							.getUserid());
					intent.putExtra("user_id", userid);

					// Senders found as phone friends open the friend detail screen, which gets
					// only ids. Otherwise the public group member is looked up again at tap time,
					// and the stranger detail screen receives the ChatFriend object.
					ChatFriend fd = ChatDbOperationManager.getInstance()
							.getPhoneFriend(msg.getUserId());
					if (fd == null) {
						// 获得当前公开群
						ChatGroup group = ChatDbOperationManager.getInstance().mPublicChat;

						if (group != null) {
							fd = group.getMemberByUserId(msg.getUserId());
						}
						if (fd != null) {
							intent.putExtra("friend", fd);
							intent.setClass(mCtx, StrangerDetailActivity.class);

						} else {

							// No current group member matched, so the sender resolved when the row
							// was bound is passed instead.
							intent.putExtra("friend", friend);

							intent.setClass(mCtx, StrangerDetailActivity.class);
						}

					} else {

						intent.putExtra("friend_id", msg.getUserId());

						intent.putExtra("groud_id", msg.getGrounpId());

						intent.setClass(mCtx, FriendDetailActivity.class);

					}
				}
				mCtx.startActivity(intent);
			}
		});

	}

	/**
	 * 根据0-最大录音时长的录音长短，计算实际占用的宽度
	 */
	private int memsureVoiceViewWidth(int rcdTime) {
		float f = 0.0f;

		// The width follows a downward parabola peaking at the maximum record time T: f(t) =
		// maxLen - (maxLen - minLen) * ((T - t) / (T - 2))^2. This equals minLen at t = 2 and
		// maxLen at t = T.
		float maxLen = mCtx.getResources().getDimension(R.dimen.chat_max_length);

		float minLen = AbViewUtil.dip2px(mCtx, 60.0f);// 最短长度

		// The record limit arrives in milliseconds and is turned into float seconds, so T keeps
		// any fraction that the callers' integer cap drops.
		float rcdMaxTime = ChatActivity.instance.getRecordMaxTime() / 1000f;

		// Clips of two seconds or less all get the minimum width.
		if (rcdTime > 2) {

			float c = 0.0f;
			float a = 0.0f;
			float b = 0.0f;

			// These coefficients expand the form above: b = -2aT puts the vertex at t = T, and c
			// makes f(2) equal minLen.
			a = (minLen - maxLen) / ((rcdMaxTime - 2) * (rcdMaxTime - 2));
			b = -2 * a * rcdMaxTime;
			c = minLen - 4 * a - 2 * b;

			// Example with minLen 120 px, maxLen 600 px and T = 60 s: a = -480/3364. Then t = 31
			// gives 600 - 480 * (29/58)^2 = 480 px, and t = 60 gives 600 px.
			f = a * rcdTime * rcdTime + b * rcdTime + c;
			// Past t = T the curve falls again instead of exceeding maxLen. Both callers cap
			// rcdTime at the whole-second limit before calling.
			if (f > maxLen) {
				f = maxLen;
			}
		} else {
			f = minLen;

		}

		// Truncated to whole pixels. The callers store the result on the message and apply it as
		// the bubble TextView's width.
		return (int) f;

	}

	/**
	 * Reports only whether the MediaPlayer is running, not the message's playing flag.
	 */
	public boolean isPlaying() {
		if (playVoice != null) {
			return playVoice.isPlay();
		}
		return false;
	}

	/**
	 * Restarts the current clip from its beginning. It does nothing when no player exists or
	 * nothing is playing.
	 */
	public void rePlay() {
		if (playVoice != null) {
			playVoice.rePlay();
		}
	}

	/**
	 * Finds the animation view currently bound to msg by scanning playVoiceViews. It returns null
	 * when no bound row holds that message, and the player accepts a null view.
	 */
	public ImageView getUnpalyMsgView(ChatMsg msg) {

		ImageView view = null;
		Iterator<ImageView> it = playVoiceViews.keySet().iterator();
		while (it.hasNext()) {
			view = it.next();
			Integer id = playVoiceViews.get(view);
			if (id == null) {
				continue;
			} else {
				if (id == msg.getMsgId()) {
					return view;
				}
			}

		}
		return null;
	}

	/**
	 * Returns the first received, unread voice message at or after msgId's position. It returns
	 * null if msgId is not in the list or no such message remains. The starting message is
	 * included in the scan, but playMusic has already marked it read, so auto-play moves forward.
	 */
	public ChatMsg getNextUnplayMsg(int msgId) {

		int prePos = getMsgPos(msgId);
		if (prePos >= 0) {
			for (int i = prePos; i < mCells.size(); i++) {
				ChatMsg msg = mCells.get(i);
				if (msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE) {

					if (msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD) {
						if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
							return msg;

						}
					}
				}

			}
		}
		return null;
	}

	/**
	 * Linear search by message id: the first match wins, and -1 means absent.
	 */
	private int getMsgPos(int msgId) {
		for (int i = 0; i < mCells.size(); i++) {
			ChatMsg msg = mCells.get(i);
			if (msgId == msg.getMsgId()) {
				return i;
			}

		}
		return -1;
	}

	/**
	 * Holds one MediaPlayer reused for every clip, plus the message and view currently playing. It
	 * also receives the completion callback that chains to the next unread clip.
	 */
	private class PlayVoice implements MediaPlayer.OnCompletionListener {
		private MediaPlayer mMediaPlayer;
		/**
		 * The message last started. It is null after a toggle-off, or when auto-play finds nothing
		 * next.
		 */
		private ChatMsg mMsg;
		/**
		 * The view showing the animation. It may be null when the message's row was not bound at
		 * start.
		 */
		private ImageView mView;

		public PlayVoice() {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(this);
		}

		/**
		 * 是否有语音正在播放
		 */
		public boolean isPlay(int msgId) {

			// The msgId argument is unused. The result is true when audio is running or the last
			// message is still flagged as playing.
			return mMediaPlayer.isPlaying()
					|| (mMsg != null && mMsg.isPlayVoice());
		}

		public boolean isPlay() {

			return mMediaPlayer.isPlaying();
		}

		public void play(ChatMsg msg, ImageView view) {

			// Anything already playing is stopped first, so at most one clip sounds at a time.
			boolean wasPlaying = isPlay(msg.getMsgId());
			if (wasPlaying) {
				stop();
			}

			// Tapping the message that is currently playing acts as a toggle: it was stopped above
			// and is now cleared.
			if (wasPlaying && mMsg != null && mMsg.getMsgId() == msg.getMsgId()) {
				// 就是要关闭
				mMsg = null;

			} else {
				// 播放这个新的
				mMsg = msg;
				try {
					// reset() returns the reused player to idle so a new data source can be set
					// after an earlier clip.
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(msg.getData());
					// prepare() is synchronous and loads the file named by the message data on the
					// calling thread.
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					msg.setPlayVoice(true);
					this.mView = view;
					// The view's image is swapped for an animation-list resource and started. A
					// null view still plays the audio, just without the animation.
					if (mView != null) {
						if (msg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
							mView.setImageResource(R.anim.anim_voice_play_left);
						} else {
							mView.setImageResource(R.anim.anim_voice_play_right);
						}
						AnimationDrawable ad = (AnimationDrawable) mView
								.getDrawable();

						if (ad != null) {

							ad.start();
						}
					}

				} catch (Exception e) {
					// Any failure in setup or start is undone through stop(), which clears the
					// message's playing flag. The error is only printed.
					stop();
					e.printStackTrace();
				}
			}
		}

		public void rePlay() {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.seekTo(0);
			}
		}

		/**
		 * Stops the audio and clears the current message's playing flag, but leaves mMsg set so
		 * onCompletion can still read it afterwards.
		 */
		public void stop() {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}

			if (mMsg != null) {
				mMsg.setPlayVoice(false);

				// The static icon is restored only if mView is still bound to this message. A view
				// recycled to another row keeps that row's icon, and a null mView simply finds no
				// entry.
				Integer view = playVoiceViews.get(mView);
				if (view != null) {
					if (view.intValue() == mMsg.getMsgId()) {
						if (mMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
							mView.setImageResource(R.drawable.voice_play_left);
						} else {
							mView.setImageResource(R.drawable.voice_play_right);
						}
					}
				}
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {

			// The frame animation is stopped before stop() swaps in the static icon.
			if (mView != null && mView.getDrawable() instanceof AnimationDrawable) {
				AnimationDrawable ad = (AnimationDrawable) mView.getDrawable();

				if (ad != null) {

					ad.stop();
				}
			}
			stop();

			int msgId = mMsg.getMsgId();

			ChatMsg msg = null;
			// Only received clips chain to the next one. After a sent clip ends, playback just
			// stops.
			if (mMsg.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV) {
				msg = getNextUnplayMsg(msgId);
			}
			if (msg != null) {
				// The next clip's view is null when its row is not bound. playMusic then still
				// marks the message read, refreshes the list and plays without animation.
				ImageView view = getUnpalyMsgView(msg);
				playMusic(msg, view);
			} else {
				// With the message cleared, the next tap on any clip starts that clip instead of
				// toggling.
				mMsg = null;
			}
		}

	}

	/**
	 * Entry point from voice bubbles. It creates the player on first use and marks an unread clip
	 * read in memory and in the database. It then refreshes rows so the unread dot disappears, and
	 * hands over to play, which toggles if the same clip is running.
	 */
	private void playMusic(ChatMsg msg, ImageView view) {

		if (playVoice == null) {
			playVoice = new PlayVoice();

		}

		// 将未读标记为已读
		if (msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD) {
			msg.setMsgState(ChatMsg.MSG_VOICE_READ);
			ChatDbOperationManager.getInstance().updateMsgState(msg);
			notifyDataSetChanged();
		}

		playVoice.play(msg, view);

	}

	/**
	 * Stops and releases the player. The next playMusic then creates a fresh MediaPlayer, since a
	 * released one cannot be reused.
	 */
	public void stop() {
		if (playVoice != null) {
			playVoice.stop();
			playVoice.mMediaPlayer.release();
			playVoice = null;
		}
	}

	/**
	 * Base holder for every row type. It looks up each widget of the single list_chat_item layout,
	 * so subclasses only switch halves and views on and off.
	 */
	class ViewHolder {

		public View rootView;
		public TextView tvSendTime;
		public TextView tvNicname;
		public TextView tvContent_left;
		public TextView tvContent_right;
		public TextView tvTime_left;
		public TextView tvTime_right;
		public GifImageView gvGif_left;
		public GifImageView gvGif_right;
		public ChatImageView ivImage_left;
		public ChatImageView ivImage_right;

		public View leftContent;
		public View rightContent;

		public ImageView ivVoiceCircle;

		public RoundImageView icon_left;
		public RoundImageView icon_right;
		public ImageView msg_state_icon_left;
		public ImageView msg_state_icon_right;

		/**
		 * Set by setData before each refresh. Listeners created in refreshView read this field
		 * when tapped, so they act on whatever message the holder is bound to at that time.
		 */
		public ChatMsg msg;
		public int msgType;
		/**
		 * Side of the row, set by each subclass constructor after super(). The base refresh uses
		 * it to decide whether a nickname may appear.
		 */
		public int isComMsg;

		public ViewHolder() {
			// Inflated without a parent, so layout params declared on the XML root are not
			// applied.
			rootView = mInflater.inflate(R.layout.list_chat_item, null);
			rootView.setTag(this);
			tvSendTime = (TextView) rootView.findViewById(R.id.tv_sendtime);
			tvContent_left = (TextView) rootView
					.findViewById(R.id.tv_chatcontent_left);

			tvContent_right = (TextView) rootView
					.findViewById(R.id.tv_chatcontent_right);
			tvNicname = (TextView) rootView.findViewById(R.id.nicname);
			gvGif_left = (GifImageView) rootView.findViewById(R.id.gv_gif_left);
			gvGif_right = (GifImageView) rootView
					.findViewById(R.id.gv_gif_right);
			leftContent = rootView.findViewById(R.id.rl_recv);
			rightContent = rootView.findViewById(R.id.rl_send_right);
			ivVoiceCircle = (ImageView) rootView
					.findViewById(R.id.iv_voice_circle);
			tvTime_left = (TextView) rootView.findViewById(R.id.rcd_time_left);
			tvTime_right = (TextView) rootView
					.findViewById(R.id.rcd_time_right);
			ivImage_left = (ChatImageView) rootView
					.findViewById(R.id.tv_image_left);
			ivImage_right = (ChatImageView) rootView
					.findViewById(R.id.tv_image_right);

			icon_left = (RoundImageView) rootView
					.findViewById(R.id.chat_head_left);
			icon_right = (RoundImageView) rootView
					.findViewById(R.id.chat_head_right);

			msg_state_icon_left = (ImageView) rootView
					.findViewById(R.id.iv_anim_left);

			msg_state_icon_right = (ImageView) rootView
					.findViewById(R.id.iv_anim_right);

		}

		public View getRootView() {

			return rootView;

		}

		public void setData(ChatMsg msg, int position) {
			this.msg = msg;
			this.msgType = msg.getMsgType();
			refreshView(position);

		}

		/**
		 * 刷新界面
		 */
		public void refreshView(int position) {

			// Nicknames appear only for received messages in a group chat whose setting asks for
			// them. The member lookup uses the public group and falls back to fixed placeholder
			// text. In a private chat the nickname view's visibility is left unchanged here.
			if (isComMsg == ChatMsg.MSG_RECV_TYPE_RECV) {
				if (!ChatActivity.instance.isPrivateChat()) {

					if (ChatActivity.instance.getShowNicname() == ChatFriend.DO_SHOW_NICNAME) {
						tvNicname.setVisibility(View.VISIBLE);
						ChatFriend fd = ChatDbOperationManager.getInstance().mPublicChat
								.getMemberByUserId(msg.getUserId());
						if (fd == null) {
							tvNicname.setText("未命名");
						} else {
							tvNicname.setText(fd.getShowName());
						}
					} else {
						tvNicname.setVisibility(View.GONE);
					}
				}

			}

		}
	}

	/**
	 * 各种类型聊天信息展现对象
	 * 
	 */

	// 发送文字
	private class SendTextViewHolder extends ViewHolder {

		public SendTextViewHolder() {
			super();
			isComMsg = ChatMsg.MSG_RECV_TYPE_SEND;
		}

		@Override
		public void refreshView(int position) {
			super.refreshView(position);

			leftContent.setVisibility(View.GONE);
			rightContent.setVisibility(View.VISIBLE);
			ivVoiceCircle.setVisibility(View.INVISIBLE);

			// The send state drives the icon beside the bubble: normal hides it, and sending shows
			// the loading animation. Any other state shows the tip icon, whose tap resends only
			// when the state is FAIL.
			if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL) {
				msg_state_icon_right.setVisibility(View.INVISIBLE);
			} else if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_SENDING) {

				msg_state_icon_right.setVisibility(View.VISIBLE);
				msg_state_icon_right.setImageResource(R.anim.chat_loading);
				AnimationDrawable animationDrawable = (AnimationDrawable) msg_state_icon_right
						.getDrawable();

				// Starting the animation only when it is not running avoids restarting it each
				// time the same row is rebound.
				if (!animationDrawable.isRunning()) {
					animationDrawable.start();
				}

			} else {

				msg_state_icon_right.setVisibility(View.VISIBLE);
				msg_state_icon_right.setImageResource(R.drawable.fb_msg_tip);
				msg_state_icon_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resend order: hand the message to the chat screen, store the sending
						// state by id, update the in-memory copy, then refresh. The refresh
						// replaces the tip with the loading animation.
						if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL) {
							ChatActivity.instance.justSendMsg(msg);
							ChatDbOperationManager
									.getInstance()
									.updateMsgSendStateByMsgId(
											msg.getMsgId(),
											ChatMsg.MSG_SEND_STATE_SENDING);

							msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);

							notifyDataSetChanged();
						}

					}
				});

			}

			if (msg.getMsgType() == ChatMsg.MSG_TYPE_TEXT) {

				// Text equal to a key of the expression map is drawn as a GIF. The mapped value
				// together with the text selects the resource.
				String c = ChatDbOperationManager.getInstance().mDefaultMap
						.get(msg.getData());

				if (c != null) {

					int nGifId = ExpressUtil.getGifResIdByCharacter(c,
							msg.getData(), mCtx);
					tvContent_right.setVisibility(View.GONE);
					gvGif_right.setVisibility(View.VISIBLE);
					gvGif_right.setImageResource(nGifId);

				} else {
					tvContent_right.setVisibility(View.VISIBLE);
					gvGif_right.setVisibility(View.GONE);

				}
				ivImage_right.setVisibility(View.GONE);
				// The text is set even when the TextView is hidden behind the GIF.
				tvContent_right.setText(msg.getData());
				tvTime_right.setText("");

				tvContent_right.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);

			}

			showUserIcon(msg, icon_right);

			// The time line shows when the message asks for it or when its origin equals the
			// notify constant. In that second case it carries the message data instead of the
			// time.
			if (msg.isShowTime() || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
				tvSendTime.setVisibility(View.VISIBLE);
				if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY) {
					tvSendTime.setText(msg.getStrTime());
				} else {

					tvSendTime.setText(msg.getData());
				}

			} else {
				tvSendTime.setVisibility(View.GONE);

			}

		}

	}

	private class SendVoiceViewHolder extends ViewHolder {
		// 录音 动画
		private ImageView ivVoiceAnim;

		public SendVoiceViewHolder() {
			super();
			isComMsg = ChatMsg.MSG_RECV_TYPE_SEND;
			ivVoiceAnim = (ImageView) getRootView().findViewById(
					R.id.iv_voice_anim_right);
			// Made visible once per holder; this holder never hides it again.
			ivVoiceAnim.setVisibility(View.VISIBLE);

		}

		@Override
		public void refreshView(int position) {
			super.refreshView(position);

			leftContent.setVisibility(View.GONE);
			rightContent.setVisibility(View.VISIBLE);
			ivVoiceCircle.setVisibility(View.INVISIBLE);

			if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL) {
				msg_state_icon_right.setVisibility(View.INVISIBLE);
			} else if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_SENDING) {

				msg_state_icon_right.setVisibility(View.VISIBLE);
				msg_state_icon_right.setImageResource(R.anim.chat_loading);
				AnimationDrawable animationDrawable = (AnimationDrawable) msg_state_icon_right
						.getDrawable();

				animationDrawable.start();

			} else {

				msg_state_icon_right.setVisibility(View.VISIBLE);
				msg_state_icon_right.setImageResource(R.drawable.fb_msg_tip);
				msg_state_icon_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL) {

							ChatActivity.instance.justSendMsg(msg);
							ChatDbOperationManager
									.getInstance()
									.updateMsgSendStateByMsgId(
											msg.getMsgId(),
											ChatMsg.MSG_SEND_STATE_SENDING);

							msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);

							notifyDataSetChanged();
						}

					}
				});

			}

			if (msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE) {

				// The clip length is capped at getRecordMaxTime() in seconds, and the message itself is
				// modified.
				int maxTime = ChatActivity.instance.getRecordMaxTime() / 1000;
				if (msg.getRcdTime() > maxTime) {
					msg.setRcdTime(maxTime);
				}

				// The width is recomputed from the capped seconds, stored on the message and then
				// applied to the bubble. For example, 1 s and 2 s both give the minimum of 60 dp.
				msg.setTextLength(memsureVoiceViewWidth(msg.getRcdTime()));

				tvContent_right.setVisibility(View.VISIBLE);
				tvContent_right.setWidth(msg.getTextLength());

				ivImage_right.setVisibility(View.GONE);
				tvContent_right.setText("");

				gvGif_right.setVisibility(View.GONE);
				tvTime_right.setText(msg.getRcdTime() + "\"");

				// The handler re-reads the list at the bound position when tapped, so it plays
				// whichever message holds that position at that moment.
				tvContent_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ChatMsg chatMsg = mCells.get(position);
						playMusic(chatMsg, ivVoiceAnim);
					}
				});
				// The icon follows the message's playing flag, so a row rebound during playback
				// keeps showing the animation resource.
				if (!msg.isPlayVoice()) {
					ivVoiceAnim.setImageResource(R.drawable.voice_play_right);
				} else {
					ivVoiceAnim
							.setImageResource(R.anim.anim_voice_play_right);
				}

				// Records this view as the current one for the message, so the player can later
				// reset its icon or find it for auto-play.
				playVoiceViews.put(ivVoiceAnim, msg.getMsgId());

			}

			showUserIcon(msg, icon_right);

			if (msg.isShowTime() || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
				tvSendTime.setVisibility(View.VISIBLE);
				if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY) {
					tvSendTime.setText(msg.getStrTime());
				} else {

					tvSendTime.setText(msg.getData());
				}

			} else {
				tvSendTime.setVisibility(View.GONE);

			}

		}

	}

	// 发送图片
	private class SendImageViewHolder extends ViewHolder {
		public SendImageViewHolder() {
			super();
			isComMsg = ChatMsg.MSG_RECV_TYPE_SEND;
		}

		@Override
		public void refreshView(int position) {
			super.refreshView(position);

			leftContent.setVisibility(View.GONE);
			rightContent.setVisibility(View.VISIBLE);
			ivVoiceCircle.setVisibility(View.INVISIBLE);

			if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL) {
				msg_state_icon_right.setVisibility(View.INVISIBLE);
			} else if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_SENDING) {

				msg_state_icon_right.setVisibility(View.VISIBLE);
				msg_state_icon_right.setImageResource(R.anim.chat_loading);
				AnimationDrawable animationDrawable = (AnimationDrawable) msg_state_icon_right
						.getDrawable();

				animationDrawable.start();

			} else {

				msg_state_icon_right.setVisibility(View.VISIBLE);
				msg_state_icon_right.setImageResource(R.drawable.fb_msg_tip);
				msg_state_icon_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (msg.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL) {

							ChatActivity.instance.justSendMsg(msg);
							ChatDbOperationManager
									.getInstance()
									.updateMsgSendStateByMsgId(
											msg.getMsgId(),
											ChatMsg.MSG_SEND_STATE_SENDING);

							msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);

							notifyDataSetChanged();
						}

					}
				});

			}

			if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {

				gvGif_right.setVisibility(View.GONE);
				tvContent_right.setVisibility(View.GONE);
				ivImage_right.setVisibility(View.VISIBLE);
				tvTime_right.setText("");

				// Index of this picture for the preview screen, captured at bind time.
				final int index = msg.getPicMsgIndex();
				ivImage_right.loadImage(msg.getData());

				ivImage_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ChatActivity.instance.goToPreviewActivity(index);
					}
				});

			}

			showUserIcon(msg, icon_right);

			if (msg.isShowTime() || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
				tvSendTime.setVisibility(View.VISIBLE);
				if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY) {
					tvSendTime.setText(msg.getStrTime());
				} else {

					tvSendTime.setText(msg.getData());
				}

			} else {
				tvSendTime.setVisibility(View.GONE);

			}

		}

	}

	// 接受文字
	private class RecvTextViewHolder extends ViewHolder {
		public RecvTextViewHolder() {
			super();
			isComMsg = ChatMsg.MSG_RECV_TYPE_RECV;
		}

		@Override
		public void refreshView(int position) {
			super.refreshView(position);

			rightContent.setVisibility(View.GONE);
			leftContent.setVisibility(View.VISIBLE);
			ivVoiceCircle.setVisibility(View.INVISIBLE);

			if (msg.getMsgType() == ChatMsg.MSG_TYPE_TEXT) {

				// Same expression lookup as on the sent side, checked with containsKey before get.
				if (ChatDbOperationManager.getInstance().mDefaultMap
						.containsKey(msg.getData())) {
					String c = ChatDbOperationManager.getInstance().mDefaultMap
							.get(msg.getData());

					int nGifId = ExpressUtil.getGifResIdByCharacter(c,
							msg.getData(), mCtx);

					tvContent_left.setVisibility(View.GONE);
					gvGif_left.setVisibility(View.VISIBLE);
					gvGif_left.setImageResource(nGifId);

				} else {
					tvContent_left.setVisibility(View.VISIBLE);
					gvGif_left.setVisibility(View.GONE);

				}
				ivImage_left.setVisibility(View.GONE);
				tvContent_left.setText(msg.getData());
				tvTime_left.setText("");

				tvContent_left.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
			}

			showUserIcon(msg, icon_left);

			if (msg.isShowTime() || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
				tvSendTime.setVisibility(View.VISIBLE);
				if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY) {
					tvSendTime.setText(msg.getStrTime());
				} else {

					tvSendTime.setText(msg.getData());
				}

			} else {
				tvSendTime.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Received voice row. It works like the sent one but on the left side, with an unread dot and
	 * a one-second floor on the duration.
	 */
	private class RecvVoiceViewHolder extends ViewHolder {
		private ImageView ivVoiceAnim;

		public RecvVoiceViewHolder() {
			super();
			isComMsg = ChatMsg.MSG_RECV_TYPE_RECV;
			ivVoiceAnim = (ImageView) getRootView().findViewById(
					R.id.iv_voice_anim_left);
			ivVoiceAnim.setVisibility(View.VISIBLE);

		}

		@Override
		public void refreshView(int position) {
			super.refreshView(position);
			rightContent.setVisibility(View.GONE);
			leftContent.setVisibility(View.VISIBLE);

			if (msg.getMsgType() == ChatMsg.MSG_TYPE_VOICE) {

				int maxTime = ChatActivity.instance.getRecordMaxTime() / 1000;
				if (msg.getRcdTime() > maxTime) {
					msg.setRcdTime(maxTime);
				}

				// A clip shorter than one second is shown as one second and gets the minimum
				// width.
				if (msg.getRcdTime() < 1) {
					msg.setRcdTime(1);
				}

				// The circle marks unread clips. playMusic sets the state to read and refreshes,
				// which hides it.
				if (msg.getMsgState() == ChatMsg.MSG_VOICE_UNREAD) {
					ivVoiceCircle.setVisibility(View.VISIBLE);
				} else {
					ivVoiceCircle.setVisibility(View.INVISIBLE);
				}

				msg.setTextLength(memsureVoiceViewWidth(msg.getRcdTime()));

				tvContent_left.setVisibility(View.VISIBLE);
				ivImage_left.setVisibility(View.GONE);
				tvContent_left.setText("");

				gvGif_left.setVisibility(View.GONE);
				tvTime_left.setText(msg.getRcdTime() + "\"");
				tvContent_left.setWidth(msg.getTextLength());

				tvContent_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ChatMsg chatMsg = mCells.get(position);
						playMusic(chatMsg, ivVoiceAnim);

					}
				});

				if (!msg.isPlayVoice()) {
					ivVoiceAnim.setImageResource(R.drawable.voice_play_left);
				} else {
					ivVoiceAnim.setImageResource(R.anim.anim_voice_play_left);
				}

				// Same registration as on the sent side, so auto-play can find this row's view for
				// the next unread clip.
				playVoiceViews.put(ivVoiceAnim, msg.getMsgId());

			}

			showUserIcon(msg, icon_left);

			if (msg.isShowTime() || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
				tvSendTime.setVisibility(View.VISIBLE);
				if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY) {
					tvSendTime.setText(msg.getStrTime());
				} else {

					tvSendTime.setText(msg.getData());
				}

			} else {
				tvSendTime.setVisibility(View.GONE);

			}

		}

	}

	// 接受图片
	private class RecvImageViewHolder extends ViewHolder {
		public RecvImageViewHolder() {
			super();
			isComMsg = ChatMsg.MSG_RECV_TYPE_RECV;
		}

		@Override
		public void refreshView(int position) {
			super.refreshView(position);

			rightContent.setVisibility(View.GONE);
			leftContent.setVisibility(View.VISIBLE);
			ivVoiceCircle.setVisibility(View.INVISIBLE);

			if (msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {

				gvGif_left.setVisibility(View.GONE);
				tvContent_left.setVisibility(View.GONE);
				ivImage_left.setVisibility(View.VISIBLE);
				tvTime_left.setText("");

				final int index = msg.getPicMsgIndex();

				// Tags the image view with the picture index; only the received side does this.
				ivImage_left.setTag(Integer.valueOf(index));
				ivImage_left.loadImage(msg.getData());

				ivImage_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ChatActivity.instance.goToPreviewActivity(index);
					}
				});

			}

			showUserIcon(msg, icon_left);

			if (msg.isShowTime() || msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY) {
				tvSendTime.setVisibility(View.VISIBLE);
				if (msg.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY) {
					tvSendTime.setText(msg.getStrTime());
				} else {

					tvSendTime.setText(msg.getData());
				}

			} else {
				tvSendTime.setVisibility(View.GONE);

			}
		}

	}

	/**
	 * Notice row. Both bubble halves are hidden once in the constructor, and refreshView skips the
	 * base refresh, so only the centre line is used.
	 */
	private class NotifyViewHolder extends ViewHolder {

		public NotifyViewHolder() {

			super();

			leftContent.setVisibility(View.GONE);
			rightContent.setVisibility(View.GONE);

			// 消费点击事件，不做处理
			rootView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

		}

		@Override
		public void refreshView(int position) {

			// Only the text is set from the message data. This holder never changes the line's
			// visibility.
			tvSendTime.setText(msg.getData());

		}

	}
}
