// Stand-in for lite-http's HttpListener: the callbacks of a request, delivered on the main looper.
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;

public abstract class HttpListener<Data> {

    public void onStart(AbstractRequest<Data> request) {
    }

    public void onUploading(AbstractRequest<Data> request, long total, long len) {
    }

    public void onSuccess(Data data, Response<Data> response) {
    }

    public void onFailure(HttpException e, Response<Data> response) {
    }

    public void onEnd(Response<Data> response) {
    }
}
