/*
 * Declares mobile user data access scoped by mobile product id: lookup by user id or id list,
 * count, save, delete by user ids, and sorted listing or word search, each sorted query taking an
 * isDesc flag.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileUserEntity;

import java.math.BigDecimal;
import java.util.List;

public interface MobileUserLogic {

	MobileUserEntity getByProductIdAndUserId(BigDecimal mobileProductId, String userId);

	List<MobileUserEntity> getByProductIdAndUserIds(
			BigDecimal mobileProductId, List<String> userIds, boolean isDesc);

	void save(MobileUserEntity user);

	int count(BigDecimal mobileProductId);

	List<MobileUserEntity> getListByProductIdOrderByDevices(
			BigDecimal mobileProductId, boolean isDesc);

	List<MobileUserEntity> search(List<BigDecimal> mobileUserIds, String word, boolean isDesc);

	void delete(List<String> userIds);
}
