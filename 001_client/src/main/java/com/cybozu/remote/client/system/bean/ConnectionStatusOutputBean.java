/*
 * Response holding a single connected flag, which reads false until it is set because the field is
 * a primitive boolean.
 */
package com.cybozu.remote.client.system.bean;

/**
 * リモートへの接続状態
 */
public class ConnectionStatusOutputBean {

    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
