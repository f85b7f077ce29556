/*
 * Manages the user rows recorded per product through ProductUserRepository: ordered listings,
 * last-login updates, deletion, counting and a keyword search. The isDesc flag picks between two
 * repository queries ordered by last login time, with productUserId breaking ties in the same
 * direction. ProductLogicImpl uses the ordered listing to collect user IDs per product. Each
 * public method is transactional through the class annotation.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.ProductUserEntity;
import com.cybozu.remote.client.db.logic.ProductUserLogic;
import com.cybozu.remote.client.db.repository.ProductUserRepository;
import com.cybozu.remote.client.util.ListUtil;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ProductUserLogicImpl implements ProductUserLogic {

    @Autowired
    private ProductUserRepository productUserRepository;

    /**
    * 指定した製品IDに紐づくユーザを最終ログイン日時の降順(isDesc=falseの場合は昇順)に取得します
    * 
    * @param productId 製品ID
    * @param isDesc true:降順, false:昇順
    */
    @Override
    public List<ProductUserEntity> getListByProductIdOrderByLastAccess(BigDecimal productId, boolean isDesc) {

        if (isDesc) {
            return this.productUserRepository
                    .findByProductEntityProductIdOrderByLastLoginTimestampDescProductUserIdDesc(productId);
        } else {
            return this.productUserRepository
                    .findByProductEntityProductIdOrderByLastLoginTimestampAscProductUserIdAsc(productId);
        }
    }

    @Override
    public void updateLastAccessTimestamp(BigDecimal productId, String userId, Timestamp lastLoginTimestamp) {

        // An unknown pair of product and user is ignored silently, and no row is created.
        ProductUserEntity productUserEntity = this.productUserRepository.findByProductEntityProductIdAndUserId(productId, userId);
        if (productUserEntity != null) {
            // modifyTimestamp takes the current wall-clock time, while lastLoginTimestamp keeps
            // the caller's value, so the two can differ.
            Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
            productUserEntity.setLastLoginTimestamp(lastLoginTimestamp);
            productUserEntity.setModifyTimestamp(currentTimestamp);
            this.productUserRepository.save(productUserEntity);
        }
    }

    @Override
    public void delete(BigDecimal productId, List<String> userIds) {
        // A null or empty user list returns early, so no delete with an empty IN list is issued.
        if (ListUtil.isNullOrEmpty(userIds)) {
            return;
        }
        this.productUserRepository.deleteByProductEntityProductIdAndUserIdIn(productId, userIds);
    }

    @Override
    public List<ProductUserEntity> getListByProductIdAndUserIds(BigDecimal productId, List<String> userIds, boolean isDesc) {

        // 最終ログイン日時でソートする
        if (isDesc) {
            // Unlike delete and search, this method applies no empty-list guard, and userIds goes
            // to the IN query as given.
            return this.productUserRepository.findByProductEntityProductIdAndUserIdInOrderByLastLoginTimestampDescProductUserIdDesc(productId, userIds);
        } else {
            return this.productUserRepository.findByProductEntityProductIdAndUserIdInOrderByLastLoginTimestampAscProductUserIdAsc(productId, userIds);
        }
    }

    @Override
    public List<ProductUserEntity> search(List<BigDecimal> productUserIds, String searchCondition, boolean isDesc) {

        // With no product user IDs to search within, the result is empty without a query.
        if (ListUtil.isNullOrEmpty(productUserIds)) {
        	return Collections.emptyList();
        }

        List<String> conditions = ListUtil.asStringList(
                StringUtils.replace(searchCondition, "　", " ").split(" "));
        return this.productUserRepository.search(productUserIds, conditions, isDesc);
    }

    @Override
    public ProductUserEntity getByProductIdAndUserId(BigDecimal productId, String userId) {
        return this.productUserRepository.findByProductEntityProductIdAndUserId(productId, userId);
    }

    @Override
    public void save(ProductUserEntity productUserEntity) {
        this.productUserRepository.save(productUserEntity);
    }

    @Override
    public int count(BigDecimal productId) {
        // Counts the user rows of one product in the database instead of loading them.
        return this.productUserRepository.countByProductEntityProductId(productId);
    }

    @Override
    public void deleteByProductIdAndUserId(BigDecimal productId, String userId) {
        // Removes the one product and user pair through a derived delete, which relies on the
        // class-level transaction.
        this.productUserRepository.deleteByProductEntityProductIdAndUserId(productId, userId);
    }
}
