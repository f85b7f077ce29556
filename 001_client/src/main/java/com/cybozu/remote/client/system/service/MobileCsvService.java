/*
 * Moves mobile data to and from CSV; export takes java.util.Locale.
 */
package com.cybozu.remote.client.system.service;

import java.util.Locale;

public interface MobileCsvService {

    void doImport(String csv, boolean skipHeaderRow);

    String export(Locale locale, boolean useHeaderRow);
}
