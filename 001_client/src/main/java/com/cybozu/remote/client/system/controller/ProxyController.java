/*
 * Reads and writes the relay client's proxy setting through RelayClientConfig, using
 * ProxySettingBean for both the request and the response; the port travels as a string in the bean
 * and as an integer in the config.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.ProxySettingBean;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/proxy")
@Transactional
public class ProxyController {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @GetMapping
    public ProxySettingBean getProxySetting() {
        ProxySettingBean proxySettingBean = new ProxySettingBean();
        proxySettingBean.setUseProxy(relayClientConfig.useProxy());
        proxySettingBean.setHost(relayClientConfig.getProxyHost());
        // A missing port is sent as null rather than the text "null", while port 8080 is sent as
        // "8080".
        proxySettingBean.setPort(relayClientConfig.getProxyPort() != null ? String.valueOf(relayClientConfig.getProxyPort()) : null);
        return proxySettingBean;
    }

    @PutMapping
    public ProxySettingBean updateProxySetting(@RequestBody @Valid ProxySettingBean proxySettingBean) {
        // The on/off flag is always written, but host and port are written only when the proxy is
        // turned on, so turning it off leaves them untouched by this handler.
        relayClientConfig.updateUsingProxy(proxySettingBean.isUseProxy());
        if (proxySettingBean.isUseProxy()) {
            // The port must be numeric text here: "8080" becomes 8080, while a non-numeric or null
            // value makes parseInt throw.
            relayClientConfig.updateProxy(proxySettingBean.getHost(), Integer.parseInt(proxySettingBean.getPort()));
        }
        // Answers with a fresh read, so the reply shows the values as stored.
        return getProxySetting();
    }
}
