/*
 * Reads, inserts and deletes a product's locale rows keyed by product ID, passing each call to
 * ProductLocaleRepository. The class-level @Transactional wraps every call, which also gives the
 * derived deleteBy query the transaction it needs.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.ProductLocaleEntity;
import com.cybozu.remote.client.db.logic.ProductLocaleLogic;
import com.cybozu.remote.client.db.repository.ProductLocaleRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ProductLocaleLogicImpl implements ProductLocaleLogic {

    @Autowired
    private ProductLocaleRepository productLocaleRepository;

    @Override
    public List<ProductLocaleEntity> getListByProductId(BigDecimal productId) {
        return this.productLocaleRepository.findByProductEntityProductId(productId);
    }

    @Override
    public void insert(ProductLocaleEntity productLocaleEntity) {
        this.productLocaleRepository.save(productLocaleEntity);
    }

    @Override
    public void deleteByProductId(BigDecimal productId) {
        // Removes all locale rows of the product in one call. A product with none simply deletes
        // nothing.
        this.productLocaleRepository.deleteByProductEntityProductId(productId);
    }

}
