/*
 * Declares the contract for validating a certificate archive file, importing it and reporting the
 * import status; validation and import may throw IOException.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.constant.ImportStatus;

import java.io.File;
import java.io.IOException;

public interface CertificateArchiveService {

    boolean isValid(File certificateArchive) throws IOException;

    void doImport(File certificateArchive) throws IOException;

    ImportStatus getImportStatus();
}
