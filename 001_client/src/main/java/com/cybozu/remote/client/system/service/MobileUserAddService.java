/*
 * Adds mobile users, given as id strings, under an admin session and returns an int.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.session.AdminSession;

import java.util.List;

public interface MobileUserAddService {

    int add(List<String> userIds, AdminSession adminSession);
}
