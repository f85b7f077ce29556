/*
 * Declares a hand-written search that filters mobile device users by the fields of a
 * MobileDeviceSearchConditionDto.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;

import java.util.List;

public interface MobileDeviceUserRepositoryCustom {

    List<MobileDeviceUserEntity> search(MobileDeviceSearchConditionDto condition);
}
