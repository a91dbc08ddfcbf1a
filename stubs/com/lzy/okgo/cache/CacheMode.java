/*
 * Stand-in for OkGo's com.lzy.okgo.cache.CacheMode (see com.lzy.okgo.OkGo): the one mode the app uses.
 */
package com.lzy.okgo.cache;

/**
 * OkGo also has DEFAULT and further cache modes; this stub keeps only NO_CACHE.
 */
public enum CacheMode {
    NO_CACHE
}
