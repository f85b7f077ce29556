/*
 * Declares storage access for product records: fetching all of them, or by id, id and type, type,
 * or an id list. It also offers two creation-time orderings, save, delete and per-product
 * aggregates.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.system.constant.ProductType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ProductLogic {

	List<ProductEntity> getAll();

	ProductEntity getByProductId(BigDecimal productId);

	ProductEntity getByProductIdAndProductType(BigDecimal productId, ProductType productType);

	List<ProductEntity> getAllOrderByCreateTimestamp();

	void delete(BigDecimal productId);

	/**
	 * Returns an Integer count for each BigDecimal id.
	 */
	Map<BigDecimal, Integer> getUserCountOfEachCybozuProduct();

	/**
	 * Maps each BigDecimal id to a set of user id strings.
	 */
	Map<BigDecimal, Set<String>> getUserIdMapOfEachProduct();

	void save(ProductEntity entity);

	List<ProductEntity> getByProductTypeOrderByCreateTimestamp(ProductType productType);

	List<ProductEntity> getByProductIds(List<BigDecimal> productIds);
}
