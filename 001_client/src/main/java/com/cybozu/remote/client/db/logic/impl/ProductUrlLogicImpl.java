/*
 * Reads, inserts and deletes product URL rows through ProductUrlRepository, with one helper that
 * picks a single PC browser-type URL for a product. Each public method runs in a transaction from
 * the class-level @Transactional.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.db.repository.ProductUrlRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ProductUrlLogicImpl implements ProductUrlLogic {

    @Autowired
    private ProductUrlRepository productUrlRepository;

    @Override
    public List<ProductUrlEntity> getAll() {
        // Returns every row with no ordering applied here.
        return this.productUrlRepository.findAll();
    }

    @Override
    public List<ProductUrlEntity> getListByProductId(BigDecimal productId) {
        return this.productUrlRepository.findByProductEntityProductId(productId);
    }

    @Override
    public ProductUrlEntity getByUrlId(BigDecimal urlId) {
        return this.productUrlRepository.findByUrlEntityUrlId(urlId);
    }

    @Override
    public void insert(ProductUrlEntity productUrlEntity) {
        this.productUrlRepository.save(productUrlEntity);
    }

    @Override
    public ProductUrlEntity getPCApplicationByProductId(BigDecimal productId) {

        // Example: a product with two PC rows yields whichever row the repository lists first, and
        // a product with none yields null, so callers must check for null.
        List<ProductUrlEntity> pcApplicationList = 
                this.productUrlRepository.findByProductEntityProductIdAndBrowserType(productId, ProductUrlEntity.PC);
        if (pcApplicationList.size() > 0) {
            // 1つだけ返す
            return pcApplicationList.get(0);
        }

        return null;
    }

    @Override
    public void deleteByProductId(BigDecimal productId) {
        // Removes every URL row of the product in one derived delete, inside the class-level
        // transaction.
        this.productUrlRepository.deleteByProductEntityProductId(productId);
    }
}
