/*
 * Serves the links between certificates and products through ProductCertificateRepository, looked
 * up per certificate, per product and remote ID, or for the remote ID taken from
 * RelayClientConfig. Reads, delete and save go straight through. The map method also groups the
 * link rows into certificate ID to product IDs. Every public method runs in a transaction through
 * the class-level @Transactional.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.ProductCertificateEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.logic.ProductCertificateLogic;
import com.cybozu.remote.client.db.repository.ProductCertificateRepository;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class ProductCertificateLogicImpl implements ProductCertificateLogic {

    @Autowired
    private ProductCertificateRepository productCertificateRepository;
    
    @Autowired
    private RelayClientConfig relayClientConfig;

    @Override
    public List<ProductCertificateEntity> getListByCertificateId(BigDecimal certificateId) {

        return this.productCertificateRepository.findByCertificateEntityCertificateId(certificateId);
    }

    @Override
    public List<ProductEntity> getAccessibleProductsByCertificateId(BigDecimal certificateId) {

        // Orders the link rows by productCertificateId before mapping each row to its product. The
        // list therefore follows link order and repeats a product that is linked more than once.
        return this.productCertificateRepository
                .findByCertificateEntityCertificateIdOrderByProductCertificateId(certificateId).stream()
                .map(ProductCertificateEntity::getProductEntity)
                .collect(Collectors.toList());
    }

    @Override
    public Map<BigDecimal, Set<BigDecimal>> getAccessibleProductIdMapOfEachCertificateId() {
        
        // The remote ID comes from configuration, not from a parameter. The empty map returned
        // below for a missing ID is Collections.emptyMap, which is immutable, so callers cannot
        // add to it.
        String remoteId = this.relayClientConfig.getRemoteId();
        
        // リモートIDが空の場合はなにもしない
        if (Strings.isNullOrEmpty(remoteId))
            return Collections.emptyMap();

        // Example: rows (certificate 1, product 10), (1, 11), (2, 10) and a repeated (1, 10) give
        // {1: {10, 11}, 2: {10}}. The sets drop the repeat, and the HashMap keeps no order.
        Map<BigDecimal, Set<BigDecimal>> accessibleProductIdMapOfEachCertificateId = new HashMap<BigDecimal, Set<BigDecimal>>();
        for (ProductCertificateEntity productCertificateEntity : this.productCertificateRepository.findByCertificateEntityRemoteId(remoteId)) {
            // putIfAbsent creates the set only on a certificate's first row, so that later rows
            // add to the same set.
            accessibleProductIdMapOfEachCertificateId.putIfAbsent(productCertificateEntity.getCertificateId(), new HashSet<BigDecimal>());
            // 1証明書に紐づく製品IDのセットに製品IDを追加
            accessibleProductIdMapOfEachCertificateId.get(productCertificateEntity.getCertificateId()).add(productCertificateEntity.getProductId());
        }

        return accessibleProductIdMapOfEachCertificateId;
    }

    @Override
    public List<ProductCertificateEntity> getListByProductIdAndRemoteId(BigDecimal productId, String remoteId) {
        
        return  this.productCertificateRepository.findByProductEntityProductIdAndCertificateEntityRemoteId(productId, remoteId);
    }

    @Override
    public void delete(ProductCertificateEntity entity) {
        this.productCertificateRepository.delete(entity);
    }

    @Override
    public void save(ProductCertificateEntity entity) {
        this.productCertificateRepository.save(entity);
    }

}
