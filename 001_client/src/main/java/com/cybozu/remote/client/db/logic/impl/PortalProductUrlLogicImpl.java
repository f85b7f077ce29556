/*
 * Reads and maintains the portal's product URL rows, each of which wraps one ProductUrlEntity, by
 * passing calls to PortalProductUrlRepository. The lookups and save go straight through. update
 * reconciles the stored PC browser-type rows against an incoming list of product URLs, deleting
 * stale rows and adding missing ones. The class-level @Transactional makes each public call,
 * including the whole reconciliation, a single transaction.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.logic.PortalProductUrlLogic;
import com.cybozu.remote.client.db.repository.PortalProductUrlRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class PortalProductUrlLogicImpl implements PortalProductUrlLogic {

    @Autowired
    private PortalProductUrlRepository portalProductUrlRepository;

    @Override
    public List<PortalProductUrlEntity> getListByBrowserType(BigDecimal browserType) {
        return this.portalProductUrlRepository.findByProductUrlEntityBrowserTypeOrderByCreateTimestamp(browserType);
    }

    @Override
    public PortalProductUrlEntity getByProductUrlId(BigDecimal productUrlId) {
        return this.portalProductUrlRepository.findByProductUrlEntityProductUrlId(productUrlId);
    }

    @Override
    public PortalProductUrlEntity getByProductId(BigDecimal productId) {
        return this.portalProductUrlRepository.findByProductUrlEntityProductEntityProductId(productId);
    }

    @Override
    public void save(PortalProductUrlEntity portalProductUrlEntity) {
        this.portalProductUrlRepository.save(portalProductUrlEntity);
    }

    @Override
    public void update(List<ProductUrlEntity> productUrlEntities) {
        // Collects the incoming IDs into a mutable list. The first loop shrinks it, so afterwards
        // it holds only the IDs that still lack a portal row.
        List<BigDecimal> productUrlIds = productUrlEntities.stream()
                .map(ProductUrlEntity::getProductUrlId)
                .collect(Collectors.toList());

        // Only rows of the PC browser type are compared, so portal rows of other browser types are
        // neither deleted nor counted as already present.
        List<PortalProductUrlEntity> portalProductUrlEntities = this.getListByBrowserType(ProductUrlEntity.PC);
        for (PortalProductUrlEntity entity : portalProductUrlEntities) {
            BigDecimal productUrlId = entity.getProductUrlId();
            // Example: with incoming IDs 1, 2 and 3 and stored rows for 2 and 4, the row for 4 is
            // deleted and 2 is removed from the list, which leaves 1 and 3 to be created below.
            if (!productUrlIds.contains(productUrlId)) {
                portalProductUrlRepository.deleteById(entity.getPortalProductUrlId());
            }
            productUrlIds.remove(productUrlId);
        }

        for (ProductUrlEntity productUrlEntity : productUrlEntities) {
            // An ID still in the list had no stored row, so a fresh portal row is saved that
            // points at this product URL.
            if (!productUrlIds.contains(productUrlEntity.getProductUrlId())) {
                continue;
            }
            PortalProductUrlEntity portalProductUrlEntity = new PortalProductUrlEntity();
            portalProductUrlEntity.setProductUrlEntity(productUrlEntity);
            this.portalProductUrlRepository.save(portalProductUrlEntity);
        }
    }

}
