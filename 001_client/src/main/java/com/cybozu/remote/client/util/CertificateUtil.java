/*
 * Reads, replaces and opens the PKCS#12 certificate file user.pfx in the configuration directory.
 * Reads and replacements share one lock, so a read through this class waits for a replacement in
 * progress to finish. loadKeyStore reads through readMasterCertificate and so takes the same lock.
 */
package com.cybozu.remote.client.util;

import com.cybozu.remote.client.RemoteEnv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class CertificateUtil {
    private static final Object MASTER_CERTIFICATE_LOCK = new Object();
    private static final File MASTER_CERTIFICATE_FILE = new File(RemoteEnv.getConfigPath() + "user.pfx");

    /**
     * The whole file is read into memory before loading, and a wrong password or bad bytes make
     * load throw one of the declared exceptions.
     */
    public static KeyStore loadKeyStore(final String password) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        final KeyStore keyStore = KeyStore.getInstance("pkcs12");
        keyStore.load(new ByteArrayInputStream(readMasterCertificate()), password.toCharArray());
        return keyStore;
    }

    public static boolean existsMasterCertificate() {
        return CertificateUtil.MASTER_CERTIFICATE_FILE.exists();
    }

    public static byte[] readMasterCertificate() throws IOException {
        synchronized (MASTER_CERTIFICATE_LOCK) {
            return Files.readAllBytes(MASTER_CERTIFICATE_FILE.toPath());
        }
    }

    /**
     * Copies the given file over the master file, creating it if it is absent.
     */
    public static void updateMasterCertificate(final File file) throws IOException {
        synchronized (MASTER_CERTIFICATE_LOCK) {
            Files.copy(file.toPath(), CertificateUtil.MASTER_CERTIFICATE_FILE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
