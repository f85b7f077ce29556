/*
 * Declares reads of certificate data: the master certificate as raw bytes, and a personal
 * certificate, chosen by its decimal identifier, as a DTO; both may throw IOException.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.PersonalCertificateDownloadDto;

import java.io.IOException;
import java.math.BigDecimal;

public interface CertificateDownloadService {

    byte[] readMasterCertificateFile() throws IOException;

    PersonalCertificateDownloadDto readPersonalCertificateFile(BigDecimal personalCertificateId) throws IOException;

}
