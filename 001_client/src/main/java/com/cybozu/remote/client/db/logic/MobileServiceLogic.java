/*
 * Declares storage access for mobile service records: saving one and deleting by a mobile product
 * id.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileServiceEntity;

import java.math.BigDecimal;

public interface MobileServiceLogic {

	void save(MobileServiceEntity service);

	void deleteByMobileProductId(BigDecimal mobileProductId);
}
