/*
 * Declares a check on product URLs, adding a product by URL, which returns a decimal identifier,
 * and updating a product's URL under an admin session.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.session.AdminSession;

import java.math.BigDecimal;

public interface ProductService {

    boolean isCybozuProductUrl(String productUrl);

    BigDecimal add(String productUrl);

    void update(BigDecimal productId, String productUrl, AdminSession adminSession);
}
