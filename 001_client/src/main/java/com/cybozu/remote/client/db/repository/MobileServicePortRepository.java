/*
 * Looks up mobile service ports either by location path or by the mobile product their service
 * belongs to.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileServicePortEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MobileServicePortRepository extends JpaRepository<MobileServicePortEntity, BigDecimal> {

    MobileServicePortEntity findByLocationPath(String locationPath);

    /**
     * The filter walks mobileServiceEntity, then mobileProductEntity, and compares
     * mobileProductId.
     */
    List<MobileServicePortEntity> findByMobileServiceEntityMobileProductEntityMobileProductId(BigDecimal mobileProductId);
}
