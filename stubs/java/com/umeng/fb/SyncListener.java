// Stand-in for Umeng feedback's SyncListener: the result of Conversation.sync, on the main looper.
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

    /** Developer replies that arrived in this sync (none without a feedback server). */
    void onReceiveDevReply(List<Reply> replyList);

    /** The user replies this sync marked as sent. */
    void onSendUserReply(List<Reply> replyList);
}
