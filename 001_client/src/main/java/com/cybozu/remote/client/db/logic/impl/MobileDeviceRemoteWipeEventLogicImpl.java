/*
 * Holds pending remote-wipe events, at most one per device GUID as this class writes them. push
 * records an event only for a non-empty GUID that has none yet. take reads the event for a GUID
 * and deletes it in the same transaction, so a later take for that GUID returns null. getGuids
 * lists every GUID with a pending event for other logic to match against.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileDeviceRemoteWipeEventEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceRemoteWipeEventLogic;
import com.cybozu.remote.client.db.repository.MobileDeviceRemoteWipeEventRepository;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * モバイル端末リモートワイプイベントロジック。
 */
@Component
@Transactional
public class MobileDeviceRemoteWipeEventLogicImpl implements MobileDeviceRemoteWipeEventLogic {

    @Autowired
    private MobileDeviceRemoteWipeEventRepository mobileDeviceRemoteWipeEventRepository;

    @Override
    public MobileDeviceRemoteWipeEventEntity take(String guid) {
        // When no event exists for the GUID, null is returned and nothing is deleted.
        MobileDeviceRemoteWipeEventEntity eventEntity = this.getByGuid(guid);

        if (eventEntity == null) {
            return null;
        }

        // The row is deleted before returning, but the entity already loaded stays usable, so the
        // caller still gets its GUID and platform code.
        remove(guid);
        return eventEntity;
    }

    @Override
    public MobileDeviceRemoteWipeEventEntity getByGuid(String guid) {
        return mobileDeviceRemoteWipeEventRepository.findByGuid(guid);
    }

    @Override
    public List<String> getGuids() {
        // Every event row is loaded and mapped to its GUID, giving one entry per row in the order
        // the repository returns them.
        return mobileDeviceRemoteWipeEventRepository.findAll().stream().map(MobileDeviceRemoteWipeEventEntity::getGuid)
                .collect(Collectors.toList());
    }

    @Override
    public void push(String guid, String platformCode) {
        if (Strings.isNullOrEmpty(guid)) {
            // GUID未取得の場合イベントを残さない
            return;
        }

        // An event already pending for this GUID is left untouched, including its platform code,
        // so a second push with another code changes nothing.
        if (this.getByGuid(guid) == null) {
            MobileDeviceRemoteWipeEventEntity entity = new MobileDeviceRemoteWipeEventEntity();
            entity.setGuid(guid);
            entity.setPlatformCode(platformCode);
            mobileDeviceRemoteWipeEventRepository.save(entity);
        }
    }

    @Override
    public void remove(String guid) {
        // The derived delete removes rows matching the GUID; a GUID with no event deletes nothing.
        mobileDeviceRemoteWipeEventRepository.deleteByGuid(guid);
    }
}
