/*
 * Declares storage access for mobile product locale records: saving one and deleting by a mobile
 * product id.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileProductLocaleEntity;

import java.math.BigDecimal;

public interface MobileProductLocaleLogic {

	void save(MobileProductLocaleEntity mobileProductLocale);

	void deleteByMobileProductId(BigDecimal mobileProductId);
}
