/*
 * Stores and looks up mobile devices through the device repository. insert skips any device whose
 * GUID already has a row, so no second row is made for the same GUID. update, delete and the ID
 * and GUID lookups pass straight to the repository, each in a class-level transaction.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceLogic;
import com.cybozu.remote.client.db.repository.MobileDeviceRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * モバイル端末ロジック。
 */
@Component
@Transactional
public class MobileDeviceLogicImpl implements MobileDeviceLogic {

    @Autowired
    private MobileDeviceRepository mobileDeviceRepository;

    @Override
    public void insert(MobileDeviceEntity mobileDeviceEntity) {
        // If a device with this GUID exists the call does nothing and gives the caller no signal;
        // changes to an existing device go through update instead.
        if (getByGuid(mobileDeviceEntity.getGuid()) == null) {
            mobileDeviceRepository.save(mobileDeviceEntity);
        }
    }

    @Override
    public void update(MobileDeviceEntity mobileDeviceEntity) {
        mobileDeviceRepository.save(mobileDeviceEntity);
    }

    @Override
    public MobileDeviceEntity getById(BigDecimal deviceId) {
        // An absent ID yields null instead of an empty Optional.
        return mobileDeviceRepository.findById(deviceId).orElse(null);
    }

    @Override
    public MobileDeviceEntity getByGuid(String guid) {
        return mobileDeviceRepository.findByGuid(guid);
    }

    @Override
    public void delete(MobileDeviceEntity mobileDeviceEntity) {
        mobileDeviceRepository.delete(mobileDeviceEntity);
    }
}
