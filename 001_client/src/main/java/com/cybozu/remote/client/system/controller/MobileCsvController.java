/*
 * Imports and exports device/SIM records as CSV. Preview is delegated to CsvPreviewer. Import
 * decodes the base64 CSV with the charset the client chose, then passes the text and the
 * skip-header flag to MobileCsvService. Export reads locale, charset and header flag from query
 * parameters and returns the encoded bytes as a file download.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.CsvImportInputBean;
import com.cybozu.remote.client.system.constant.Charset;
import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.system.controller.annotation.MobileAPI;
import com.cybozu.remote.client.system.exception.BadRequestException;
import com.cybozu.remote.client.system.service.MobileCsvService;
import com.cybozu.remote.common.util.StringUtil;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
@MobileAPI
@Transactional
public class MobileCsvController {

    /**
     * The download file name placed in the Content-Disposition header.
     */
    private static final String EXPORT_FILENAME = "devices.csv";

    @Autowired
    private CsvPreviewer csvPreviewer;

    @Autowired
    private MobileCsvService mobileCsvService;

    @PostMapping("/api/mobile/sims/import/preview")
    public List<List<String>> getPreview(@RequestBody @Valid CsvImportInputBean bean) {
        return csvPreviewer.getPreview(bean);
    }

    @PostMapping("/api/mobile/sims/import")
    public void doImport(@RequestBody @Valid CsvImportInputBean bean) {
        // Any IllegalArgumentException raised while decoding or importing is turned into
        // BadRequestException, keeping the original as its cause.
        try {
            mobileCsvService.doImport(
                    StringUtil.base64decode(bean.getCsv(), bean.getCharset().getValue()),
                    bean.isSkipHeaderRow());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e);
        }
    }

    /**
     * The class-level mapping has no path, so this route sits outside /api, unlike the two import
     * routes.
     */
    @GetMapping("/mobile/-/devices.csv")
    public ResponseEntity<byte[]> export(
            @RequestParam("locale") @Nullable String localeStr,
            @RequestParam("charset") @Nullable String charsetStr,
            @RequestParam("useHeaderRow") @Nullable Boolean useHeaderRow)
            throws UnsupportedEncodingException {

        // An unknown locale or charset name makes find return null. The check below sends 400 if
        // either is unknown or if useHeaderRow is missing.
        Locale locale = Locale.find(localeStr);
        Charset charset = Charset.find(charsetStr);
        if (locale == null || charset == null || useHeaderRow == null) {
            throw new BadRequestException();
        }

        final String csv = mobileCsvService.export(locale.getStandardLocale(), useHeaderRow);
        final HttpHeaders header = new HttpHeaders();
        // The same charset names the Content-Type parameter and encodes the bytes, so what the
        // header declares matches the body. getBytes throws UnsupportedEncodingException if the
        // JVM lacks that charset.
        header.setContentType(MediaType.parseMediaType("text/csv;charset=" + charset.getValue()));
        // Spring writes this as form-data with name "filename" and filename "devices.csv".
        header.setContentDispositionFormData("filename", EXPORT_FILENAME);
        return new ResponseEntity<>(
                csv.getBytes(charset.getValue()),
                header,
                HttpStatus.OK);
    }

}
