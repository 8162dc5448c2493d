// Stand-in for lite-http's HttpException: the failure handed to HttpListener.onFailure.
package com.litesuits.http.exception;

public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
