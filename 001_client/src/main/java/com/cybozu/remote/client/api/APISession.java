/*
 * Ties an APIServer to the session cookie used for it, and collects further cookies that server
 * sends in a set.
 */
package com.cybozu.remote.client.api;

import com.cybozu.remote.client.api.client.Cookie;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class APISession {

    private APIServer server;

    private Cookie sessionCookie;
    /**
     * A HashSet, so a repeated cookie is stored once, as judged by Cookie's equals and hashCode.
     */
    private Set<Cookie> serverCookies = new HashSet<Cookie>();

    public APISession(APIServer server, Cookie sessionCookie) {
        this.server = server;
        this.sessionCookie = sessionCookie;
    }

    public Cookie getSessionCookie() {
        return sessionCookie;
    }

    public void setSessionCookie(Cookie sessionCookie) {
        this.sessionCookie = sessionCookie;
    }

    public APIServer getServer() {
        return server;
    }

    /**
     * Merges into the existing set rather than replacing it.
     */
    public void addServerCookie(Collection<Cookie> serverCookies) {
        this.serverCookies.addAll(serverCookies);
    }

    /**
     * Returns the live set, so changes by the caller change this session.
     */
    public Set<Cookie> getServerCookies() {
        return serverCookies;
    }

}
