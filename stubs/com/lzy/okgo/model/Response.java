/*
 * Stand-in for OkGo's com.lzy.okgo.model.Response (see com.lzy.okgo.OkGo): a request's result.
 */
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
