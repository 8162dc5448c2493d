// Stand-in for lite-http's JsonAbsRequest: a request whose answer is JSON of resultType.
package com.litesuits.http.request;

import com.litesuits.http.parser.DataParser;
import com.litesuits.http.parser.impl.JsonParser;
import com.litesuits.http.request.param.HttpParamModel;

import java.lang.reflect.Type;

public abstract class JsonAbsRequest<T> extends AbstractRequest<T> {
    protected Type resultType;

    public JsonAbsRequest(String uri) {
        super(uri);
    }

    public JsonAbsRequest(HttpParamModel paramModel) {
        super(paramModel);
    }

    public JsonAbsRequest<T> setResultType(Type resultType) {
        this.resultType = resultType;
        return this;
    }

    @Override
    public DataParser<T> createDataParser() {
        return new JsonParser<T>(resultType);
    }
}
