/*
 * Stores remote-wipe events and lets callers look one up or remove it by device GUID instead of by
 * its BigDecimal key.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileDeviceRemoteWipeEventEntity;

import java.math.BigDecimal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * deleteByGuid is a derived delete that loads the matching rows and removes each one, so it must
 * run inside an active transaction.
 */
@Repository
public interface MobileDeviceRemoteWipeEventRepository extends JpaRepository<MobileDeviceRemoteWipeEventEntity, BigDecimal> {

    /**
     * GUIDが一致するリモートワイプイベントを取得します。
     *
     * @param guid 端末GUID
     * @return リモートワイプイベント
     */
    MobileDeviceRemoteWipeEventEntity findByGuid(String guid);

    /**
     * GUIDが一致するリモートワイプイベントを削除します。
     *
     * @param guid 端末GUID
     */
    void deleteByGuid(String guid);

}
