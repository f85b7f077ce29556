/*
 * Serves certificate files as PKCS#12 downloads under /certificates. The master certificate is
 * always named user.pfx. A personal certificate is looked up by ID and named after its friendly
 * name. Both paths build their response through createResponse. Only the personal download carries
 * the PersonalCertificateAPI annotation.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.controller.annotation.PersonalCertificateAPI;
import com.cybozu.remote.client.system.dto.PersonalCertificateDownloadDto;
import com.cybozu.remote.client.system.service.CertificateDownloadService;

import jakarta.transaction.Transactional;

import java.io.IOException;
import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 証明書ダウンロードのコントローラークラス
 */
@RestController
@RequestMapping("/certificates")
@Transactional
public class CertificateDownloadController {

    /**
     * 証明書ダウンロードサービス
     */
    @Autowired
    private CertificateDownloadService certificateDownloadService;

    /**
     * マスタ証明書のダウンロード
     *
     * @return マスタ証明書のレスポンス
     * @throws IOException I/O時にエラー
     */
    @GetMapping(value = "/master/-/user.pfx")
    public ResponseEntity<byte[]> downloadMasterCertificate() throws IOException {
        return createResponse("user", certificateDownloadService.readMasterCertificateFile());
    }

    /**
     * 個人証明書のダウンロード
     *
     * @param certificateId 証明書ID
     * @return 個人証明書のレスポンス
     * @throws IOException I/O時にエラー
     */
    @GetMapping(value = "/{certificateId}/-/*.pfx")
    @PersonalCertificateAPI
    public ResponseEntity<byte[]> downloadPersonalCertificate(@PathVariable("certificateId") long certificateId)
            throws IOException {

        // The file name in the URL matches the wildcard and is never read. The download name comes
        // from the certificate's friendly name.
        PersonalCertificateDownloadDto downloadDto = certificateDownloadService.readPersonalCertificateFile(
                new BigDecimal(certificateId));

        return createResponse(downloadDto.getFriendlyName(), downloadDto.getCertificate());
    }

    /**
     * 証明書ダウンロードのレスポンス作成
     *
     * @param fileName ファイル名
     * @param certificate 証明書ファイル
     * @return レスポンス
     */
    private ResponseEntity<byte[]> createResponse(String fileName, byte[] certificate) {
        HttpHeaders headers = new HttpHeaders();
        // Both endpoints send application/x-pkcs12, and the attachment name gets ".pfx" appended.
        // For example, a friendly name "alice" downloads as alice.pfx, and the master certificate
        // as user.pfx.
        headers.setContentType(MediaType.parseMediaType("application/x-pkcs12"));
        headers.setContentDispositionFormData("filename", fileName + ".pfx");

        return new ResponseEntity<>(
                certificate,
                headers,
                HttpStatus.OK);
    }
}
