/*
 * Accepts a certificate archive sent as a Base64 zip, writes it to a temporary file and runs the
 * import service on that file. A second endpoint reports the current import status from the same
 * service. Validation errors from the import are tagged with the archive field, so the client can
 * show them against that input.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.CertificateArchiveInputBean;
import com.cybozu.remote.client.system.bean.ImportStatusOutputBean;
import com.cybozu.remote.client.system.exception.ValidateException;
import com.cybozu.remote.client.system.service.CertificateArchiveService;
import com.cybozu.remote.client.util.TempFile;
import com.google.common.io.BaseEncoding;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/import")
@Transactional
public class ImportController {

    @Autowired
    private CertificateArchiveService certificateArchiveService;

    /**
     * API名: {@code POST /api/import}<br>
     * API概要: Base64で送られたzipファイルを一時ファイルに書き出し、インポート処理にかけます.<br>
     * 処理がエラーになる際は例外をスローします.ステータスコード: {@code 200 OK}<br>
     *
     * @param certificateArchiveInputBean certificateArchiveInputBean
     * @throws IOException IOException
     */
    @PostMapping
    public void doImport(@RequestBody @Valid CertificateArchiveInputBean certificateArchiveInputBean) throws IOException {
        // try-with-resources closes the TempFile when doImport returns or throws, so the file must
        // not be used after this block.
        try (TempFile zipArchive = new TempFile()) {
            // Guava's base64 decoder throws IllegalArgumentException on malformed input. That
            // exception is not caught here, so the method exits before the import runs.
            Files.write(zipArchive.toPath(), BaseEncoding.base64().decode(certificateArchiveInputBean.getArchive()));

            certificateArchiveService.doImport(zipArchive);
        } catch (ValidateException e) {
            // Marks the error as belonging to the archive input before rethrowing it. By this
            // point try-with-resources has already closed the temporary file.
            e.setField("archive");
            throw e;
        }
    }

    /**
     * API名: {@code GET /api/import/status}<br>
     * API概要: インポートの状態を返却します.<br>
     * ステータスコード: {@code 200 OK}<br>
     *
     * @return 状態
     */
    @GetMapping("/status")
    public ImportStatusOutputBean getImportStatus() {
        ImportStatusOutputBean bean = new ImportStatusOutputBean();
        bean.setStatus(certificateArchiveService.getImportStatus());
        return bean;
    }
}
