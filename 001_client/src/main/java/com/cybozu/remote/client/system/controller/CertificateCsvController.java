/*
 * Handles CSV export, import preview and import of personal certificates. Export builds CSV text
 * through CertificateCsvService and encodes it in the requested charset. Preview is delegated to
 * CsvPreviewer. Import Base64-decodes the uploaded text using the charset in the request body
 * before passing it to the service. The class-level PersonalCertificateAPI annotation applies to
 * all three endpoints.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.CsvImportInputBean;
import com.cybozu.remote.client.system.constant.Charset;
import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.system.controller.annotation.PersonalCertificateAPI;
import com.cybozu.remote.client.system.exception.BadRequestException;
import com.cybozu.remote.client.system.service.CertificateCsvService;
import com.cybozu.remote.common.util.StringUtil;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.io.IOException;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * CSVコントローラー
 */
@RestController
@PersonalCertificateAPI
@Transactional
public class CertificateCsvController {

    /**
     * ファイル名
     */
    private static final String EXPORT_FILENAME = "certificates.csv";

    /**
     * CSVサービス
     */
    @Autowired
    private CertificateCsvService certificateCsvService;

    /**
     * リモートクライアントの設定値
     */
    @Autowired
    private RelayClientConfig relayClientConfig;

    /**
     * CSVプレビュー取得クラス
     */
    @Autowired
    private CsvPreviewer csvPreviewer;

    /**
     * CSVのエクスポート
     *
     * @param charsetStr 文字コード
     * @param useHeaderRowStr ヘッダ行を使用するか否か
     * @param localeStr ロケール
     * @return CSVエンコード済みのレスポンス
     * @throws IOException 書き込みエラー
     */
    @GetMapping(value = "/certificates/-/certificates.csv")
    public ResponseEntity<byte[]> export(@RequestParam("charset") @Nullable String charsetStr,
                                         @RequestParam("useHeaderRow") @Nullable String useHeaderRowStr,
                                         @RequestParam("locale") @Nullable String localeStr) throws IOException {

        // If no charset is requested, Shift_JIS is used. A name that Charset.find cannot resolve
        // is rejected with BadRequestException.
        Charset charset = Charset.SHIFT_JIS;
        if (!Strings.isNullOrEmpty(charsetStr)) {
            charset = Charset.find(charsetStr);
            if (charset == null) {
                throw new BadRequestException();
            }
        }

        // Boolean.parseBoolean gives true only for "true", ignoring case. A null value or any
        // other text means no header row.
        boolean useHeaderRow = Boolean.parseBoolean(useHeaderRowStr);

        // If no locale is given, the locale from the relay client configuration is used. An
        // unknown locale name is rejected.
        Locale locale = relayClientConfig.getLocale();
        if (!Strings.isNullOrEmpty(localeStr)) {
            locale = Locale.find(localeStr);
            if (locale == null) {
                throw new BadRequestException();
            }
        }

        String csv = certificateCsvService.export(charset, useHeaderRow, locale);

        HttpHeaders headers = new HttpHeaders();
        // The charset in the Content-Type header comes from the same charset.getValue() used to
        // encode the bytes below, so clients decode the file with the encoding that produced it.
        headers.setContentType(MediaType.parseMediaType(
                String.format("text/csv;charset=%s", charset.getValue())));
        // Spring writes this as form-data; name="filename"; filename="certificates.csv".
        headers.setContentDispositionFormData("filename", EXPORT_FILENAME);

        // String.getBytes(String) throws UnsupportedEncodingException, a subclass of IOException,
        // if the JVM does not support the named charset.
        return new ResponseEntity<>(
                csv.getBytes(charset.getValue()),
                headers,
                HttpStatus.OK);
    }

    /**
     * インポートプレビューの取得
     *
     * @param bean プレビュー取得に必要な情報
     * @return プレビュー
     */
    @PostMapping(value = "/api/certificates/import/preview")
    public List<List<String>> getPreview(@RequestBody @Valid CsvImportInputBean bean) {
        return csvPreviewer.getPreview(bean);
    }

    /**
     * CSVのインポート
     *
     * @param bean インポートに必要な情報
     * @throws IOException 書き込みエラー
     */
    @PostMapping(value = "/api/certificates/import")
    public void doImport(@RequestBody @Valid CsvImportInputBean bean) throws IOException {
        // Any IllegalArgumentException raised while decoding or importing is rethrown as
        // BadRequestException, with the original exception as its cause.
        try {
            certificateCsvService.doImport(StringUtil.base64decode(
                    bean.getCsv(),
                    bean.getCharset().getValue()), bean.isSkipHeaderRow());
        } catch (IllegalArgumentException e) {
            // 不正な入力は不正なパラメータとして扱う
            throw new BadRequestException(e);
        }
    }
}
