/*
 * Finds mobile devices by GUID, their logical key, while the primary key stays a BigDecimal.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;

import java.math.BigDecimal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByGuid returns null when no device carries the GUID.
 */
@Repository
public interface MobileDeviceRepository extends JpaRepository<MobileDeviceEntity, BigDecimal> {

    /**
     * 論理キーであるGUIDに一致する端末を取得します。
     *
     * @param guid 端末GUID
     * @return guidに一致する端末
     */
    MobileDeviceEntity findByGuid(String guid);

}
