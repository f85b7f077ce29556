/*
 * Exposes one PUT endpoint at /api/password that passes the validated new password to
 * RelayClientConfig.updateAdminPassword inside a transaction and returns no body.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.PasswordUpdateInputBean;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/password")
@Transactional
public class PasswordController {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @PutMapping
    public void updatePassword(@RequestBody @Valid PasswordUpdateInputBean passwordUpdateInputBean) {
        // The body's password is forwarded unchanged; it is not checked or transformed here.
        relayClientConfig.updateAdminPassword(passwordUpdateInputBean.getPassword());
    }

}
