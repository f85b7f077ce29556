/*
 * Registers users of the mobile product in one transaction, using IDs picked in the admin session.
 * Each ID is resolved through the session's mobile product data, and IDs already stored for the
 * product are skipped. New rows are then inserted, and the stored total is checked against the
 * mobile license count before the cache is reloaded.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.AbstractUserEntity;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.MobileUserLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.dto.GroupUserDto;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.MobileUserAddService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.system.session.ProductSession;
import com.cybozu.remote.common.constant.LicenseType;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MobileUserAddServiceImpl implements MobileUserAddService {
    @Autowired
    private MobileProductLogic mobileProductLogic;
    @Autowired
    private MobileUserLogic mobileUserLogic;
    @Autowired
    private LicenseLogic licenseLogic;
    @Autowired
    private DBCache dbCache;

    /**
     * Any ID not known to the product session aborts the call with SYSTEM_ERROR before anything is
     * saved. The return value is how many users were newly inserted, not how many IDs were given:
     * for IDs a, b and c with b already registered, it returns 2.
     */
    @Override
    @Transactional
    public int add(List<String> userIds, AdminSession session) {
        MobileProductEntity mobileProductEntity = mobileProductLogic.getMobileProduct();
        if (mobileProductEntity == null) {
            throw new NotFoundException();
        }

        ProductSession productSession = session.getMobileProduct();

        List<GroupUserDto> users = userIds.stream()
                .map(userId -> {
                    GroupUserDto dto = productSession.getUser(userId);

                    if (dto == null) {
                        throw new ControllerException(ErrorCode.SYSTEM_ERROR);
                    }

                    return dto;
                })
                .collect(Collectors.toList());

        // Registered IDs are read before any insert, so the filter below compares only against
        // rows that existed when the call started.
        List<String> registeredUserIds =
                mobileUserLogic.getByProductIdAndUserIds(mobileProductEntity.getMobileProductId(), userIds, true)
                        .stream()
                        .map(AbstractUserEntity::getUserId)
                        .collect(Collectors.toList());

        List<GroupUserDto> targets = users.stream()
                .filter(productUserDto -> !registeredUserIds.contains(productUserDto.getId()))
                .collect(Collectors.toList());

        targets.forEach(user -> {
            MobileUserEntity mobileUserEntity = new MobileUserEntity();
            mobileUserEntity.setMobileProductEntity(mobileProductEntity);
            mobileUserEntity.setUserName(user.getName());
            mobileUserEntity.setUserId(user.getId());
            mobileUserEntity.setGroupName(user.getGroupName());
            mobileUserLogic.save(mobileUserEntity);
        });

        // The limit is checked after inserting, against the stored total. With a license of 10, 8
        // users stored and 3 new ones, the count is 11 and the call fails. The exception is
        // unchecked, so the transaction rolls back the inserts and the cache is not reloaded.
        if (mobileUserLogic.count(mobileProductEntity.getMobileProductId()) > getLicenseUserCount()) {
            throw new ControllerException(ErrorCode.CANNOT_ADD_USER);
        }

        dbCache.reloadProduct();

        return targets.size();
    }

    /**
     * Returns 0 when there is no mobile license row or its number is null, so any stored user then
     * exceeds the limit.
     */
    private int getLicenseUserCount() {
        LicenseEntity mobileLicenseEntity = licenseLogic.getByLicenseType(LicenseType.MOBILE);

        if (mobileLicenseEntity != null && mobileLicenseEntity.getLicenseNum() != null) {
            return mobileLicenseEntity.getLicenseNum().intValue();
        }

        return 0;
    }
}
