/*
 * Declares one update that takes the selected product identifiers as a set, so no identifier can
 * appear twice.
 */
package com.cybozu.remote.client.system.service;

import java.math.BigDecimal;
import java.util.Set;

public interface ProductConvertibleService {

    void update(Set<BigDecimal> selectedProductIds);
}
