/*
 * Deletes users, given as id strings, for one product.
 */
package com.cybozu.remote.client.system.service;

import java.math.BigDecimal;
import java.util.List;

public interface UserDeleteService {

    void delete(BigDecimal productId, List<String> userIds);
}
