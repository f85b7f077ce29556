/*
 * Declares product URL data access: list all or by product id, fetch by URL id or a product's PC
 * application entry, insert, and delete a product's entries.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.ProductUrlEntity;

import java.math.BigDecimal;
import java.util.List;

public interface ProductUrlLogic {

	List<ProductUrlEntity> getAll();

	List<ProductUrlEntity> getListByProductId(BigDecimal productId);

	ProductUrlEntity getByUrlId(BigDecimal urlId);

	void insert(ProductUrlEntity productUrl);

	ProductUrlEntity getPCApplicationByProductId(BigDecimal productId);

	void deleteByProductId(BigDecimal productId);
}
