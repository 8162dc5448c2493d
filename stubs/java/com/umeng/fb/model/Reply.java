// Stand-in for Umeng feedback's Reply: one message of a feedback conversation.
package com.umeng.fb.model;

public class Reply {
    public static final String TYPE_USER_REPLY = "user_reply";
    public static final String TYPE_DEV_REPLY = "dev_reply";
    public static final String STATUS_NOT_SENT = "not_sent";
    public static final String STATUS_SENT = "sent";

    public String content;
    public String reply_id;
    /** TYPE_USER_REPLY or TYPE_DEV_REPLY. */
    public String type;
    /** Milliseconds since 1970. */
    public long created_at;
    /** STATUS_NOT_SENT or STATUS_SENT. */
    public String status;

    public Reply(String content, String replyId, String type, long createdAt, String status) {
        this.content = content;
        this.reply_id = replyId;
        this.type = type;
        this.created_at = createdAt;
        this.status = status;
    }
}
