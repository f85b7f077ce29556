/*
 * Saves mobile product locale rows and deletes every locale belonging to one mobile product,
 * passing both to the locale repository in class-level transactions.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileProductLocaleEntity;
import com.cybozu.remote.client.db.logic.MobileProductLocaleLogic;
import com.cybozu.remote.client.db.repository.MobileProductLocaleRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * モバイル製品ロケール。
 */
@Service
@Transactional
public class MobileProductLocaleLogicImpl implements MobileProductLocaleLogic {

    @Autowired
    private MobileProductLocaleRepository mobileProductLocaleRepository;

    @Override
    public void save(MobileProductLocaleEntity mobileProductLocaleEntity) {
        // Spring Data's save inserts a new locale or merges one that already carries an ID.
        mobileProductLocaleRepository.save(mobileProductLocaleEntity);
    }

    @Override
    public void deleteByMobileProductId(BigDecimal mobileProductId) {
        // The derived delete follows each locale's mobileProductEntity association to its ID,
        // removing all locales of that product; when none match, nothing is deleted.
        mobileProductLocaleRepository.deleteByMobileProductEntityMobileProductId(mobileProductId);
    }
}
