/*
 * Manages the rows that link a mobile device, a mobile user and a SIM, through the device-user
 * repository. Most methods are single repository calls keyed by device, SIM, user, GUID with
 * telephone, or ID. search adds logic only for the WAIT_WIPE sort order. In that case it reorders
 * the repository's results in memory by whether each device's GUID has a pending remote-wipe
 * event, taken from the wipe-event logic. For any other order the repository's list is returned
 * unchanged.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceRemoteWipeEventLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceUserLogic;
import com.cybozu.remote.client.db.repository.MobileDeviceUserRepository;
import com.cybozu.remote.client.system.constant.MobileDeviceSortOrder;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * モバイル端末ユーザロジック。
 */
@Component
@Transactional
public class MobileDeviceUserLogicImpl implements MobileDeviceUserLogic {

    @Autowired
    private MobileDeviceUserRepository mobileDeviceUserRepository;

    /**
     * Supplies the GUIDs with pending wipe events; only search's WAIT_WIPE ordering uses it.
     */
    @Autowired
    private MobileDeviceRemoteWipeEventLogic mobileDeviceRemoteWipeEventLogic;

    @Override
    public void insert(MobileDeviceEntity mobileDeviceEntity, MobileUserEntity mobileUserEntity,
            MobileSimEntity mobileSimEntity) {
        MobileDeviceUserEntity mobileDeviceUserEntity = new MobileDeviceUserEntity();
        mobileDeviceUserEntity.setMobileDeviceEntity(mobileDeviceEntity);
        mobileDeviceUserEntity.setMobileUserEntity(mobileUserEntity);
        mobileDeviceUserEntity.setMobileSimEntity(mobileSimEntity);
        // A new link is stamped with the current time as its latest access, so it starts out as
        // just accessed.
        mobileDeviceUserEntity.setLatestAccessTimestamp(new Timestamp(System.currentTimeMillis()));
        mobileDeviceUserRepository.save(mobileDeviceUserEntity);
    }

    @Override
    public List<MobileDeviceUserEntity> getListByMobileDeviceId(BigDecimal mobileDeviceId) {
        return mobileDeviceUserRepository.findByMobileDeviceEntityMobileDeviceId(mobileDeviceId);
    }

    @Override
    public List<MobileDeviceUserEntity> getListByMobileSimId(BigDecimal mobileSimId) {
        return mobileDeviceUserRepository.findByMobileSimEntityMobileSimId(mobileSimId);
    }

    @Override
    public MobileDeviceUserEntity getByGuidAndTel(String guid, String tel) {
        // The derived query needs both the device GUID and the SIM telephone number to match on
        // the same link row.
        return mobileDeviceUserRepository.findByMobileDeviceEntityGuidAndMobileSimEntityTel(guid, tel);
    }

    @Override
    public void deleteByMobileDeviceId(BigDecimal mobileDeviceId) {
        mobileDeviceUserRepository.deleteByMobileDeviceEntityMobileDeviceId(mobileDeviceId);
    }

    @Override
    public List<MobileDeviceUserEntity> getByMobileUserId(BigDecimal mobileUserId) {
        return mobileDeviceUserRepository.findByMobileUserEntityMobileUserId(mobileUserId);
    }

    @Override
    public MobileDeviceUserEntity getById(BigDecimal id) {
        // An absent ID yields null instead of an empty Optional.
        return mobileDeviceUserRepository.findById(id).orElse(null);
    }

    @Override
    public List<MobileDeviceUserEntity> search(MobileDeviceSearchConditionDto dto) {
        // The repository applies the search condition; this method only layers the WAIT_WIPE
        // ordering on top of its result.
        List<MobileDeviceUserEntity> entities = mobileDeviceUserRepository.search(dto);
        if (dto.getSortOrder() != MobileDeviceSortOrder.WAIT_WIPE) {
            return entities;
        }

        // The GUID list is fetched once per search and checked with List.contains on each
        // comparison, so the cost grows with the number of results times the number of pending
        // events.
        List<String> wipeGuids = mobileDeviceRemoteWipeEventLogic.getGuids();
        // The sort key is 1 for a device with a pending wipe and 0 otherwise, so ascending puts
        // devices without one first. For results A (pending), B, C (pending), ascending gives B,
        // A, C; Stream.sorted is stable here, so the repository order holds within each group.
        Comparator<MobileDeviceUserEntity> comparator =
                Comparator.comparingInt(e -> wipeGuids.contains(e.getMobileDeviceEntity().getGuid()) ? 1 : 0);

        if (dto.isDesc()) {
            // Only the key is reversed and ties stay stable, so the example becomes A, C, B, with
            // pending wipes first.
            comparator = comparator.reversed();
        }

        return entities.stream().sorted(comparator).collect(Collectors.toList());
    }

    @Override
    public void delete(MobileDeviceUserEntity entity) {
        // Removes this single link row; the linked device, user and SIM entities are passed by
        // reference and not deleted here.
        mobileDeviceUserRepository.delete(entity);
    }

    @Override
    public void update(MobileDeviceUserEntity mobileDeviceUserEntity) {
        // Saves the link as given, with latest access left as the caller set it.
        mobileDeviceUserRepository.save(mobileDeviceUserEntity);
    }
}
