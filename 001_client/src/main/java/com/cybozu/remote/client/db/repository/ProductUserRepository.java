/*
 * Tracks users per product. It supports lookups by product and user ID, lists sorted by last login
 * in either direction, counts and deletes. ProductUserRepositoryCustom contributes hand-written
 * methods alongside.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.ProductUserEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductUserRepository extends ProductUserRepositoryCustom, JpaRepository<ProductUserEntity, BigDecimal> {

    /**
     * Returns null when the user has no row for that product.
     */
    ProductUserEntity findByProductEntityProductIdAndUserId(BigDecimal productId, String userId);

    /**
     * productUserId is the second sort key and orders users who share a lastLoginTimestamp; the
     * Desc twin reverses both keys.
     */
    List<ProductUserEntity> findByProductEntityProductIdOrderByLastLoginTimestampAscProductUserIdAsc(BigDecimal productId);

    List<ProductUserEntity> findByProductEntityProductIdOrderByLastLoginTimestampDescProductUserIdDesc(BigDecimal productId);

    /**
     * The rows are limited to the listed user IDs through an IN clause.
     */
    List<ProductUserEntity> findByProductEntityProductIdAndUserIdInOrderByLastLoginTimestampAscProductUserIdAsc(BigDecimal productId,
                                                                                                                List<String> userIds);

    List<ProductUserEntity> findByProductEntityProductIdAndUserIdInOrderByLastLoginTimestampDescProductUserIdDesc(BigDecimal productId,
                                                                                                                  List<String> userIds);

    /**
     * Deletes only this product's rows whose userId is in the list, loading each one before
     * removal, so it runs inside an active transaction.
     */
    void deleteByProductEntityProductIdAndUserIdIn(BigDecimal productId, List<String> userIds);

    /**
     * 製品IDとユーザIDリストが一致する製品ユーザをすべて取得します。
     *
     * @param productId 製品ID
     * @param userIds ユーザIDリスト
     * @return 製品ユーザ一覧
     */
    List<ProductUserEntity> findByProductEntityProductIdAndUserIdIn(BigDecimal productId, List<String> userIds);

    /**
     * Returns 0 when the product has no users.
     */
    int countByProductEntityProductId(BigDecimal productId);

    /**
     * 製品IDとユーザIDが一致する製品ユーザを削除します。
     *
     * @param productId 製品ID
     * @param userId ユーザID
     */
    void deleteByProductEntityProductIdAndUserId(BigDecimal productId, String userId);
}
