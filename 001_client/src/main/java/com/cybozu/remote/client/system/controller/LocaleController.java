/*
 * Reads and replaces the locale stored in RelayClientConfig, wrapped in LocaleBean. Unlike the
 * other setting controllers here, the PUT returns no body.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.LocaleBean;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/locale")
@Transactional
public class LocaleController {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @GetMapping
    public LocaleBean getLocaleSetting() {
        LocaleBean localeBean = new LocaleBean();
        localeBean.setLocale(relayClientConfig.getLocale());
        return localeBean;
    }

    @PutMapping
    public void updateLocaleSetting(@RequestBody @Valid LocaleBean localeBean) {
        // Whatever locale passes bean validation is stored as is. A later GET shows the stored
        // value.
        relayClientConfig.updateLocale(localeBean.getLocale());
    }

}
