/*
 * Carries one project Locale constant, not java.util.Locale; NotNull has no message here, so Bean
 * Validation's default message is used.
 */
package com.cybozu.remote.client.system.bean;

import com.cybozu.remote.client.system.constant.Locale;

import jakarta.validation.constraints.NotNull;

public class LocaleBean {

    @NotNull
    private Locale locale;

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

}
