/*
 * Converts certificate data to and from CSV text; export takes a charset, locale and header flag,
 * while import may throw IOException.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.constant.Charset;
import com.cybozu.remote.client.system.constant.Locale;

import java.io.IOException;

public interface CertificateCsvService {

    String export(Charset charset, boolean useHeaderRow, Locale locale);

    void doImport(String csv, boolean skipHeaderRow) throws IOException;
}
