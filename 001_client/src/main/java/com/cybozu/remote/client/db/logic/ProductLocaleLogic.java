/*
 * Declares storage access for product locale records: listing and deleting them by product id, and
 * inserting one.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.ProductLocaleEntity;

import java.math.BigDecimal;
import java.util.List;

public interface ProductLocaleLogic {

	List<ProductLocaleEntity> getListByProductId(BigDecimal productId);

	void insert(ProductLocaleEntity productLocale);

	void deleteByProductId(BigDecimal productId);
}
