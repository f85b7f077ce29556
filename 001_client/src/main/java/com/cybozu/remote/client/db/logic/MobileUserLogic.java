package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileUserEntity;

import java.math.BigDecimal;
import java.util.List;

public interface MobileUserLogic {

	MobileUserEntity getByProductIdAndUserId(BigDecimal mobileProductId, String userId);

	List<MobileUserEntity> getByProductIdAndUserIds(
			BigDecimal mobileProductId, List<String> userIds, boolean distinctLocale);

	void save(MobileUserEntity user);

	int count(BigDecimal mobileProductId);

	List<MobileUserEntity> getListByProductIdOrderByDevices(
			BigDecimal productId, boolean ascending);

	List<MobileUserEntity> search(List<BigDecimal> productIdList, String word, boolean distinctLocale);

	void delete(List<String> userIds);
}
