/*
 * Serves one read-only endpoint that collects four licenses from LicenseService: remote, mobile,
 * certificate and third-party. Each one is flattened into a LicenseOutputBean with its dates as
 * strings. A license the service returns as null becomes a null field in the response.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.LicenseOutputBean;
import com.cybozu.remote.client.system.bean.LicensesOutputBean;
import com.cybozu.remote.client.system.dto.LicenseDto;
import com.cybozu.remote.client.system.service.LicenseService;

import jakarta.transaction.Transactional;

import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/licenses")
@Transactional
public class LicenseController {

    /**
     * Produces a four-digit year, two-digit month and two-digit day with no separators.
     */
    private static final DateTimeFormatter LICENSE_DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd");

    @Autowired
    private LicenseService licenseService;

    @GetMapping
    public LicensesOutputBean getLicenses() {
        final LicensesOutputBean licensesOutputBean = new LicensesOutputBean();
        licensesOutputBean.setRemote(convert(licenseService.getRemoteLicense()));
        licensesOutputBean.setMobile(convert(licenseService.getMobileLicense()));
        licensesOutputBean.setCertificate(convert(licenseService.getCertificateLicense()));
        licensesOutputBean.setThirdParty(convert(licenseService.getThirdPartyLicense()));
        return licensesOutputBean;
    }

    /**
     * A null DTO maps to null. Otherwise the plan type, start date and expire date must all be
     * non-null, because each is dereferenced without a check.
     */
    private LicenseOutputBean convert(LicenseDto licenseDto) {
        if (licenseDto == null) {
            return null;
        }

        final LicenseOutputBean licenseOutputBean = new LicenseOutputBean();
        licenseOutputBean.setPlan(licenseDto.getPlanType().getName());
        licenseOutputBean.setLicenseNum(licenseDto.getLicenseNum());
        licenseOutputBean.setStartDate(licenseDto.getStartDate().format(LICENSE_DATE_FORMAT));
        licenseOutputBean.setExpireDate(licenseDto.getExpireDate().format(LICENSE_DATE_FORMAT));
        return licenseOutputBean;
    }

}
