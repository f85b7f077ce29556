/*
 * Handles the initial-setup API: importing a certificate archive sent as base64 or fetched as a
 * trial, reading and changing the proxy settings, and setting the admin password. Archive bytes
 * are decoded into a TempFile and handed to CertificateArchiveService.doImport while the file is
 * still open. Proxy and password values are written to RelayClientConfig. The proxy update answers
 * with a fresh read of that config, not with the request body.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.AgreeInputBean;
import com.cybozu.remote.client.system.bean.CertificateArchiveInputBean;
import com.cybozu.remote.client.system.bean.PasswordInputBean;
import com.cybozu.remote.client.system.bean.ProxySettingBean;
import com.cybozu.remote.client.system.controller.annotation.InitAPI;
import com.cybozu.remote.client.system.exception.ValidateException;
import com.cybozu.remote.client.system.service.CertificateArchiveService;
import com.cybozu.remote.client.system.service.TrialService;
import com.cybozu.remote.client.util.TempFile;
import com.google.common.io.BaseEncoding;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/init")
@InitAPI
@Transactional
public class InitController {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @Autowired
    private CertificateArchiveService certificateArchiveService;

    @Autowired
    private TrialService trialService;

    @PostMapping("/import")
    public void doImport(@RequestBody @Valid CertificateArchiveInputBean certificateArchiveInputBean)
            throws IOException {
        // Try-with-resources closes the TempFile when the block ends, so the import has to finish
        // inside it.
        try (TempFile zipArchive = new TempFile()) {
            // Guava's base64 decoder throws IllegalArgumentException on malformed input. That is
            // not a ValidateException, so the catch below does not tag it.
            Files.write(zipArchive.toPath(),
                    BaseEncoding.base64().decode(certificateArchiveInputBean.getArchive()));
            certificateArchiveService.doImport(zipArchive);
        } catch (ValidateException e) {
            e.setField("archive");
            throw e;
        }
    }

    @GetMapping("/proxy")
    public ProxySettingBean getProxySetting() {
        ProxySettingBean proxySettingBean = new ProxySettingBean();
        proxySettingBean.setUseProxy(relayClientConfig.useProxy());
        proxySettingBean.setHost(relayClientConfig.getProxyHost());
        // The port is held as a nullable Integer but sent out as a String. For example, 8080
        // becomes "8080", and a missing port stays null instead of becoming "null".
        proxySettingBean.setPort(relayClientConfig.getProxyPort() != null
                ? String.valueOf(relayClientConfig.getProxyPort()) : null);
        return proxySettingBean;
    }

    @PostMapping("/proxy")
    public ProxySettingBean updateProxySetting(
            @RequestBody @Valid ProxySettingBean proxySettingBean) {
        // The on/off flag is always written, but host and port only when the proxy is turned on.
        // Turning it off keeps the earlier host and port, and getProxySetting still returns them.
        relayClientConfig.updateUsingProxy(proxySettingBean.isUseProxy());
        if (proxySettingBean.isUseProxy()) {
            // Integer.parseInt throws NumberFormatException if the port string is null or not a
            // decimal integer.
            relayClientConfig.updateProxy(proxySettingBean.getHost(),
                    Integer.parseInt(proxySettingBean.getPort()));
        }
        return getProxySetting();
    }

    @PostMapping("/password")
    public void updatePassword(
            @RequestBody @Valid PasswordInputBean passwordInputBean) {
        relayClientConfig.updateAdminPassword(passwordInputBean.getPassword());
    }

    @PostMapping("/trial")
    public void startTrial(@RequestBody @Valid AgreeInputBean agreeInputBean)
            throws IOException {
        // This path has no ValidateException remapping. The agree bean is only validated, and its
        // content is never read.
        final String base64EncodedContent = trialService.getTrialCertificateArchive();
        try (TempFile zipArchive = new TempFile()) {
            Files.write(zipArchive.toPath(),
                    BaseEncoding.base64().decode(base64EncodedContent));
            certificateArchiveService.doImport(zipArchive);
        }
    }

}
