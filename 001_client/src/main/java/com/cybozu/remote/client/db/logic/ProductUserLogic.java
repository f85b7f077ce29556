/*
 * Declares product user data access scoped by product id: lookups by user id or id list, listing
 * ordered by last access, word search, count, save, stamping last access and deletion.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.ProductUserEntity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public interface ProductUserLogic {

	List<ProductUserEntity> getListByProductIdOrderByLastAccess(
			BigDecimal productId, boolean isDesc);

	void updateLastAccessTimestamp(BigDecimal productId, String userId, Timestamp lastAccessTimestamp);

	List<ProductUserEntity> getListByProductIdAndUserIds(BigDecimal productId,
			List<String> userIds, boolean isDesc);

	List<ProductUserEntity> search(List<BigDecimal> productUserIds, String word, boolean isDesc);

	void delete(BigDecimal productId, List<String> userIds);

	ProductUserEntity getByProductIdAndUserId(BigDecimal productId, String userId);

	void save(ProductUserEntity user);

	int count(BigDecimal productId);

	/**
	 * Unlike delete, which takes a list of user ids, this removes a single product and user pair.
	 */
	void deleteByProductIdAndUserId(BigDecimal productId, String userId);
}
