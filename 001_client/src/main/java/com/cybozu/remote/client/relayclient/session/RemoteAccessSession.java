/*
 * Holds one session's cookie, state and expiry clock in whole seconds: it starts Active with its
 * timer set at construction, and invalidate switches it once to Invalid with a restarted timer of
 * a new length. Equality and hashing use only the cookie, so list lookups find a session by cookie
 * alone.
 */
package com.cybozu.remote.client.relayclient.session;

public class RemoteAccessSession {
  public RemoteAccessSession(String cookie, long timeoutInSec) {
    this.timeoutInSec = timeoutInSec;
    this.cookie = cookie;
    this.lastAccessTimeInSec = System.currentTimeMillis() / 1000;
    this.state = State.Active;
  }

  public String getCookie() {
    return cookie;
  }

  public RemoteAccessSession invalidate(long timeoutInSec) {
    // A repeated call keeps the first invalidation's time and timeout.
    if (State.Invalid.equals(state)) {
      return this;
    }
    state = State.Invalid;
    lastAccessTimeInSec = System.currentTimeMillis() / 1000;
    this.timeoutInSec = timeoutInSec;
    return this;
  }

  public boolean isTimeout() {
    return getRemainingTime() <= 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    } else if (o instanceof RemoteAccessSession) {
      return (((RemoteAccessSession) o).getCookie().equals(this.cookie));
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return this.cookie.hashCode();
  }

  public long getRemainingTime() {
    // Accessed at 1000 s with a 300 s timeout, this is 0 at 1300 s, where isTimeout turns true,
    // and negative afterwards.
    return lastAccessTimeInSec + timeoutInSec
        - (System.currentTimeMillis() / 1000);
  }

  public boolean isStateOf(State state) {
    return this.state.equals(state);
  }

  private long timeoutInSec;
  private long lastAccessTimeInSec;
  private String cookie;
  private State state;

  public enum State {
    Active, Invalid
  }

}
