/*
 * Request body whose text is the hex ciphertext of a JSON string, encrypted with AESSeed.AES_SEED
 * and sent as text/plain. The charset is UTF-8 unless one is given.
 */
package com.elnolin.forwatch.data.aes;

import com.litesuits.http.data.Json;
import com.litesuits.http.request.content.StringBody;

public class AESJsonBody extends StringBody {


    /**
     * Overloads are picked by static type, so a String held in an Object variable comes here and
     * is serialized to JSON before encryption.
     */
    public AESJsonBody(Object param) {
        this(param, "UTF-8");
    }

    public AESJsonBody(String json) {
        this(json, "UTF-8");
    }

    public AESJsonBody(String json, String charset) {
        super(AES.encrypt(AESSeed.AES_SEED,json),"text/plain", charset);
    }

    public AESJsonBody(Object param, String charset) {
        super(AES.encrypt(AESSeed.AES_SEED, Json.get().toJson(param)), "text/plain", charset);
    }

    /**
     * Returns a String that represents the value of this object.
     */
    @Override
    public String toString() {
        // string holds the hex ciphertext, or null if encryption failed.
        return "StringEntity{" +
                "string='" + string + '\'' +
                ", charset='" + charset + '\'' +
                ", contentType='" + contentType + '\'' +
                '}';
    }
}
