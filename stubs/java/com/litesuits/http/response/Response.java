// Stand-in for lite-http's Response: status, result and failure of one request.
package com.litesuits.http.response;

import android.util.Log;

import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;

public class Response<T> {
    private final AbstractRequest<T> request;
    private HttpStatus httpStatus;
    private T result;
    private HttpException exception;
    private int tryTimes;
    private long useTime;

    public Response(AbstractRequest<T> request) {
        this.request = request;
    }

    public AbstractRequest<T> getRequest() {
        return request;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(HttpStatus httpStatus) {
        this.httpStatus = httpStatus;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public HttpException getException() {
        return exception;
    }

    public void setException(HttpException exception) {
        this.exception = exception;
    }

    public void setTryTimes(int tryTimes) {
        this.tryTimes = tryTimes;
    }

    public void setUseTime(long useTime) {
        this.useTime = useTime;
    }

    /** True when the server answered with a 2xx status. */
    public boolean isConnectSuccess() {
        return httpStatus != null && httpStatus.getCode() >= 200 && httpStatus.getCode() < 300;
    }

    public void printInfo() {
        Log.i("LiteHttp", toString());
    }

    @Override
    public String toString() {
        return "Response{request=" + request + ", status=" + httpStatus + ", tryTimes=" + tryTimes
                + ", useTime=" + useTime + "ms, exception=" + exception
                + ", rawString=" + request.getDataParser().getRawString() + "}";
    }
}
