// Stand-in for lite-http's StringParser: the body as text.
package com.litesuits.http.parser.impl;

import com.litesuits.http.parser.DataParser;

import java.io.IOException;
import java.io.InputStream;

public class StringParser extends DataParser<String> {

    @Override
    public String parseNetStream(InputStream stream, long len, String charSet) throws IOException {
        rawString = streamToString(stream, len, charSet);
        return rawString;
    }
}
