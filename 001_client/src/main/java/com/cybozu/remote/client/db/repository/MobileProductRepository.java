/*
 * Gives mobile products only the inherited JpaRepository CRUD and paging calls, keyed by
 * BigDecimal ID.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileProductEntity;

import java.math.BigDecimal;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MobileProductRepository extends JpaRepository<MobileProductEntity, BigDecimal> {

}
