/*
 * Fetches the license row for one license type; unlike its neighbours, this repository uses
 * Integer IDs.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.LicenseEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * findByLicenseTypeId returns null if no license has this type.
 */
@Repository
public interface LicenseRepository extends JpaRepository<LicenseEntity, Integer> {

    /**
     * 種別IDに該当するライセンスを取得する
     *
     * @param licenseTypeId 種別ID
     * @return 該当するライセンス
     */
    LicenseEntity findByLicenseTypeId(int licenseTypeId);

}
