// Stand-in backend: replies as the app's data classes read them: {"result":..,"err_msg":..} plus
// fields, every value a string unless the app reads a number.
package backend;

import com.google.gson.JsonObject;

final class Reply {

    /** Thrown by a call to answer with a failure result at once. */
    static final class Fail extends Exception {
        final int result;

        Fail(int result, String message) {
            super(message);
            this.result = result;
        }
    }

    static JsonObject ok() {
        return result(1, "");
    }

    static JsonObject result(int result, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", String.valueOf(result));
        reply.addProperty("err_msg", message);
        return reply;
    }

    static String str(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
    }
}
