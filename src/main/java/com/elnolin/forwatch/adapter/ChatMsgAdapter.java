/*
 * Binds a list of chat messages to one row layout that holds both a left (received) and a right
 * (sent) bubble, and shows one side while hiding the other for each message. getView reuses or
 * inflates a row, works out a voice message's bubble width, then calls setViewProperty. That
 * method picks text, emoticon GIF, picture or voice views by message type and wires the click
 * handlers. Picture taps are forwarded to the Handler given to the constructor, voice taps go to
 * playMusic on one shared MediaPlayer, and a failed send can be retried from its status icon. The
 * message list is held by reference, so changes its owner makes appear after notifyDataSetChanged.
 */
package com.elnolin.forwatch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.elnolin.forwatch.socket.SendPackageManager;
import com.elnolin.forwatch.talk.ChatDbOperationManager;
import com.elnolin.forwatch.talk.ChatFriend;
import com.elnolin.forwatch.talk.ChatMsg;
import com.elnolin.forwatch.user.UserManager;
import com.elnolin.forwatch.utils.AbViewUtil;
import com.elnolin.forwatch.utils.ExpressUtil;
import com.elnolin.forwatch.view.ChatImageView;
import com.elnolin.forwatch.view.ChatImageView.ImageLoadComplete;
import com.elnolin.forwatch.view.RoundImageView;

import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class ChatMsgAdapter extends BaseAdapter {

	private Context mCtx;
	/**
	 * Held by reference, not copied; the click listeners re-read it by position when tapped, so
	 * they see the list as it is at that moment.
	 */
	private List<ChatMsg> mCells;
	private LayoutInflater mInflater;
    /**
     * One player shared by all rows, so starting a clip stops whichever clip was playing.
     */
    private MediaPlayer mMediaPlayer = new MediaPlayer();
        
    /**
     * Receives a Message whose arg1 is the picture index when a picture bubble is tapped; it must
     * be non-null before any such tap.
     */
    private Handler mHandler = null;
    
    /**
     * Cached on each row as its tag, so getView can rebind a recycled row without repeating
     * findViewById.
     */
    static class ViewHolder{
        public TextView tvSendTime;
        
        //left 
        public TextView tvContent_left;
        public TextView tvTime_left;
        public GifImageView gvGif_left;        
        public ChatImageView ivImage_left;        
        public View leftContent;
        public ImageView msg_state_icon_left;
        public RoundImageView icon_left;
        
        //right
        public TextView tvContent_right;
        public TextView tvTime_right;
        public GifImageView gvGif_right;       
        public ChatImageView ivImage_right;
        public View rightContent;
        public ImageView msg_state_icon_right;
        public RoundImageView icon_right;
        
        public int isComMsg;
        public int msgType;
    }
	
    public ChatMsgAdapter(Context context,List<ChatMsg>mCells,Handler handler) {
    	this.mCtx = context;
    	this.mCells = mCells;
    	this.mInflater = LayoutInflater.from(context);
    	mHandler = handler;
    }
    
	@Override
	public int getCount() {
		return mCells.size();
	}

	@Override
	public Object getItem(int position) {
		return  mCells.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates the combined row with no parent and stores a filled ViewHolder as its tag. The
	 * message passed in only sets isComMsg and msgType; all visible content is set later by
	 * setViewProperty.
	 */
	private View createView(ChatMsg msg){
		int isRecv = msg.getMsgComeFrom();
        View v = mInflater.inflate(R.layout.list_chat_item, null);
        ViewHolder holder = new ViewHolder();
        
        holder.tvSendTime   = (TextView) v.findViewById(R.id.tv_sendtime);
        holder.tvContent_left = (TextView) v.findViewById(R.id.tv_chatcontent_left);
        holder.tvContent_right = (TextView) v.findViewById(R.id.tv_chatcontent_right);
        holder.gvGif_left = (GifImageView) v.findViewById(R.id.gv_gif_left);
        holder.gvGif_right = (GifImageView) v.findViewById(R.id.gv_gif_right);
        holder.leftContent = v.findViewById(R.id.rl_recv);
        holder.rightContent = v.findViewById(R.id.rl_send_right);
        holder.tvTime_left = (TextView) v.findViewById(R.id.rcd_time_left);
        holder.tvTime_right = (TextView) v.findViewById(R.id.rcd_time_right);
        holder.ivImage_left = (ChatImageView) v.findViewById(R.id.tv_image_left);
        holder.ivImage_right = (ChatImageView) v.findViewById(R.id.tv_image_right);
        holder.isComMsg = isRecv;
        holder.msgType = msg.getMsgType();
        holder.icon_left = (RoundImageView)v.findViewById(R.id.chat_head_left);
        holder.icon_right = (RoundImageView)v.findViewById(R.id.chat_head_right);
        holder.msg_state_icon_left = (ImageView)v.findViewById(R.id.iv_anim_left);
        holder.msg_state_icon_right = (ImageView)v.findViewById(R.id.iv_anim_right);
        v.setTag(holder);
        return v;
	}
	
	/**
	 * For received messages, the sender's info comes from the current private chat, or in a group
	 * chat from the member with the message's user id. ChatActivity.instance must exist and that
	 * lookup must return a member, otherwise getIconUrl is called on null. Sent messages use the
	 * logged-in user's head URL.
	 */
	private void showUserIcon(ChatMsg itemCell,ImageView v){
		ChatFriend info = null;
		if(itemCell.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV){
			if(ChatActivity.instance.isPrivateChat()){
				info = ChatDbOperationManager.getInstance().mPrivateChat;
			}else{
				info = ChatDbOperationManager.getInstance().mPublicChat.getMemberByUserId(itemCell.getUserId());;
			}
			ImageLoader.getInstance().displayImage(info.getIconUrl(), v,ImageOptions.getHeadOptions());
		}else{
			ImageLoader.getInstance().displayImage(UserManager.instance().getHeadUrl(), v,ImageOptions.getHeadOptions());
		}
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int userid =0;
				Intent intent = new Intent();
				// Tapping your own avatar opens account settings. Any other avatar opens the
				// friend detail screen with your own id, which must parse as an int, plus the
				// sender id and the group id.
				if(itemCell.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND){
					intent.setClass(mCtx, AccountSettingsActivity.class);
				}else{
					userid = Integer.parseInt(UserManager.instance().getUserid());
					intent.putExtra("user_id", userid);
					intent.putExtra("friend_id", itemCell.getUserId());
					intent.putExtra("groud_id", itemCell.getGrounpId());
					intent.setClass(mCtx, FriendDetailActivity.class);
				}
				mCtx.startActivity(intent);
			}
		});		
	}
	/**
	 * Sets every view of the row for the message at the given position. It also resets each
	 * property another message type might have changed, because a recycled row keeps whatever
	 * state it had for the message it showed before.
	 */
	private void setViewProperty(final int postion,ViewHolder holder) throws IOException{
		ChatMsg itemCell = mCells.get(postion);
		if(itemCell.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV){
			//接收到的信息
			holder.rightContent.setVisibility(View.GONE);
			holder.leftContent.setVisibility(View.VISIBLE);
			if(itemCell.getMsgType() == ChatMsg.MSG_TYPE_TEXT){
				//如果是gif表情
				if(ChatDbOperationManager.getInstance().mDefaultMap.containsKey(itemCell.getData())){
					String strXmlFileName = ChatDbOperationManager.getInstance().mDefaultMap.get(itemCell.getData());
					int nGifId = ExpressUtil.getGifResIdByCharacter(strXmlFileName, itemCell.getData(), mCtx);
					holder.tvContent_left.setVisibility(View.GONE);
					holder.gvGif_left.setVisibility(View.VISIBLE);
					holder.gvGif_left.setImageResource(nGifId);
				}else{
					holder.tvContent_left.setVisibility(View.VISIBLE);
					holder.gvGif_left.setVisibility(View.GONE);
				}
				holder.ivImage_left.setVisibility(View.GONE);
				holder.tvContent_left.setText(itemCell.getData());
				holder.tvTime_left.setText("");
				// Clears the voice icon, click listener and minimum width that a recycled voice
				// row may have left behind.
				holder.tvContent_left.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				holder.tvContent_left.setOnClickListener(null);
				holder.tvContent_left.setMinWidth(0);
				holder.tvContent_left.setMaxWidth(mCtx.getResources().getDimensionPixelSize(R.dimen.chat_text_width));
			}else if(itemCell.getMsgType() == ChatMsg.MSG_TYPE_PIC){
				holder.gvGif_left.setVisibility(View.GONE);
				holder.tvContent_left.setVisibility(View.GONE);
				holder.ivImage_left.setVisibility(View.VISIBLE);
				holder.tvTime_left.setText("");
				int index = itemCell.getPicMsgIndex();
				Log.i("adapter set tag",Integer.toString(index));					
				// The picture index is stored in the view's tag, so the shared click code below
				// can read it back at tap time.
				holder.ivImage_left.setTag(index);
				holder.ivImage_left.loadImage(itemCell.getData());
				holder.ivImage_left.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
	                     // The what field stays 0 and only arg1 carries the index, so the Handler
	                     // tells pictures apart by arg1 alone.
	                     Message m = new Message();
	                     m.arg1 = (Integer)arg0.getTag();
	                 	 Log.i("adapter send message",Integer.toString(m.arg1));					
	                     mHandler.sendMessage(m);
					}
				});
			}else{
				holder.tvContent_left.setVisibility(View.VISIBLE);
				holder.ivImage_left.setVisibility(View.GONE);
				holder.tvContent_left.setText("");
				holder.gvGif_left.setVisibility(View.GONE);
				// Shows the record time followed by a double-quote mark; for example, a record
				// time of 5 shows as 5".
				holder.tvTime_left.setText(itemCell.getRcdTime() + "\"");
				// getTextLength returns the width that getView stored just before calling this
				// method.
				holder.tvContent_left.setWidth(itemCell.getTextLength());
				holder.tvContent_left.setWidth(itemCell.getTextLength());
				holder.tvContent_left.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_play_left,0,0,0);
				holder.tvContent_left.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Re-reads the message at click time instead of capturing itemCell, so the
						// row plays whatever now sits at that position.
						ChatMsg curCell = mCells.get(postion);
						playMusic(curCell.getData(),curCell.getMsgId());
					}
				});
			}
			showUserIcon(itemCell, holder.icon_left);
		}else if(itemCell.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_SEND){
			holder.leftContent.setVisibility(View.GONE);
			holder.rightContent.setVisibility(View.VISIBLE);
			// For normal sends the status icon is INVISIBLE rather than GONE, so it still takes up
			// its space in the layout.
			if(itemCell.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL){
				holder.msg_state_icon_right.setVisibility(View.INVISIBLE);
			}else{
				if(itemCell.getMsgSendState() == ChatMsg.MSG_SEND_STATE_SENDING){
					holder.msg_state_icon_right.setVisibility(View.VISIBLE);
					holder.msg_state_icon_right.setOnClickListener(null);
					// The loading resource has to be an animation list, or the cast to
					// AnimationDrawable fails; the animation does not start by itself, so it is
					// started here.
					holder.msg_state_icon_right.setImageResource(R.anim.loading);
					AnimationDrawable animationDrawable = (AnimationDrawable)holder.msg_state_icon_right.getDrawable();
					animationDrawable.start();
				}else{
					// Any state other than normal or sending shows the warning icon, but the click
					// only does something when the state is fail.
					holder.msg_state_icon_right.setVisibility(View.VISIBLE);
					holder.msg_state_icon_right.setImageResource(R.drawable.fb_msg_tip);
					holder.msg_state_icon_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatMsg curCell = mCells.get(postion);
							if(curCell.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL){
								// Resends the same message, then marks it as sending in the
								// database and in memory before refreshing. The row then redraws
								// with the loading animation, and a second tap is ignored.
								SendPackageManager.sendSendMsgPackage(curCell);
								ChatDbOperationManager.getInstance().updateMsgSendStateByMsgId(curCell.getMsgId(), ChatMsg.MSG_SEND_STATE_SENDING);
								curCell.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
								notifyDataSetChanged();
							}
						}
					});
				}
			}
			if(itemCell.getMsgType() == ChatMsg.MSG_TYPE_TEXT){
				//如果是gif表情
				if(ChatDbOperationManager.getInstance().mDefaultMap.containsKey(itemCell.getData())){
					String strXmlFileName = ChatDbOperationManager.getInstance().mDefaultMap.get(itemCell.getData());
					int nGifId = ExpressUtil.getGifResIdByCharacter(strXmlFileName, itemCell.getData(), mCtx);
					holder.tvContent_right.setVisibility(View.GONE);
					holder.gvGif_right.setVisibility(View.VISIBLE);
					holder.gvGif_right.setImageResource(nGifId);
				}else{
					holder.tvContent_right.setVisibility(View.VISIBLE);
					holder.gvGif_right.setVisibility(View.GONE);
				}
				holder.ivImage_right.setVisibility(View.GONE);
				holder.tvContent_right.setText(itemCell.getData());
				holder.tvTime_right.setText("");
				holder.tvContent_right.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
				holder.tvContent_right.setOnClickListener(null);
				holder.tvContent_right.setMinWidth(0);
				holder.tvContent_right.setMaxWidth(mCtx.getResources().getDimensionPixelSize(R.dimen.chat_text_width));
			}else if(itemCell.getMsgType() == ChatMsg.MSG_TYPE_PIC){
				holder.gvGif_right.setVisibility(View.GONE);
				holder.tvContent_right.setVisibility(View.GONE);
				holder.ivImage_right.setVisibility(View.VISIBLE);
				holder. tvTime_right.setText("");
				int index = itemCell.getPicMsgIndex();
				Log.i("adapter set tag",Integer.toString(index));					
				holder.ivImage_right.setTag(index);
				holder.ivImage_right.loadImage(itemCell.getData());
				holder.ivImage_right.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
	                     Message m = new Message();
	                     m.arg1 = (Integer)arg0.getTag();
	                 	 Log.i("adapter send message",Integer.toString(m.arg1));					
	                     mHandler.sendMessage(m);
					}
				});
				// When the picture finishes loading, the list is refreshed so it redraws with the
				// loaded image in place.
				holder.ivImage_right.setLoadCb(new ImageLoadComplete() {
					@Override
					public void ImageLoadOK() {
						notifyDataSetChanged();
					}
				});
			}else{
				holder.tvContent_right.setVisibility(View.VISIBLE);
				holder.tvContent_right.setWidth(itemCell.getTextLength());
				holder.ivImage_right.setVisibility(View.GONE);
				holder.tvContent_right.setText("");
				holder.gvGif_right.setVisibility(View.GONE);
				holder.tvTime_right.setText(itemCell.getRcdTime() + "\"");
				if(itemCell.getMsgComeFrom() == ChatMsg.MSG_RECV_TYPE_RECV){
					holder.tvContent_right.setCompoundDrawablesWithIntrinsicBounds(R.drawable.voice_play_left,0,0,0);
				}else{
					holder.tvContent_right.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.voice_play_right,0);
				}
				holder.tvContent_right.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.voice_play_right,0);
				holder.tvContent_right.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ChatMsg curCell = mCells.get(postion);
						playMusic(curCell.getData(),curCell.getMsgId());
					}
				});
			}
			showUserIcon(itemCell, holder.icon_right);
		}else{
			// Messages that are neither received nor sent hide both bubbles and put the message
			// data into the time row.
			holder.leftContent.setVisibility(View.GONE);
			holder.rightContent.setVisibility(View.GONE);
			holder.tvSendTime.setText(itemCell.getData());
		}
			
		// The time row is shown when the message asks for a timestamp, or when its come-from value
		// equals MSG_TYPE_NOTIFY. In that second case the row shows the message data instead of
		// the time string.
		if(itemCell.isShowTime() || itemCell.getMsgComeFrom() == ChatMsg.MSG_TYPE_NOTIFY){
			holder.tvSendTime.setVisibility(View.VISIBLE);
			if(itemCell.getMsgComeFrom() != ChatMsg.MSG_TYPE_NOTIFY){
				holder.tvSendTime.setText(itemCell.getStrTime());
			}else{
				holder.tvSendTime.setText(itemCell.getData());
			}
		}else{
			holder.tvSendTime.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A recycled row is reused no matter which side or type it last showed, because
	 * setViewProperty sets the visibility of both sides every time.
	 */
	@Override
	public View getView(final int postion, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ChatMsg cell = mCells.get(postion);
		if(convertView ==  null){
			convertView = createView(cell);
			holder = (ViewHolder)convertView.getTag();
			if(cell.getMsgType() == ChatMsg.MSG_TYPE_PIC){
        		Log.i("chat adapter", "new pic");
        	}
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Voice bubble width grows with record time along a downward parabola y = a*x*x + b*x + c,
		// with its vertex at the maximum record time T. It gives c at x = 0 and the maximum width
		// at x = T. Example: with widths of 20 and 200 px and T = 60, a = -180/3600 = -0.05 and b
		// = 6, so x = 30 gives -45 + 180 + 20 = 155 px. The result is stored on the message for
		// setViewProperty to read.
		if(cell.getMsgType() == ChatMsg.MSG_TYPE_VOICE){
		    //最大长度
		    float fScreenWidth = AbViewUtil.dip2px(mCtx,200.f);
		    //最小长度
		    float fMinScreenWidth = AbViewUtil.dip2px(mCtx,20.f);
		    //录音最长时间
		    float fRcdMaxTime = ChatActivity.instance.getRecordMaxTime() / 1000.f;		    
		    int   nRcdTime = cell.getRcdTime();
		    //构造的一个二次方程,使长度随着时间的变化而变化,y = ax2 + bx + c;c = 最小长度
		    float c = fMinScreenWidth;
		    //x = fRcdMaxTime 时为顶点,y = 最大长度
		    float a = (fMinScreenWidth - fScreenWidth) / (fRcdMaxTime * fRcdMaxTime);
		    float b = -2 * a * fRcdMaxTime;
		    float y = nRcdTime * nRcdTime * a + nRcdTime * b + c;
		    cell.setTextLength((int)y);
		}
		
		// An IOException during binding is only printed, and the row is still returned as far as
		// it was set.
		try {
			setViewProperty(postion,holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Id of the clip now playing, or -1 when nothing is playing; it lets a second tap on the same
	 * message act as stop.
	 */
	private int mCurMsgId = -1; 

	/**
	 * Toggles playback: any current clip is stopped and the player is reset. A different message
	 * id then loads and plays its file synchronously, while the same id leaves the player idle and
	 * clears mCurMsgId. Example: tap A plays A, tap A again stops it, tap B plays B.
	 */
	private void  playMusic(String fileName,int msgId){
		 try{
            if(mMediaPlayer.isPlaying()){
            	mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            if(mCurMsgId != msgId){
                mMediaPlayer.setDataSource(fileName);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mCurMsgId = msgId;
            }else{
            	mCurMsgId = -1;
            }
            // When a clip finishes on its own the id is cleared, so the next tap on that message
            // plays it again instead of counting as a stop.
            mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mp) {
	            	mCurMsgId = -1;
	            }
            });
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	}
	
}
