/*
 * Holds one enabled flag for KUNAI, which reads false until it is set because the field is
 * primitive.
 */
package com.cybozu.remote.client.system.bean;

/**
 * KUNAIの利用可否
 */
public class KunaiEnabledBean {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
