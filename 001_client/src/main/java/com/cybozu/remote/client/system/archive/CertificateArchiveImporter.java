/*
 * Contract for checking and importing a zip certificate archive; only the check declares
 * IOException.
 */
package com.cybozu.remote.client.system.archive;

import java.io.File;
import java.io.IOException;

public interface CertificateArchiveImporter {
    boolean isValidArchive(File zipArchive) throws IOException;
    void doImport(File zipArchive);
}
