// Stand-in for lite-http's JsonRequest: a plain JSON request of the given class.
package com.litesuits.http.request;

public class JsonRequest<T> extends JsonAbsRequest<T> {

    public JsonRequest(String uri, Class<T> resultType) {
        super(uri);
        setResultType(resultType);
    }
}
