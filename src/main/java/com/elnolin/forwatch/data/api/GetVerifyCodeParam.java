package com.elnolin.forwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * Asks for an SMS verification code; sent before sign-in, so there is no user id or token.
 */
public class GetVerifyCodeParam implements HttpParamModel {

    private String mobile;

    public GetVerifyCodeParam(String mobile) {
        this.mobile = mobile;
    }
}
