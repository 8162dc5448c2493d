// Stand-in for Umeng feedback's Conversation: the app's feedback thread, kept in preferences. With no
// feedback server, sync() marks the user's replies as sent and reports to its listener on the main looper.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
    private static final String PREFS = "umeng_feedback";
    private static final String KEY = "default_conversation";

    private final Context context;
    private final List<Reply> replies = new ArrayList<Reply>();

    /** Loads the app's default conversation as last stored. */
    public Conversation(Context context) {
        this.context = context.getApplicationContext();
        String json = prefs().getString(KEY, null);
        if (json != null) {
            try {
                JSONArray a = new JSONArray(json);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    replies.add(new Reply(o.getString("content"), o.getString("reply_id"), o.getString("type"),
                            o.getLong("created_at"), o.getString("status")));
                }
            } catch (JSONException e) {
                replies.clear();
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /** All replies, oldest first. */
    public List<Reply> getReplyList() {
        return replies;
    }

    /** Adds the user's reply as not yet sent; sync() sends it. */
    public void addUserReply(String content) {
        replies.add(new Reply(content, UUID.randomUUID().toString(), Reply.TYPE_USER_REPLY,
                System.currentTimeMillis(), Reply.STATUS_NOT_SENT));
        save();
    }

    /** Marks the user's unsent replies as sent now; the listener hears which on the main looper. */
    public void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<Reply>();
        for (Reply r : replies) {
            if (Reply.TYPE_USER_REPLY.equals(r.type) && !Reply.STATUS_SENT.equals(r.status)) {
                r.status = Reply.STATUS_SENT;
                sent.add(r);
            }
        }
        save();
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onReceiveDevReply(new ArrayList<Reply>());
                    listener.onSendUserReply(sent);
                }
            });
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void save() {
        JSONArray a = new JSONArray();
        try {
            for (Reply r : replies) {
                JSONObject o = new JSONObject();
                o.put("content", r.content);
                o.put("reply_id", r.reply_id);
                o.put("type", r.type);
                o.put("created_at", r.created_at);
                o.put("status", r.status);
                a.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs().edit().putString(KEY, a.toString()).commit();
    }
}
