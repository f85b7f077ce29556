/*
 * Deletes mobile users given a list of user id strings.
 */
package com.cybozu.remote.client.system.service;

import java.util.List;

public interface MobileUserDeleteService {

    void delete(List<String> userIds);
}
