/*
 * Deletes one product, or a list of products, by BigDecimal id.
 */
package com.cybozu.remote.client.system.service;

import java.math.BigDecimal;
import java.util.List;

public interface ProductDeleteService {

    void delete(BigDecimal productId);

    void delete(List<BigDecimal> productIds);
}
