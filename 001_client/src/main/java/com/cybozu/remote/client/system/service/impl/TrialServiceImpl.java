/*
 * Fetches a trial certificate from the license API client and returns its Base64-encoded archive
 * text.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.license.LicenseAPIClient;
import com.cybozu.remote.client.system.service.TrialService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TrialServiceImpl implements TrialService {

    @Autowired
    private LicenseAPIClient licenseAPIClient;

    @Override
    public String getTrialCertificateArchive() {
        try {
            return licenseAPIClient.issueTrialCertificate().getBase64EncodedArchive();
        } catch (Exception e) {
            // Any failure while issuing the certificate or reading its archive becomes a single
            // download-failure error, with the cause kept.
            throw new ControllerException(ErrorCode.FAILED_TO_DOWNLOAD_CERTIFICATE, e);
        }
    }
}
