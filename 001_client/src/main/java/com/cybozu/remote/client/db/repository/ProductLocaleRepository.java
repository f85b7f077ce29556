/*
 * Lists and deletes a product's locale rows; both filter through the productEntity association by
 * productId.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ProductLocaleEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * deleteByProductEntityProductId loads the matching rows and removes each one, so it needs an
 * active transaction; when nothing matches, nothing happens.
 */
@Repository
public interface ProductLocaleRepository extends JpaRepository<ProductLocaleEntity, BigDecimal> {

    /**
     * 配置先IDを指定し、言語情報リストを取得します。
     *
     * @param productId 配置先ID
     * @return 言語情報リスト
     */
    List<ProductLocaleEntity> findByProductEntityProductId(BigDecimal productId);

    /**
     * 配置先IDに紐づく言語情報をリストを削除します。
     *
     * @param productId 配置先ID
     */
    void deleteByProductEntityProductId(BigDecimal productId);
}
