/*
 * Reads and maintains a product's mobile users through the user repository. Listing queries that
 * order on the users' device-user collection go through distinct, because ordering on that
 * collection can repeat a user once per linked row. distinct keeps each first occurrence, so the
 * repository's order holds. search splits a free-text condition on full-width and ASCII spaces
 * into terms and passes them, with the ID list and direction, to the repository.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.logic.MobileUserLogic;
import com.cybozu.remote.client.db.repository.MobileUserRepository;
import com.cybozu.remote.client.util.ListUtil;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * モバイルユーザロジック。
 */
@Component
@Transactional
public class MobileUserLogicImpl implements MobileUserLogic {

    @Autowired
    private MobileUserRepository mobileUserRepository;

    @Override
    public MobileUserEntity getByProductIdAndUserId(BigDecimal mobileProductId, String userId) {
        return mobileUserRepository.findByMobileProductEntityMobileProductIdAndUserId(mobileProductId, userId);
    }

    @Override
    public List<MobileUserEntity> getByProductIdAndUserIds(BigDecimal mobileProductId, List<String> userIds,
            boolean isDesc) {
        // The flag picks the query ordered by device-user entities and then user ID, both
        // descending or both ascending, so the user ID breaks ties.
        if (isDesc) {
            return this.distinct(mobileUserRepository
                    .findByMobileProductEntityMobileProductIdAndUserIdInOrderByMobileDeviceUserEntitiesDescMobileUserIdDesc(
                            mobileProductId, userIds));
        } else {
            return this.distinct(mobileUserRepository
                    .findByMobileProductEntityMobileProductIdAndUserIdInOrderByMobileDeviceUserEntitiesAscMobileUserIdAsc(
                            mobileProductId, userIds));
        }
    }

    @Override
    public void save(MobileUserEntity mobileUserEntity) {
        // Spring Data's save inserts a new user or merges one that already carries an ID.
        mobileUserRepository.save(mobileUserEntity);
    }

    @Override
    public int count(BigDecimal mobileProductId) {
        // This counts user rows for the product, not distinct user IDs as
        // getUserCountOfEachProduct in the product logic does.
        return mobileUserRepository.countByMobileProductEntityMobileProductId(mobileProductId);
    }

    @Override
    public List<MobileUserEntity> getListByProductIdOrderByDevices(BigDecimal mobileProductId, boolean isDesc) {
        if (isDesc) {
            // Descending variant of the device-ordered listing, with the user ID breaking ties the
            // same way.
            return this.distinct(mobileUserRepository
                    .findByMobileProductEntityMobileProductIdOrderByMobileDeviceUserEntitiesDescMobileUserIdDesc(
                            mobileProductId));
        } else {
            return this.distinct(mobileUserRepository
                    .findByMobileProductEntityMobileProductIdOrderByMobileDeviceUserEntitiesAscMobileUserIdAsc(
                            mobileProductId));
        }
    }

    @Override
    public List<MobileUserEntity> search(List<BigDecimal> mobileUserIds, String searchCondition, boolean isDesc) {
        // A null or empty ID list returns an empty list without a query.
        if (ListUtil.isNullOrEmpty(mobileUserIds)) {
            return Collections.emptyList();
        }
        List<String> conditions = ListUtil.asStringList(StringUtils.replace(searchCondition, "　", " ").split(" "));
        return this.distinct(mobileUserRepository.search(mobileUserIds, conditions, isDesc));
    }

    @Override
    public void delete(List<String> userIds) {
        // An empty list returns before any query; the list itself must be non-null, as isEmpty is
        // called on it.
        if (userIds.isEmpty()) {
            return;
        }
        mobileUserRepository.deleteByUserIdIn(userIds);
    }

    /**
     * ユーザの重複を削除する。
     *
     * @param entities ユーザ
     * @return ユーザリスト
     */
    private List<MobileUserEntity> distinct(List<MobileUserEntity> entities) {
        // Stream.distinct compares by the entity's equals and hashCode and keeps the first
        // occurrence in encounter order, so sorting from the query survives.
        return entities.stream().distinct().collect(Collectors.toList());
    }
}
