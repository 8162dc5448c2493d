// Stand-in for Umeng feedback's FeedbackAgent: gives the app's default feedback conversation; there is
// no feedback server, see Conversation.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private static final String PREFS = "umeng_feedback";

    private static Conversation sDefault;

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One conversation object per application, so every screen sees the same replies. */
    public Conversation getDefaultConversation() {
        synchronized (FeedbackAgent.class) {
            if (sDefault == null || sDefault.getContext() != context) {
                sDefault = new Conversation(context);
            }
            return sDefault;
        }
    }

    /** Syncs the default conversation (sends what the user left unsent). */
    public void sync() {
        getDefaultConversation().sync(null);
    }

    /** Developer replies would then be pushed; kept as a setting, since nothing pushes here. */
    public void openFeedbackPush() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("push_open", true).commit();
    }
}
