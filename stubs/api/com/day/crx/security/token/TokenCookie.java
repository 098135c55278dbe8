/*
 * Stand-in for the content host's login-token cookie: sets it, or with a null token clears it.
 */
package com.day.crx.security.token;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenCookie {

    static final String NAME = "login-token";

    public static void update(HttpServletRequest request, HttpServletResponse response, String repoId, String token,
            String workspace, boolean httpOnly) {
        set(response, token, httpOnly);
    }

    static void set(HttpServletResponse response, String token, boolean httpOnly) {
        Cookie cookie = new Cookie(NAME, token == null ? "" : token);
        cookie.setPath("/");
        cookie.setHttpOnly(httpOnly);
        if (token == null) {
            cookie.setMaxAge(0);
        }
        response.addCookie(cookie);
    }
}
