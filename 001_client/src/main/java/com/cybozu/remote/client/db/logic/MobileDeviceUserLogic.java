/*
 * Declares storage access for records that link a mobile device, a mobile user and a SIM. These
 * records can be queried by device id, SIM id, user id, their own id, a device GUID with a phone
 * number, or a search DTO.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;

import java.math.BigDecimal;
import java.util.List;

public interface MobileDeviceUserLogic {

	/**
	 * Takes the device, user and SIM entities to be linked instead of a prebuilt link entity.
	 */
	void insert(MobileDeviceEntity mobileDevice, MobileUserEntity mobileUser, MobileSimEntity mobileSim);

	void update(MobileDeviceUserEntity mobileDeviceUser);

	List<MobileDeviceUserEntity> getListByMobileDeviceId(BigDecimal mobileDeviceId);

	List<MobileDeviceUserEntity> getListByMobileSimId(BigDecimal mobileSimId);

	/**
	 * Combines a device GUID with a SIM phone number and returns a single record, not a list.
	 */
	MobileDeviceUserEntity getByGuidAndTel(String mobileDeviceGuid, String mobileSimTel);

	void deleteByMobileDeviceId(BigDecimal mobileDeviceId);

	List<MobileDeviceUserEntity> getByMobileUserId(BigDecimal mobileUserId);

	MobileDeviceUserEntity getById(BigDecimal mobileDeviceUserId);

	List<MobileDeviceUserEntity> search(MobileDeviceSearchConditionDto searchConditionDto);

	void delete(MobileDeviceUserEntity mobileDeviceUser);
}
