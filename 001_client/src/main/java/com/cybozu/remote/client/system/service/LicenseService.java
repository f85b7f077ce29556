/*
 * Declares four getters, each returning a license DTO for one kind: remote, mobile, certificate
 * and third-party.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.LicenseDto;

public interface LicenseService {

    LicenseDto getRemoteLicense();

    LicenseDto getMobileLicense();

    LicenseDto getCertificateLicense();

    LicenseDto getThirdPartyLicense();
}
