/*
 * Runs a feedback chat on the Umeng feedback library. The agent's default conversation owns the
 * reply list, and ReplyAdapter reads that list on every call instead of copying it, so the screen
 * changes only when notifyDataSetChanged is called. send adds the trimmed text as a local user
 * reply, redraws, then syncs. sync also runs at start and on pull-to-refresh, and both of its
 * callbacks stop the spinner and redraw. Rows use one of two layouts by reply type, and a row
 * shows a progress view while its reply's status is not sent.
 */
package com.elnolin.forwatch.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.R;
import com.elnolin.forwatch.view.TitleBar;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 用户反馈: the default feedback conversation. A typed message is added as the user's reply and
 * synced; each user reply shows a progress until it is sent. Pulling the list down syncs again.
 */
public class FeedbackActivity extends AppBaseActivity {

    private Conversation mConversation;
    private ReplyAdapter mAdapter;
    private SwipeRefreshLayout mRefresh;
    private EditText etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        // Sends what an earlier visit left unsent and fetches the developers' replies.
        sync();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    private void initView() {
        TitleBar mTitleBar = getTitleBar();
        mTitleBar.setTitleBarBackground(R.color.titlebg);
        mTitleBar.setLogo(R.drawable.btn_back);
        mTitleBar.setLogoBackground(R.drawable.btn_common);
        mTitleBar.setTitleText(R.string.umeng_fb_title);
        mTitleBar.setTitleBarGravity(Gravity.LEFT, Gravity.RIGHT);

        // The adapter and send both use this one conversation object, so a reply added here is at
        // once in the list the adapter reads.
        mConversation = new FeedbackAgent(this).getDefaultConversation();

        ListView listView = (ListView) findViewById(R.id.fb_reply_list);
        mAdapter = new ReplyAdapter();
        listView.setAdapter(mAdapter);

        mRefresh = (SwipeRefreshLayout) findViewById(R.id.fb_reply_refresh);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                sync();
            }
        });

        etContent = (EditText) findViewById(R.id.fb_send_content);
        findViewById(R.id.fb_send_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            showToast("反馈内容不能为空！");
            return;
        }
        // Clearing first means a second tap reads an empty field and gets the toast instead of
        // adding the same text twice.
        etContent.setText("");
        mConversation.addUserReply(content);
        // Redraws before syncing so the new reply appears at once, before the sync answers.
        mAdapter.notifyDataSetChanged();
        sync();
    }

    private void sync() {
        mConversation.sync(new SyncListener() {

            @Override
            public void onReceiveDevReply(List<Reply> replyList) {
                // Either callback can end a sync, so each stops the pull-to-refresh spinner and
                // redraws from the conversation's list.
                mRefresh.setRefreshing(false);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSendUserReply(List<Reply> replyList) {
                mRefresh.setRefreshing(false);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private final class ViewHolder {
        private TextView content;
        private TextView date;
        private View progress;
    }

    private class ReplyAdapter extends BaseAdapter {
        /**
         * Built once per adapter and reused for every row, formatting in the device's default
         * locale and time zone.
         */
        private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @Override
        public int getCount() {
            return mConversation.getReplyList().size();
        }

        @Override
        public Object getItem(int position) {
            return mConversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two types match the 0 and 1 of getItemViewType, so a recycled row is only handed back
         * for a reply of the same kind and layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /** 0: the user's reply, 1: the developers' reply. */
        @Override
        public int getItemViewType(int position) {
            return Reply.TYPE_DEV_REPLY.equals(mConversation.getReplyList().get(position).type) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Reply reply = mConversation.getReplyList().get(position);
            boolean isDev = getItemViewType(position) == 1;
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(FeedbackActivity.this).inflate(
                        isDev ? R.layout.fb_dev_reply : R.layout.fb_user_reply, null);
                holder = new ViewHolder();
                holder.content = (TextView) convertView.findViewById(R.id.fb_reply_content);
                holder.date = (TextView) convertView.findViewById(R.id.fb_reply_date);
                holder.progress = convertView.findViewById(R.id.fb_reply_progressBar);
                convertView.setTag(holder);
            } else {
                // The type split guarantees this recycled view was inflated for the same layout,
                // so its holder's views fit this reply.
                holder = (ViewHolder) convertView.getTag();
            }
            holder.content.setText(reply.content);
            // created_at is taken as milliseconds since the epoch, which is what the Date(long)
            // constructor expects.
            holder.date.setText(mFormat.format(new Date(reply.created_at)));
            // findViewById gives null when the inflated layout has no such view, so this check
            // keeps rows without a progress view working.
            if (holder.progress != null) {
                holder.progress.setVisibility(Reply.STATUS_SENT.equals(reply.status) ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }
    }
}
