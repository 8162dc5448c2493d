package com.elnolin.forwatch.data;

/**
 * CheckVersion（版本检查应答）: result 0 = latest, 1 = optional update, 2 = forced update.
 * Serializable through BaseModel, since it is passed to UpdateService as an Intent extra.
 **/
public class CheckVersion extends Common {

    private static final long serialVersionUID = 1L;

    private String version;

    private String url;

    private String update_tips;

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getUpdateTips() {
        return update_tips;
    }
}
