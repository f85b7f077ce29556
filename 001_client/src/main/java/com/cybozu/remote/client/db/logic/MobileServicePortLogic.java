/*
 * Declares storage access for mobile service ports: finding one by location path, listing those
 * for a product id, and saving one.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileServicePortEntity;

import java.math.BigDecimal;
import java.util.List;

public interface MobileServicePortLogic {

	MobileServicePortEntity findByLocationPath(String locationPath);

	List<MobileServicePortEntity> getListByProductId(BigDecimal mobileProductId);

	void save(MobileServicePortEntity mobileServicePort);
}
