/*
 * Input carrying the single flag for a certificate status update.
 */
package com.cybozu.remote.client.system.bean;

public class CertificateStatusUpdateInputBean {

    /**
     * Defaults to false when no value is bound.
     */
    private boolean isInvalid;

    public boolean isInvalid() {
        return isInvalid;
    }

    public void setIsInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;
    }
}
