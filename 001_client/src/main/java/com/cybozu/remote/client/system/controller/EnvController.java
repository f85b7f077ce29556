/*
 * Serves GET /api/env. The response carries environment information built by EnvService as
 * HTML-escaped text, the same escaped text in Base64, and the configured support URL. The language
 * comes from the locale parameter, with the relay client's configured locale as fallback.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.EnvOutputBean;
import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.system.service.EnvService;
import com.google.common.html.HtmlEscapers;
import com.google.common.io.BaseEncoding;

import jakarta.transaction.Transactional;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/env")
@Transactional
public class EnvController {
    @Autowired
    private RelayClientConfig relayClientConfig;

    @Autowired
    private RelayClientProperties relayClientProperties;

    @Autowired
    private EnvService envService;

    @GetMapping
    @Transactional
    public EnvOutputBean getEnv(@RequestParam(value = "locale") @Nullable String localeStr) {
        // When Locale.find returns null for the given string, the configured locale is used
        // instead.
        Locale locale = Optional.ofNullable(Locale.find(localeStr)).orElse(relayClientConfig.getLocale());
        EnvOutputBean bean = new EnvOutputBean();
        // Escaping is done before the text is stored, so markup characters in it reach the client
        // as plain text.
        bean.setHtml(HtmlEscapers.htmlEscaper().escape(envService.buildEnvInfo(locale)));
        // The Base64 value is built from the escaped HTML, not the raw text, using its UTF-8
        // bytes.
        bean.setEncoded(BaseEncoding.base64().encode(bean.getHtml().getBytes(StandardCharsets.UTF_8)));
        bean.setSupportUrl(relayClientProperties.SUPPORT_URL);
        return bean;
    }
}
