/*
 * Checks a submitted password against the admin password stored in the relay client config, using
 * that config's salt through PasswordUtil.
 */
package com.cybozu.remote.client.system.validation.impl;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.validation.ValidPassword;
import com.cybozu.remote.client.util.PasswordUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class PasswordValidator implements ConstraintValidator<ValidPassword, Object> {

    @Override
    public boolean isValid(Object o, ConstraintValidatorContext constraintValidatorContext) {
        // The config bean is fetched on every call through SpringUtil rather than injected into a
        // field.
        RelayClientConfig relayClientConfig = SpringUtil.getBean(RelayClientConfig.class);

        return PasswordUtil.isValid(
                (String) o,
                relayClientConfig.getSalt(),
                Strings.nullToEmpty(relayClientConfig.getAdminPassword()));
    }
}
