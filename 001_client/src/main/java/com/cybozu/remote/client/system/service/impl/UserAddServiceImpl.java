/*
 * Registers users of one product, taking each user's name and group from the admin session rather
 * than from the caller. Ids already registered are dropped and the rest are saved. The stored
 * total is then checked against the remote license limit, and the product cache is reloaded only
 * if that check passes.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.AbstractUserEntity;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUserEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUserLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.UserAddService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.common.constant.LicenseType;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserAddServiceImpl implements UserAddService {

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private ProductUserLogic productUserLogic;

    @Autowired
    private LicenseLogic licenseLogic;

    @Autowired
    private DBCache dbCache;

    /**
     * Returns how many users were newly saved, not how many ids were passed. The exceptions below
     * are unchecked, so the transaction rolls back any saves already made.
     */
    @Override
    @Transactional
    public int add(BigDecimal productId, List<String> userIds, AdminSession session) {
        ProductEntity productEntity = productLogic.getByProductId(productId);
        // A missing product and a THIRD_PARTY_PRODUCT are both reported as not found.
        if ((productEntity == null) || (ProductType.findById(productEntity.getProductType()) == ProductType.THIRD_PARTY_PRODUCT)) {
            throw new NotFoundException();
        }

        List<GroupUserDto> users = userIds.stream()
                .map(userId -> {
                    // The list is collected before anything is saved, so one id not held in the
                    // session fails the whole call with no writes.
                    GroupUserDto dto = session.getProductUser(productId, userId);
                    if (dto == null) {
                        throw new ControllerException(ErrorCode.SYSTEM_ERROR);
                    }
                    return dto;
                })
                .collect(Collectors.toList());

        List<String> registeredUserIds = productUserLogic.getListByProductIdAndUserIds(
                productId, userIds, true).stream().map(AbstractUserEntity::getUserId).collect(Collectors.toList());

        // Example: for ids a, b and c, where b is already registered, only a and c are saved and
        // the method returns 2.
        List<GroupUserDto> targets = users.stream()
                .filter(productUserDto -> !registeredUserIds.contains(productUserDto.getId()))
                .collect(Collectors.toList());
        targets.forEach(user -> {
            ProductUserEntity productUserEntity = new ProductUserEntity();
            productUserEntity.setProductEntity(productEntity);
            productUserEntity.setUserName(user.getName());
            productUserEntity.setUserId(user.getId());
            productUserEntity.setGroupName(user.getGroupName());
            productUserLogic.save(productUserEntity);
        });
        // The limit applies to the total after saving. With a limit of 10 and 9 users stored,
        // adding 2 gives 11, which fails and rolls back both saves.
        if (productUserLogic.count(productId) > getLicenseUserCount()) {
            throw new ControllerException(ErrorCode.CANNOT_ADD_USER);
        }
        dbCache.reloadProduct();
        return targets.size();
    }

    /**
     * ライセンスの登録ユーザー数を返します。
     *
     * @return ユーザー数
     */
    private int getLicenseUserCount() {
        LicenseEntity remoteLicenseEntity = licenseLogic.getByLicenseType(LicenseType.REMOTE);
        // A missing remote license, or one with no number, gives a limit of 0.
        if ((remoteLicenseEntity == null) || (remoteLicenseEntity.getLicenseNum() == null)) {
            return 0;
        } else {
            return remoteLicenseEntity.getLicenseNum().intValue();
        }
    }
}
