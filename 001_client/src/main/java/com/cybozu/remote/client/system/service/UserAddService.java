/*
 * Adds users, given as id strings, to one product under an admin session and returns an int.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.session.AdminSession;

import java.math.BigDecimal;
import java.util.List;

public interface UserAddService {

    int add(BigDecimal productId, List<String> userIds, AdminSession adminSession);
}
