/*
 * Keeps two queues of remote access sessions identified by random cookies: active ones, capped at
 * the licensed REMOTE connection count, and invalidated ones kept until their own timeout.
 * startNewActiveSession moves the oldest active session to the invalid queue when the cap is
 * reached, updateLastAccessTime moves a session to the tail with a fresh timer, garbageCollect
 * drops expired sessions from the heads, and getSession finds a cookie in either queue. Every
 * public method synchronizes on the manager, so both lists are shared state guarded by that one
 * lock.
 */
package com.cybozu.remote.client.relayclient.session;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.common.constant.LicenseType;
import com.google.common.base.Strings;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConcurrentAccessManager {
  @Autowired
  private ConcurrentMap<Integer, LicenseEntity> licenseMap;
  @Autowired
  private RelayClientProperties properties;

  private static final int MIN_TO_SEC = 60;
  /**
   * Floors for configured lifetimes: a setting of 2 minutes gives 120 s, which is raised to 180 s
   * for invalid sessions or 300 s for active ones.
   */
  private static final long SHORTEST_INVALID_SESSION_TIMEOUTSEC = MIN_TO_SEC * 3;
  private static final long SHORTEST_ACTIVE_SESSION_TIMEOUTSEC = MIN_TO_SEC * 5;

  // session cookies must not be guessable
  private static final SecureRandom COOKIE_RANDOM = new SecureRandom();

  private final LinkedList<RemoteAccessSession> invalidSession = new LinkedList<>();
  private final LinkedList<RemoteAccessSession> activeSession = new LinkedList<>();

  public synchronized int getActiveCount() {
    return activeSession.size();
  }

  /**
   * Stops at the first unexpired head, relying on each list being in expiry order because entries
   * are appended with a fresh start time and, while the setting is unchanged, the same timeout.
   */
  public synchronized void garbageCollect() {
    while (!activeSession.isEmpty() && activeSession.getFirst().isTimeout()) {
      activeSession.pollFirst();
    }
    while (!invalidSession.isEmpty() && invalidSession.getFirst().isTimeout()) {
      invalidSession.pollFirst();
    }
  }

  /**
   * With a license of 2 and two active sessions, the head (least recently started or refreshed) is
   * invalidated and kept; the isEmpty check lets a first session start even when the license is
   * zero.
   */
  public synchronized String startNewActiveSession() {
    if (!activeSession.isEmpty()
        && activeSession.size() >= getMaxPermittedConnectionCount()) {
      invalidSession
          .add(Objects
              .requireNonNull(activeSession.pollFirst())
              .invalidate(Math.max(
                  properties.INVALID_SESSION_TIMEOUT_IN_MINUTES
                      * MIN_TO_SEC,
                  SHORTEST_INVALID_SESSION_TIMEOUTSEC)));
    }
    String cookie = createNewCookie();
    activeSession.add(new RemoteAccessSession(cookie, Math.max(
        properties.ACTIVE_SESSION_TIMEOUT_IN_MINUTES * MIN_TO_SEC,
        SHORTEST_ACTIVE_SESSION_TIMEOUTSEC)));
    return cookie;
  }

  public synchronized void updateLastAccessTime(
      RemoteAccessSession session) {
    // Removal matches by cookie, so the argument may be another instance; the new Active entry at
    // the tail restarts the timer and becomes last in line for eviction.
    activeSession.remove(session);
    activeSession.add(new RemoteAccessSession(session.getCookie(), Math.max(
        properties.ACTIVE_SESSION_TIMEOUT_IN_MINUTES * MIN_TO_SEC,
        SHORTEST_ACTIVE_SESSION_TIMEOUTSEC)));
  }

  public synchronized RemoteAccessSession getSession(String key) {
    if (Strings.isNullOrEmpty(key)) {
      return null;
    }
    // A timeout of 0 is enough for the probe, since equals compares only the cookie.
    RemoteAccessSession dummy = new RemoteAccessSession(key, 0);
    // The invalid list is searched first, so a cookie present in both queues resolves to its
    // invalid entry.
    if (invalidSession.contains(dummy)) {
      return invalidSession.get(invalidSession.indexOf(dummy));
    }
    if (activeSession.contains(dummy)) {
      return activeSession.get(activeSession.indexOf(dummy));
    }
    return null;
  }

  private String createNewCookie() {
    // Masking the sign bit gives a value from 0 to Long.MAX_VALUE, so the cookie is a decimal
    // string with no minus sign.
    return String.valueOf(COOKIE_RANDOM.nextLong() & Long.MAX_VALUE);
  }

  private int getMaxPermittedConnectionCount() {
    // If licenseMap has no REMOTE entry, get returns null and this throws NullPointerException.
    return licenseMap.get(LicenseType.REMOTE.getId()).getLicenseNum().intValue();
  }

}
