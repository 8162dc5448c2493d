// Stand-in backend: the app's newest release as the run gives it (its version code, the url of its
// APK, the update tips, whether every older app must update); check_version answers over it.
package backend;

import com.google.gson.JsonObject;

public final class Release {

    private int version;
    private String url = "";
    private String tips = "";
    private boolean mandatory;

    /** The newest release; its APK is served where the url names it (Backend.serve). */
    public synchronized void set(int version, String url, String tips, boolean mandatory) {
        this.version = version;
        this.url = url;
        this.tips = tips;
        this.mandatory = mandatory;
    }

    /** No release beyond what the phones have. */
    public synchronized void clear() {
        set(0, "", "", false);
    }

    /** check_version: 0 = the app's version is the newest, 1 = an update may be taken, 2 = it must be. */
    synchronized JsonObject check(String appVersion) throws Reply.Fail {
        int installed;
        try {
            installed = Integer.parseInt(appVersion);
        } catch (NumberFormatException e) {
            throw new Reply.Fail(-1, "版本号错误");
        }
        boolean newer = version > installed;
        JsonObject reply = Reply.result(newer ? (mandatory ? 2 : 1) : 0, "");
        if (newer) {
            reply.addProperty("version", String.valueOf(version));
            reply.addProperty("url", url);
            reply.addProperty("update_tips", tips);
        }
        return reply;
    }
}
