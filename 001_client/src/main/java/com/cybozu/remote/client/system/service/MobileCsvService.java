package com.cybozu.remote.client.system.service;

import java.util.Locale;

public interface MobileCsvService {

    void doImport(String csv, boolean runAsync);

    String export(Locale locale, boolean mappingColumn);
}
