/*
 * Keeps license rows keyed by license type ID through the license repository. update copies the
 * stored row's create and modify timestamps onto the incoming entity before saving. A save
 * therefore keeps the existing audit values instead of whatever the caller set. When no row exists
 * for that type the entity is saved as given.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.db.repository.LicenseRepository;
import com.cybozu.remote.common.constant.LicenseType;

import jakarta.transaction.Transactional;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ライセンス情報ロジック実装。
 */
@Component
@Transactional
public class LicenseLogicImpl implements LicenseLogic {

    @Autowired
    LicenseRepository licenseRepository;

    @Override
    public void update(LicenseEntity licenseEntity) {
        // The existing row is found by the incoming entity's license type ID, not its primary key,
        // so one row per type is the lookup key.
        LicenseEntity license = this.licenseRepository.findByLicenseTypeId(licenseEntity.getLicenseTypeId());
        if (license != null) {
            licenseEntity.setCreateTimestamp(license.getCreateTimestamp());
            licenseEntity.setModifyTimestamp(license.getModifyTimestamp());
        }
        this.licenseRepository.save(licenseEntity);
    }

    @Override
    public void deleteAll() {
        this.licenseRepository.deleteAll();
    }

    @Override
    public LicenseEntity getByLicenseType(LicenseType licenseType) {
        // The license type must be non-null, since its ID is read to form the query.
        return this.licenseRepository.findByLicenseTypeId(licenseType.getId());
    }

    @Override
    public List<LicenseEntity> findAll() {
        return this.licenseRepository.findAll();
    }
}
