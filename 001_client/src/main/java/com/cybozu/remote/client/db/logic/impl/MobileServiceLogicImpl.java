/*
 * Saves mobile service rows and deletes all services belonging to one mobile product, passing each
 * to the service repository in a class-level transaction.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileServiceEntity;
import com.cybozu.remote.client.db.logic.MobileServiceLogic;
import com.cybozu.remote.client.db.repository.MobileServiceRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * モバイル製品サービス。
 */
@Service
@Transactional
public class MobileServiceLogicImpl implements MobileServiceLogic {

    @Autowired
    private MobileServiceRepository mobileServiceRepository;

    @Override
    public void save(MobileServiceEntity mobileServiceEntity) {
        // Spring Data's save inserts a new service or merges one that already carries an ID.
        mobileServiceRepository.save(mobileServiceEntity);
    }

    @Override
    public void deleteByMobileProductId(BigDecimal mobileProductId) {
        // The derived delete matches services through their mobileProductEntity association on its
        // ID; when none match, nothing is deleted.
        mobileServiceRepository.deleteByMobileProductEntityMobileProductId(mobileProductId);
    }
}
