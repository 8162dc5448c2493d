/*
 * Typed JSON request built from a URL or an HttpParamModel. The result type is given directly or
 * through a TypeToken, whose getType keeps generic arguments. Parsing is handed to AESJsonParser.
 */
package com.elnolin.forwatch.data.aes;

import com.litesuits.http.data.TypeToken;
import com.litesuits.http.parser.DataParser;
import com.litesuits.http.request.JsonAbsRequest;
import com.litesuits.http.request.param.HttpParamModel;

import java.lang.reflect.Type;

public class AESJsonRequest<T> extends JsonAbsRequest<T> {
    public AESJsonRequest(String url, Type resultType) {
        super(url);
        setResultType(resultType);
    }


    public AESJsonRequest(HttpParamModel param, Type resultType) {
        super(param);
        setResultType(resultType);
    }
    public AESJsonRequest(String url, final TypeToken<T> resultType){
        super(url);
        setResultType(resultType.getType());
    }
    public AESJsonRequest(HttpParamModel param, final TypeToken<T> resultType) {
        super(param);
        setResultType(resultType.getType());
    }
    @Override
    public DataParser<T> createDataParser() {
        // Builds a new parser on each call with the resultType stored by whichever constructor
        // ran.
        return new AESJsonParser<T>(resultType);
    }
 }
