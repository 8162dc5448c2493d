// Stand-in for lite-http's DataParser: turns a response body into the request's result.
package com.litesuits.http.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DataParser<T> {
    protected String rawString;

    public String getRawString() {
        return rawString;
    }

    public abstract T parseNetStream(InputStream stream, long len, String charSet) throws IOException;

    protected String streamToString(InputStream stream, long len, String charSet) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(len > 0 ? (int) len : 1024);
        byte[] buf = new byte[8192];
        int n;
        while ((n = stream.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString(charSet);
    }
}
