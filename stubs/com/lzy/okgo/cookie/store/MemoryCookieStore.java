/*
 * Stand-in for OkGo's com.lzy.okgo.cookie.store.MemoryCookieStore (see com.lzy.okgo.OkGo): cookies
 * kept in memory until the app exits.
 */
package com.lzy.okgo.cookie.store;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MemoryCookieStore {
    private final List<Cookie> cookies = new ArrayList<>();

    /** A cookie replaces the one of the same name, domain and path. */
    public synchronized void saveCookie(List<Cookie> received) {
        for (Cookie cookie : received) {
            cookies.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain())
                    && c.path().equals(cookie.path()));
            cookies.add(cookie);
        }
    }

    /** The unexpired cookies that go with the URL. */
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        long now = System.currentTimeMillis();
        cookies.removeIf(c -> c.expiresAt() <= now);
        List<Cookie> out = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (cookie.matches(url)) out.add(cookie);
        }
        return out;
    }
}
