/*
 * Queries mobile users within one mobile product: by one user ID, by a list of user IDs or by the
 * whole product, plus a count and a bulk delete. MobileUserRepositoryCustom adds hand-written
 * methods.
 */
package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileUserEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * deleteByUserIdIn matches userId across every mobile product, not just one, and needs an active
 * transaction.
 */
@Repository
public interface MobileUserRepository extends MobileUserRepositoryCustom, JpaRepository<MobileUserEntity, BigDecimal> {

    /**
     * Returns null when the user has no row in that product.
     */
    MobileUserEntity findByMobileProductEntityMobileProductIdAndUserId(BigDecimal mobileProductId, String userId);

    /**
     * The Desc and Asc twins differ only in direction; mobileUserId is the second sort key after
     * mobileDeviceUserEntities.
     */
    List<MobileUserEntity> findByMobileProductEntityMobileProductIdAndUserIdInOrderByMobileDeviceUserEntitiesDescMobileUserIdDesc(
            BigDecimal mobileProductId, List<String> userIds);

    List<MobileUserEntity> findByMobileProductEntityMobileProductIdAndUserIdInOrderByMobileDeviceUserEntitiesAscMobileUserIdAsc(
            BigDecimal mobileProductId, List<String> userIds);

    int countByMobileProductEntityMobileProductId(BigDecimal mobileProductId);

    List<MobileUserEntity> findByMobileProductEntityMobileProductIdOrderByMobileDeviceUserEntitiesDescMobileUserIdDesc(BigDecimal mobileProductId);

    List<MobileUserEntity> findByMobileProductEntityMobileProductIdOrderByMobileDeviceUserEntitiesAscMobileUserIdAsc(BigDecimal mobileProductId);

    /**
     * ユーザIDが一致するモバイルユーザを削除します。
     *
     * @param userIds ユーザID
     */
    void deleteByUserIdIn(List<String> userIds);
}
