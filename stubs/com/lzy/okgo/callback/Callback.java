/* Stand-in for OkGo's callback (com.lzy.okgo.callback): turns the answer into T and reports it. */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.io.IOException;

public abstract class Callback<T> {
    public abstract T convertResponse(okhttp3.Response response) throws IOException;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }
}
