/*
 * Pairs a certificate's friendly name with its raw bytes for download.
 */
package com.cybozu.remote.client.system.dto;

/**
 * ダウンロードする個人証明書
 */
public class PersonalCertificateDownloadDto {
    private String friendlyName;
    /**
     * The getter and setter pass the same array through without copying, so writes to it change
     * this object's content.
     */
    private byte[] certificate;

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }
}
