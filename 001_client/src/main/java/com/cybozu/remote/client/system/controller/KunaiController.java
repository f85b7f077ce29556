/*
 * Exposes the Kunai-valid flag of RelayClientConfig as a GET and PUT pair at one path, wrapped in
 * KunaiEnabledBean.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.KunaiEnabledBean;
import com.cybozu.remote.client.system.controller.annotation.MobileAPI;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mobile/kunai")
@MobileAPI
@Transactional
public class KunaiController {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @GetMapping
    public KunaiEnabledBean getStatus() {
        KunaiEnabledBean bean = new KunaiEnabledBean();
        bean.setEnabled(relayClientConfig.isKunaiValid());
        return bean;
    }

    @PutMapping
    public KunaiEnabledBean changeStatus(@RequestBody @Valid KunaiEnabledBean bean) {
        // The flag is written first and then read back through getStatus. The response therefore
        // shows the value the config holds after the update.
        relayClientConfig.updateKunaiValid(bean.isEnabled());
        return getStatus();
    }
}
