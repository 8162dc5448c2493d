// Stand-in for lite-http's JsonParser: parses the body with Gson into the result type.
package com.litesuits.http.parser.impl;

import com.litesuits.http.data.Json;
import com.litesuits.http.parser.DataParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

public class JsonParser<T> extends DataParser<T> {
    protected Type claxx;

    public JsonParser(Type claxx) {
        this.claxx = claxx;
    }

    @Override
    public T parseNetStream(InputStream stream, long len, String charSet) throws IOException {
        rawString = streamToString(stream, len, charSet);
        return Json.get().toObject(rawString, claxx);
    }
}
