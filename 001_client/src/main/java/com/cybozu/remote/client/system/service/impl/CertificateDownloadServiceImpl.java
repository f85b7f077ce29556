/*
 * Provides certificate bytes for download. The master certificate comes from CertificateUtil. A
 * personal certificate is read from the cert directory as a .pfx file named after the entity's
 * UUID, together with its friendly name. Each lookup that finds nothing throws NotFoundException,
 * while read failures surface as IOException.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.logic.CertificateLogic;
import com.cybozu.remote.client.system.dto.PersonalCertificateDownloadDto;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.CertificateDownloadService;
import com.cybozu.remote.client.util.CertificateUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateDownloadServiceImpl implements CertificateDownloadService {

	@Autowired
	private CertificateLogic certificateLogic;

	@Override
	public byte[] readMasterCertificateFile() throws IOException {

		// The existence check comes first, so a missing master certificate reports as
		// NotFoundException rather than as a read error.
		if (!CertificateUtil.existsMasterCertificate()) {
			throw new NotFoundException();
		}

		return CertificateUtil.readMasterCertificate();
	}

	@Override
	public PersonalCertificateDownloadDto readPersonalCertificateFile(BigDecimal certificateId)
			throws IOException {

		CertificateEntity certificateEntity = certificateLogic.getByCertificateId(certificateId);
		// A record that exists but is not issued is treated the same as one that is absent.
		if (certificateEntity == null || !certificateEntity.isIssued()) {
			throw new NotFoundException();
		}

		Path certDir = Paths.get(RemoteEnv.getCertDir());
		if (!Files.isDirectory(certDir)) {
			throw new NotFoundException();
		}

		// The file name comes from the entity's UUID, not from the id passed in; for example, UUID
		// abc resolves to certDir/abc.pfx.
		Path certFile = certDir.resolve(certificateEntity.getUuid() + ".pfx");
		if (Files.notExists(certFile)) {
			throw new NotFoundException();
		}

		PersonalCertificateDownloadDto dto = new PersonalCertificateDownloadDto();
		dto.setFriendlyName(certificateEntity.getFriendlyName());
		// The whole file is read into memory, and a file removed after the existence check fails
		// here with an IOException.
		dto.setCertificate(Files.readAllBytes(certFile));
		return dto;
	}

}
