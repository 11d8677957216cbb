/* Stand-in for OkGo's result (com.lzy.okgo.model): the converted body, null after a failure. */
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
