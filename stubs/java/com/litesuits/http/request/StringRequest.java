// Stand-in for lite-http's StringRequest: a request whose answer is the body as text.
package com.litesuits.http.request;

import com.litesuits.http.parser.DataParser;
import com.litesuits.http.parser.impl.StringParser;

public class StringRequest extends AbstractRequest<String> {

    public StringRequest(String uri) {
        super(uri);
    }

    @Override
    public DataParser<String> createDataParser() {
        return new StringParser();
    }
}
