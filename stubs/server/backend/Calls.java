// Stand-in backend: the calls of one host, chosen by the last part of the request path.
package backend;

import com.google.gson.JsonObject;

import java.util.Map;

interface Calls {

    /**
     * Answers one call. {@code request} is the decrypted JSON body (empty for a binary upload,
     * whose parameters are in {@code headers} and its bytes in {@code body}). Returns null for an
     * unknown call.
     */
    JsonObject answer(String call, JsonObject request, Map<String, String> headers, byte[] body) throws Exception;
}
