package com.elnolin.forwatch.data.aes;

import com.litesuits.http.data.Json;
import com.litesuits.http.parser.impl.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Counterpart of AESJsonBody: the body is hex of AES ciphertext. The decrypted JSON is kept as the
 * raw string and parsed into the result type.
 */
public class AESJsonParser<T> extends JsonParser<T> {

    public AESJsonParser(Type resultType) {
        super(resultType);
    }

    @Override
    public T parseNetStream(InputStream stream, long len, String charSet) throws IOException {
        String body = streamToString(stream, len, charSet).trim();
        String json = AES.decrypt(AESSeed.AES_SEED, body);
        if (json == null) {
            throw new IOException("cannot decrypt the response body");
        }
        // AES.decrypt leaves the unused end of its buffer as NULs; trim() drops them
        rawString = json.trim();
        return Json.get().toObject(rawString, claxx);
    }
}
