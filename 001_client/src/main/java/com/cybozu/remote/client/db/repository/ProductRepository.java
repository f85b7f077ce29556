/*
 * Finds, lists and deletes products keyed by BigDecimal ID, optionally limited to one product
 * type.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ProductEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductRepository extends JpaRepository<ProductEntity, BigDecimal> {

    /**
     * This is a derived delete, so it needs an active transaction.
     */
    void deleteByProductId(BigDecimal productId);

    ProductEntity findByProductId(BigDecimal productId);

    /**
     * Returns null unless the ID exists with exactly this type.
     */
    ProductEntity findByProductIdAndProductType(BigDecimal productId, BigDecimal productType);

    /**
     * Takes no criteria: every product, with the oldest createTimestamp first.
     */
    List<ProductEntity> findByOrderByCreateTimestamp();

    List<ProductEntity> findByProductTypeOrderByCreateTimestamp(BigDecimal productType);
}
