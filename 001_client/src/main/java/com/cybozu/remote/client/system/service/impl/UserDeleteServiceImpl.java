/*
 * Deletes the given users from one product. It first looks the product up as a Cybozu-type
 * product, and only when one is found does it remove that product's user rows and reload the
 * shared product cache.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUserLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.UserDeleteService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserDeleteServiceImpl implements UserDeleteService {

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private ProductUserLogic productUserLogic;

    @Autowired
    private DBCache dbCache;

    @Override
    public void delete(BigDecimal productId, List<String> userIds) {
        ProductEntity productEntity = productLogic.getByProductIdAndProductType(productId, ProductType.CYBOZU_PRODUCT);
        // A missing id, or a product of another type, stops here with NotFoundException before
        // anything is deleted.
        if (productEntity == null) {
            throw new NotFoundException();
        }
        productUserLogic.delete(productId, userIds);
        // Runs after the delete so the cached product data is rebuilt from the rows as they now
        // stand.
        dbCache.reloadProduct();
    }
}
