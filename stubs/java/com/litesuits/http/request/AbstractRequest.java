// Stand-in for lite-http's AbstractRequest: method, uri, headers, body, listener and parser of a request.
package com.litesuits.http.request;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.litesuits.http.data.Json;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.parser.DataParser;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.param.HttpParamModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class AbstractRequest<T> {
    protected String uri;
    protected HttpParamModel paramModel;
    protected HttpMethods method = HttpMethods.Get;
    protected LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
    protected HttpBody httpBody;
    protected HttpListener<T> httpListener;
    private DataParser<T> dataParser;
    private volatile boolean cancelled;

    protected AbstractRequest(String uri) {
        this.uri = uri;
    }

    /** The model's fields are sent as query parameters. */
    protected AbstractRequest(HttpParamModel paramModel) {
        this.paramModel = paramModel;
    }

    public abstract DataParser<T> createDataParser();

    public DataParser<T> getDataParser() {
        if (dataParser == null) {
            dataParser = createDataParser();
        }
        return dataParser;
    }

    public <S extends AbstractRequest<T>> S setMethod(HttpMethods method) {
        this.method = method;
        return (S) this;
    }

    public <S extends AbstractRequest<T>> S setHeaders(Map<String, String> headers) {
        this.headers = new LinkedHashMap<String, String>();
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return (S) this;
    }

    public <S extends AbstractRequest<T>> S setHttpBody(HttpBody httpBody) {
        this.httpBody = httpBody;
        return (S) this;
    }

    public <S extends AbstractRequest<T>> S setHttpListener(HttpListener<T> httpListener) {
        this.httpListener = httpListener;
        return (S) this;
    }

    public HttpMethods getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public HttpBody getHttpBody() {
        return httpBody;
    }

    public HttpListener<T> getHttpListener() {
        return httpListener;
    }

    /** Stops the callbacks of this request; an answer that is still on its way is dropped. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getFullUri() throws HttpException {
        if (uri == null) {
            throw new HttpException("request has no uri");
        }
        if (paramModel == null) {
            return uri;
        }
        StringBuilder sb = new StringBuilder(uri);
        char sep = uri.indexOf('?') < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Json.get().toJson(paramModel)).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                String value = v.isJsonPrimitive() ? v.getAsString() : v.toString();
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                sep = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new HttpException("cannot encode parameters", e);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{method=" + method + ", uri='" + uri + "', headers=" + headers
                + ", body=" + httpBody + ", cancelled=" + cancelled + "}";
    }
}
