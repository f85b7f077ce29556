/*
 * Looks up and saves mobile service port rows, finding them either by location path or by mobile
 * product. The product is reached by following each port to its service and from the service to
 * its product, and every call runs in a class-level transaction.
 */
package com.cybozu.remote.client.db.logic.impl;

import com.cybozu.remote.client.db.entity.MobileServicePortEntity;
import com.cybozu.remote.client.db.logic.MobileServicePortLogic;
import com.cybozu.remote.client.db.repository.MobileServicePortRepository;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * モバイル製品サービスポートサービス。
 */
@Component
@Transactional
public class MobileServicePortLogicImpl implements MobileServicePortLogic {

    @Autowired
    private MobileServicePortRepository mobileServicePortRepository;

    @Override
    public MobileServicePortEntity findByLocationPath(String locationPath) {
        // The repository returns a single port for the path, so the path is the lookup key.
        return mobileServicePortRepository.findByLocationPath(locationPath);
    }

    @Override
    public List<MobileServicePortEntity> getListByProductId(BigDecimal productId) {
        // The derived query walks port to service, service to product, then compares that
        // product's ID, giving every port of every service under the product.
        return mobileServicePortRepository.findByMobileServiceEntityMobileProductEntityMobileProductId(productId);
    }

    @Override
    public void save(MobileServicePortEntity mobileServicePortEntity) {
        // Spring Data's save inserts a new port or merges one that already carries an ID.
        mobileServicePortRepository.save(mobileServicePortEntity);
    }
}
