/*
 * Manages locale rows of mobile products and removes every locale of one product in a single call.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileProductLocaleEntity;

import java.math.BigDecimal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MobileProductLocaleRepository extends JpaRepository<MobileProductLocaleEntity, BigDecimal> {

    /**
     * This call needs an active transaction.
     */
    void deleteByMobileProductEntityMobileProductId(BigDecimal mobileProductId);
}
