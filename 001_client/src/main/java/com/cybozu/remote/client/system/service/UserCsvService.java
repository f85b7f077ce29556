/*
 * Declares CSV export, which returns a String, and CSV import, each driven by its own DTO and the
 * admin session, plus a check of whether CSV functions are available for a product.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.CsvExportDto;
import com.cybozu.remote.client.system.dto.CsvImportDto;
import com.cybozu.remote.client.system.session.AdminSession;

import java.math.BigDecimal;

public interface UserCsvService {

    String export(CsvExportDto csvExportDto, AdminSession adminSession);

    void doImport(CsvImportDto csvImportDto, AdminSession adminSession);

    boolean isCsvFunctionAvailable(BigDecimal productId, AdminSession adminSession);
}
