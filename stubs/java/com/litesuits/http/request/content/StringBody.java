// Stand-in for lite-http's StringBody: a text request body in the given charset.
package com.litesuits.http.request.content;

import java.io.IOException;

public class StringBody extends HttpBody {
    protected String string;
    protected String charset;

    public StringBody(String string) {
        this(string, "text/plain", "UTF-8");
    }

    public StringBody(String string, String mimeType, String charset) {
        this.string = string;
        this.charset = charset;
        this.contentType = mimeType + "; charset=" + charset;
    }

    @Override
    public byte[] getBytes() throws IOException {
        if (string == null) {
            throw new IOException("request body is null");
        }
        return string.getBytes(charset);
    }

    @Override
    public String toString() {
        return "StringBody{string='" + string + "', charset='" + charset + "', contentType='" + contentType + "'}";
    }
}
