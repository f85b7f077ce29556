/*
 * Declares storage access for single mobile device records: insert, update and delete, plus lookup
 * by a BigDecimal id or by a string GUID.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;

import java.math.BigDecimal;

public interface MobileDeviceLogic {

	void insert(MobileDeviceEntity mobileDevice);

	void update(MobileDeviceEntity mobileDevice);

	MobileDeviceEntity getById(BigDecimal mobileDeviceId);

	MobileDeviceEntity getByGuid(String mobileDeviceGuid);

	void delete(MobileDeviceEntity mobileDevice);
}
