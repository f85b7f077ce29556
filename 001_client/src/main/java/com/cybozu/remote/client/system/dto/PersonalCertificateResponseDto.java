/*
 * Holds what comes back for an issued personal certificate: a UUID, an access key, a magicWord, a
 * certificate password and the certificate itself.
 */
package com.cybozu.remote.client.system.dto;

/**
 * ライセンスサーバーから発行された個人証明書
 */
public class PersonalCertificateResponseDto {
    /**
     * uuid is a String, like the uuid of PersonalCertificateDto.
     */
    private String uuid;
    private String accessKey;
    private String magicWord;
    private String certificatePassword;
    /**
     * The certificate is Base64 text here; turning it into a byte array like the one
     * PersonalCertificateDownloadDto holds takes a Base64 decode.
     */
    private String base64EncodedCertificate;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getMagicWord() {
        return magicWord;
    }

    public void setMagicWord(String magicWord) {
        this.magicWord = magicWord;
    }

    public String getCertificatePassword() {
        return certificatePassword;
    }

    public void setCertificatePassword(String certificatePassword) {
        this.certificatePassword = certificatePassword;
    }

    public String getBase64EncodedCertificate() {
        return base64EncodedCertificate;
    }

    public void setBase64EncodedCertificate(String base64EncodedCertificate) {
        this.base64EncodedCertificate = base64EncodedCertificate;
    }
}
