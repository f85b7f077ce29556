/*
 * Holds mobile services and deletes every service of one mobile product, reaching the product
 * through the mobileProductEntity association.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileServiceEntity;

import java.math.BigDecimal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MobileServiceRepository extends JpaRepository<MobileServiceEntity, BigDecimal> {

    /**
     * This call requires an active transaction.
     */
    void deleteByMobileProductEntityMobileProductId(BigDecimal mobileProductId);
}
