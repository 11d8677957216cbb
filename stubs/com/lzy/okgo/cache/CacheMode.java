/* Stand-in for OkGo's cache modes (com.lzy.okgo.cache); requests here are never cached. */
package com.lzy.okgo.cache;

public enum CacheMode {
    NO_CACHE
}
