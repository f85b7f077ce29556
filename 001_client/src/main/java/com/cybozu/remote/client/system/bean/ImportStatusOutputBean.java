/*
 * Response wrapping a single ImportStatus value, which stays null until it is set.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.ImportStatus;

/**
 * インポートの状態
 */
public class ImportStatusOutputBean {

    private ImportStatus status;

    public ImportStatus getStatus() {
        return status;
    }

    public void setStatus(ImportStatus status) {
        this.status = status;
    }
}
