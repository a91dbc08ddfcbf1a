/*
 * Stand-in for OkGo's com.lzy.okgo.model.HttpHeaders (see com.lzy.okgo.OkGo): request headers by name.
 */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders {
    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        headersMap.put(key, value);
    }
}
