// Stand-in for Umeng feedback's FeedbackPush: there is no push channel here, so developer replies only
// arrive through Conversation.sync; this keeps the setting it is given.
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {
    private static final String PREFS = "umeng_feedback";

    private final Context context;

    private FeedbackPush(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FeedbackPush getInstance(Context context) {
        return new FeedbackPush(context);
    }

    public void init(boolean startedFromPush) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("push_init", startedFromPush).commit();
    }
}
