/*
 * Reads, saves and deletes product rows through ProductRepository. It also derives, for each
 * product of a qualifying type, the set of its user IDs and the user count.
 * getUserIdMapOfEachProduct walks every product from getAll, asks ProductUserLogic for the users
 * of each kept product and collects their IDs, and the user-count method is built only on that
 * map. Each public method runs in a transaction from the class-level @Transactional.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.AbstractUserEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUserLogic;
import com.cybozu.remote.client.db.repository.ProductRepository;
import com.cybozu.remote.client.system.constant.ProductType;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ProductLogicImpl implements ProductLogic {

    @Autowired
    private ProductRepository productRepository;

    @Autowired
    private ProductUserLogic productUserLogic;

    @Override
    public List<ProductEntity> getAll() {

        // Sorts ascending by the entity property named productId, so the string must match that
        // property name.
        return this.productRepository.findAll(Sort.by(Sort.Direction.ASC, "productId"));
    }

    @Override
    public ProductEntity getByProductId(BigDecimal productId) {
        return this.productRepository.findByProductId(productId);
    }

    @Override
    public ProductEntity getByProductIdAndProductType(BigDecimal productId, ProductType productType) {
        return this.productRepository.findByProductIdAndProductType(productId, productType.getId());
    }

    @Override
    public List<ProductEntity> getAllOrderByCreateTimestamp() {
        return this.productRepository.findByOrderByCreateTimestamp();
    }

    @Override
    public void delete(BigDecimal productId) {
        this.productRepository.deleteByProductId(productId);
    }

    @Override
    public Map<BigDecimal, Integer> getUserCountOfEachCybozuProduct() {
        // Counts are set sizes, so a user ID stored twice for one product counts once. A kept
        // product with no users maps to 0, while products of skipped types have no key at all.
        return this.getUserIdMapOfEachProduct()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> e.getValue().size()));
    }

    @Override
    public Map<BigDecimal, Set<String>> getUserIdMapOfEachProduct() {

        Map<BigDecimal, Set<String>> userIdMap = new HashMap<BigDecimal, Set<String>>();
        for (ProductEntity productEntity : this.getAll()) {
            // ProductType.findById resolves the stored type code before the check. Products whose
            // type fails the check get no map entry.
            if (!ProductType.findById(productEntity.getProductType()).isCybozuProduct())
                continue;

            // The descending order requested here is lost once the IDs go into a set, so only
            // membership matters.
            userIdMap.put(productEntity.getProductId(),
                    this.productUserLogic.getListByProductIdOrderByLastAccess(productEntity.getProductId(), true)
                            .stream()
                            .map(AbstractUserEntity::getUserId)
                            .collect(Collectors.toSet()));
        }

        return userIdMap;
    }

    @Override
    public void save(ProductEntity productEntity) {
        this.productRepository.save(productEntity);
    }

    @Override
    public List<ProductEntity> getByProductTypeOrderByCreateTimestamp(ProductType productType) {
        return this.productRepository.findByProductTypeOrderByCreateTimestamp(productType.getId());
    }

    @Override
    public List<ProductEntity> getByProductIds(List<BigDecimal> productIds) {
        // findAllById returns the entities found for the given IDs. The order of the result need
        // not follow the input list.
        return this.productRepository.findAllById(productIds);
    }

}
