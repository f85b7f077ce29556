/*
 * Deletes products by id, one at a time or as a list, skipping null ids. Each call then reloads
 * the DBCache product data so that it no longer holds the deleted products.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.service.ProductDeleteService;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductDeleteServiceImpl implements ProductDeleteService {
    @Autowired
    private ProductLogic productLogic;
    @Autowired
    private DBCache dbCache;

    @Override
    public void delete(BigDecimal productId) {
        // A null id returns early, so the cache is not reloaded either.
        if (productId == null) {
            return;
        }
        productLogic.delete(productId);
        dbCache.reloadProduct();
    }

    @Override
    @Transactional
    public void delete(List<BigDecimal> productIds) {
        // Null ids in the list are skipped, and the cache is reloaded once after all deletions
        // rather than once per id; an empty list still triggers the reload.
        productIds.stream()
                .filter(Objects::nonNull)
                .forEach(productLogic::delete);
        dbCache.reloadProduct();
    }

}
