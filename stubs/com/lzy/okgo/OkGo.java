/*
 * Stand-in for OkGo (com.lzy.okgo), which no registry serves: the members the app calls, handing
 * each request on to OkHttp.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

public class OkGo {
    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }
}
