// Stand-in for lite-http's HttpBody: the bytes and content type a request sends.
package com.litesuits.http.request.content;

import java.io.IOException;

public abstract class HttpBody {
    protected String contentType;

    public String getContentType() {
        return contentType;
    }

    public abstract byte[] getBytes() throws IOException;
}
