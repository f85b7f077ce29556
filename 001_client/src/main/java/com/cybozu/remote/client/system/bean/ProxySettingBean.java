/*
 * Holds a proxy choice as a flag, a host and a port, with the class-level AccessibleProxy
 * constraint pointed at those three fields by name, so renaming any of them also means updating
 * the annotation's strings. The port is kept as a string.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.validation.AccessibleProxy;

/**
 * プロキシ設定
 */
@AccessibleProxy(useProxy = "useProxy", host = "host", port = "port")
public class ProxySettingBean {

    private boolean useProxy;

    private String host;

    private String port;

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
