/*
 * Stand-in for the content host's sign-in token service: it signs nobody in with the repository, it
 * only hands back the authentication info for the user and sets a login-token cookie.
 */
package com.day.crx.security.token;

import java.util.UUID;

import javax.jcr.RepositoryException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.sling.auth.core.spi.AuthenticationInfo;
import org.apache.sling.jcr.api.SlingRepository;

public class TokenUtil {

    public static AuthenticationInfo createCredentials(HttpServletRequest request, HttpServletResponse response,
            SlingRepository repository, String userId, boolean httpOnly) throws RepositoryException {
        if (userId == null) {
            throw new RepositoryException("no user id");
        }
        TokenCookie.set(response, UUID.randomUUID() + ":" + userId, httpOnly);
        return new AuthenticationInfo("TOKEN", userId);
    }
}
