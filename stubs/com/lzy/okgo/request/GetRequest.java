/*
 * Stand-in for OkGo's GET request (com.lzy.okgo.request): hands the GET to the given OkHttp client,
 * tries once more per retry, and reports on the main thread: onSuccess for a 2xx answer, onError for
 * any failure.
 */
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GetRequest<T> {
    private final String url;
    private int retryCount;
    private OkHttpClient client;

    public GetRequest(String url) {
        this.url = url;
    }

    /** Requests here are never cached, so NO_CACHE is the only mode. */
    public GetRequest<T> cacheMode(CacheMode cacheMode) {
        return this;
    }

    public GetRequest<T> retryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public GetRequest<T> client(OkHttpClient client) {
        this.client = client;
        return this;
    }

    public void execute(Callback<T> callback) {
        // Without a client() call, this stub builds a fresh OkHttpClient for each request, whereas
        // OkGo falls back to its shared global client.
        OkHttpClient http = client != null ? client : new OkHttpClient();
        Request request = new Request.Builder().url(url).get().build();
        enqueue(http, request, callback, retryCount);
    }

    private void enqueue(OkHttpClient http, Request request, Callback<T> callback, int retriesLeft) {
        http.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (retriesLeft > 0) {
                    enqueue(http, request, callback, retriesLeft - 1);
                } else {
                    deliver(callback, null, e);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response answer) {
                try (okhttp3.Response r = answer) {
                    if (!r.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + r.code()));
                        return;
                    }
                    deliver(callback, callback.convertResponse(r), null);
                } catch (IOException e) {
                    onFailure(call, e);
                }
            }
        });
    }

    private void deliver(Callback<T> callback, T body, Throwable error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) {
                callback.onSuccess(new Response<>(body));
            } else {
                // The caught exception is dropped here and onError gets only a null body, unlike
                // OkGo, whose error Response carries the exception through getException().
                callback.onError(new Response<>(null));
            }
        });
    }
}
