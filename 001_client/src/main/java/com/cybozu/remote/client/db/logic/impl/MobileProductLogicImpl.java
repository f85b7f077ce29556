/*
 * Reads and maintains mobile product rows, with getMobileProduct taking the first row the
 * repository returns as the product. getUserCountOfEachProduct walks each product's user entities
 * and counts distinct user IDs per product. getCount, save and delete work on the table as a
 * whole.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.AbstractUserEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.repository.MobileProductRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * モバイル製品ロジック。
 */
@Component
@Transactional
public class MobileProductLogicImpl implements MobileProductLogic {

    @Autowired
    private MobileProductRepository mobileProductRepository;

    @Override
    public int getCount() {
        // The repository count is a long; toIntExact throws ArithmeticException when it exceeds
        // the int range instead of silently wrapping.
        return Math.toIntExact(mobileProductRepository.count());
    }

    @Override
    public Map<BigDecimal, Integer> getUserCountOfEachProduct() {
        Map<BigDecimal, Integer> result = new HashMap<>();
        // Every product is loaded with its user entity collection, so the work grows with products
        // times users.
        for (MobileProductEntity mobileProductEntity : mobileProductRepository.findAll()) {
            // ユーザIDで重複を排除
            Set<String> userIdSet = mobileProductEntity.getMobileUserEntities().stream()
                    .map(AbstractUserEntity::getUserId).collect(Collectors.toSet());
            // For users with IDs u1, u1 and u2 the set holds two entries, so the product maps to
            // 2; a product with no users maps to 0.
            result.put(mobileProductEntity.getMobileProductId(), userIdSet.size());
        }

        return result;
    }

    @Override
    public MobileProductEntity getMobileProduct() {
        // The first product in the repository's order is returned, or null when the table is
        // empty.
        return mobileProductRepository.findAll().stream().findFirst().orElse(null);
    }

    @Override
    public void save(MobileProductEntity mobileProductEntity) {
        mobileProductRepository.save(mobileProductEntity);
    }

    @Override
    public void delete() {
        // Removes every product row, not one chosen product.
        mobileProductRepository.deleteAll();
    }
}
