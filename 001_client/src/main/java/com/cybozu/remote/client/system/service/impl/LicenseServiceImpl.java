/*
 * Reads the license record for one license type through LicenseLogic and maps it to a LicenseDto.
 * The four getters differ only in the LicenseType they pass, and all of them share convert. A type
 * with no stored record yields null rather than an exception.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.system.dto.LicenseDto;
import com.cybozu.remote.client.system.service.LicenseService;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PaymentType;
import com.cybozu.remote.common.constant.PlanType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseServiceImpl implements LicenseService {

    @Autowired
    private LicenseLogic licenseLogic;

    @Override
    public LicenseDto getRemoteLicense() {
        return convert(licenseLogic.getByLicenseType(LicenseType.REMOTE));
    }

    @Override
    public LicenseDto getMobileLicense() {
        return convert(licenseLogic.getByLicenseType(LicenseType.MOBILE));
    }

    @Override
    public LicenseDto getCertificateLicense() {
        return convert(licenseLogic.getByLicenseType(LicenseType.CERTIFICATE));
    }

    @Override
    public LicenseDto getThirdPartyLicense() {
        return convert(licenseLogic.getByLicenseType(LicenseType.THIRDPARTY));
    }

    private LicenseDto convert(LicenseEntity licenseEntity) {
        // A missing record becomes null, so callers must handle null for types that have no
        // license.
        if (licenseEntity == null) {
            return null;
        }

        LicenseDto dto = new LicenseDto();
        // Stored ids are turned back into enum values through each enum's find method.
        dto.setLicenseType(LicenseType.find(licenseEntity.getLicenseTypeId()));
        dto.setPlanType(PlanType.find(licenseEntity.getPlanId()));
        dto.setPaymentType(PaymentType.find(licenseEntity.getPaymentTypeId()));
        // The stored count is narrowed to int with intValue; a null count or date on an existing
        // record throws NullPointerException in these lines.
        dto.setLicenseNum(licenseEntity.getLicenseNum().intValue());
        dto.setStartDate(licenseEntity.getStartDate().toLocalDate());
        dto.setExpireDate(licenseEntity.getExpireDate().toLocalDate());
        return dto;
    }
}
