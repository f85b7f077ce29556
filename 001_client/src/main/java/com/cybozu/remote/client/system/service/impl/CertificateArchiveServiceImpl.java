/*
 * Imports a zipped certificate archive through the importer and then asks the relay client to
 * reconnect. Import status comes from two checks in a fixed order. First, whether the relay client
 * still needs to reconnect. Second, whether a master certificate exists. isValid only delegates to
 * the importer and keeps no state of its own.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.relayclient.RelayClient;
import com.cybozu.remote.client.relayclient.ServerDispatcherThread;
import com.cybozu.remote.client.system.archive.CertificateArchiveImporter;
import com.cybozu.remote.client.system.constant.ImportStatus;
import com.cybozu.remote.client.system.service.CertificateArchiveService;
import com.cybozu.remote.client.util.CertificateUtil;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CertificateArchiveServiceImpl implements CertificateArchiveService {

	private static Logger logger = LoggerFactory.getLogger(CertificateArchiveServiceImpl.class);

	@Autowired
	private CertificateArchiveImporter certificateArchiveImporter;

	@Autowired
	private RelayClient relayClient;

	@Override
	public boolean isValid(File zipArchive) throws IOException {
		return certificateArchiveImporter.isValidArchive(zipArchive);
	}

	@Override
	public void doImport(File zipArchive) {
		// The import runs fully before the reconnect is requested.
		certificateArchiveImporter.doImport(zipArchive);
		// リレーサーバ再接続
		reconnect();
	}

	@Override
	public ImportStatus getImportStatus() {

		// This is checked before the master certificate, so a pending reconnect reports IMPORTING
		// even when a master certificate is already present.
		if (relayClient.needReconnect()) {
			return ImportStatus.IMPORTING;
		}
		if (CertificateUtil.existsMasterCertificate()) {
			return ImportStatus.FINISHED;
		}
		// This is reached only when no reconnect is pending and no master certificate exists.
		return ImportStatus.NOT_REGISTERED;
	}

	/**
	 * リレーサーバーへの再接続を行う。
	 */
	private void reconnect() {

		// If the relay client has already finished waiting, recoveryAll is called before the
		// reconnect flag is set.
		if (relayClient.isEndWaiting()) {
			logger.trace(" Relay Client already finished.");
			relayClient.recoveryAll();
		}

		logger.trace("reconnectFlag of RelayClient is set true");
		relayClient.setReconnectFlag(true);
		logger.trace("reconnect starts! ");

		ServerDispatcherThread serverDispatcherThread = relayClient.getServerDispatcherThread();
		// The dispatcher thread is marked not ready only after the reconnect flag has been set.
		serverDispatcherThread.setReady(false);
	}

}
