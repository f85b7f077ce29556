/*
 * Rewrites the convertible flag on every stored product and saves each one: the flag is true when
 * the product id is in the given set and false otherwise. The product cache is then reloaded.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.service.ProductConvertibleService;

import java.math.BigDecimal;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProductConvertibleServiceImpl implements ProductConvertibleService {
    @Autowired
    private ProductLogic productLogic;
    @Autowired
    private DBCache dbCache;

    @Override
    public void update(Set<BigDecimal> convertibleProductIds) {
        productLogic.getAllOrderByCreateTimestamp().forEach(productEntity -> {
            // Example: with set {1} and products 1 and 2, product 1 becomes true and product 2
            // false; an empty set clears the flag on all products.
            productEntity.setIsConvertible(convertibleProductIds.contains(productEntity.getProductId()));
            productLogic.save(productEntity);
        });

        dbCache.reloadProduct();
    }
}
