package com.evletix.sdk;

/**
 * Thrown when an SDK call is given no callback listener.
 */
public class CallbackListenerNullException extends Exception {

    private static final long serialVersionUID = 1L;

    public CallbackListenerNullException(String message) {
        super(message);
    }
}
