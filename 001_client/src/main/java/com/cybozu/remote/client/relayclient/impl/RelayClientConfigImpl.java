/*
 * Stores relay client settings as name/value strings through RemoteConfigLogic, with one name
 * constant per setting. Most reads go through get, which turns a missing value into an empty
 * string, or through is, which parses that text as a boolean. A few settings behave differently: a
 * missing remote ID reads as null, a proxy port that cannot be parsed reads as null, the locale
 * falls back to JA, and the salt is generated on the first read. Writes store values as text, and
 * the admin password is stored as the PasswordUtil.sha256 result combined with the salt.
 */
package com.cybozu.remote.client.relayclient.impl;

import com.cybozu.remote.client.db.logic.RemoteConfigLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.util.PasswordUtil;
import com.google.common.primitives.Ints;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 設定値を remote_config テーブル(設定名と値の組)に保存する RelayClientConfig の実装です。
 *
 */
@Component
public class RelayClientConfigImpl implements RelayClientConfig {

    // remote_config の設定名
    static final String REMOTE_ID = "remote_id";
    /**
     * These strings are the keys in remote_config, so renaming one makes any value already saved
     * under the old key unreachable.
     */
    static final String CERTIFICATE_PASSWORD = "certificate_password";
    static final String MAGIC_WORD = "magic_word";
    static final String USE_PROXY = "use_proxy";
    static final String PROXY_HOST = "proxy_host";
    static final String PROXY_PORT = "proxy_port";
    static final String USE_PORTAL = "use_portal";
    static final String PORTAL_MESSAGE = "portal_message";
    static final String PORTAL_LOGO_URL = "portal_logo_url";
    static final String PORTAL_LOGO_FILE_NAME = "portal_logo_file_name";
    static final String KUNAI_VALID = "kunai_valid";
    static final String MASTER_CERTIFICATE_INVALID = "master_certificate_invalid";
    static final String LOCALE = "locale";
    static final String ADMIN_PASSWORD = "admin_password";
    static final String SALT = "salt";

    /** ロケールの初期値 */
    static final Locale DEFAULT_LOCALE = Locale.JA;

    /**
     * All reads and writes in this class go through this injected component.
     */
    @Autowired
    private RemoteConfigLogic remoteConfigLogic;

    /** 未設定の場合は空文字 */
    private String get(String name) {
        // Optional.orElse returns "" when no row exists, so callers cannot tell a missing setting
        // apart from one that was saved as empty text.
        return remoteConfigLogic.findValue(name).orElse("");
    }

    /** 未設定の場合は false */
    private boolean is(String name) {
        // Boolean.parseBoolean returns true only for "true", ignoring case; the empty text from
        // get and any other value give false.
        return Boolean.parseBoolean(get(name));
    }

    private void set(String name, boolean value) {
        // String.valueOf stores the literal text "true" or "false", which is the form that is
        // reads back.
        remoteConfigLogic.update(name, String.valueOf(value));
    }

    @Override
    public String getRemoteId() {
        // 未登録であることを呼び出し元は null で判定する
        return remoteConfigLogic.findValue(REMOTE_ID).orElse(null);
    }

    @Override
    public void updateRemoteId(String remoteId) {
        remoteConfigLogic.update(REMOTE_ID, remoteId);
    }

    @Override
    public String getCertificatePassword() {
        return get(CERTIFICATE_PASSWORD);
    }

    @Override
    public void updateCertificatePassword(String password) {
        remoteConfigLogic.update(CERTIFICATE_PASSWORD, password);
    }

    @Override
    public String getMagicWord() {
        return get(MAGIC_WORD);
    }

    @Override
    public void updateMagicWord(String magicWord) {
        remoteConfigLogic.update(MAGIC_WORD, magicWord);
    }

    @Override
    public boolean useProxy() {
        return is(USE_PROXY);
    }

    @Override
    public void updateUsingProxy(boolean useProxy) {
        set(USE_PROXY, useProxy);
    }

    @Override
    public String getProxyHost() {
        return get(PROXY_HOST);
    }

    @Override
    public Integer getProxyPort() {
        // Ints.tryParse returns null for empty text, for non-numeric text and for values outside
        // the int range. For example, "8080" gives 8080, while an unset port ("") gives null.
        return Ints.tryParse(get(PROXY_PORT));
    }

    @Override
    public void updateProxy(String host, int port) {
        remoteConfigLogic.update(PROXY_HOST, host);
        // The port is stored as decimal text, which getProxyPort parses back.
        remoteConfigLogic.update(PROXY_PORT, String.valueOf(port));
    }

    @Override
    public boolean usePortal() {
        return is(USE_PORTAL);
    }

    @Override
    public void updateUsingPortal(boolean usePortal) {
        set(USE_PORTAL, usePortal);
    }

    @Override
    public String getMessage() {
        return get(PORTAL_MESSAGE);
    }

    @Override
    public void updateMessage(String message) {
        remoteConfigLogic.update(PORTAL_MESSAGE, message);
    }

    @Override
    public String getLogoUrl() {
        return get(PORTAL_LOGO_URL);
    }

    @Override
    public void updateLogoUrl(String logoUrl) {
        remoteConfigLogic.update(PORTAL_LOGO_URL, logoUrl);
    }

    @Override
    public String getLogoFileName() {
        return get(PORTAL_LOGO_FILE_NAME);
    }

    @Override
    public void updateLogoFileName(String logoFileName) {
        remoteConfigLogic.update(PORTAL_LOGO_FILE_NAME, logoFileName);
    }

    @Override
    public boolean isKunaiValid() {
        return is(KUNAI_VALID);
    }

    @Override
    public void updateKunaiValid(boolean kunaiValid) {
        set(KUNAI_VALID, kunaiValid);
    }

    @Override
    public boolean isMasterCertificateInvalid() {
        return is(MASTER_CERTIFICATE_INVALID);
    }

    @Override
    public void updateMasterCertificateInvalid(boolean invalid) {
        set(MASTER_CERTIFICATE_INVALID, invalid);
    }

    /**
     * Only a missing row falls back to DEFAULT_LOCALE; stored text that matches no constant name
     * makes Locale.valueOf throw IllegalArgumentException.
     */
    @Override
    public Locale getLocale() {
        // 列挙子名で保存している
        return remoteConfigLogic.findValue(LOCALE).map(Locale::valueOf).orElse(DEFAULT_LOCALE);
    }

    @Override
    public void updateLocale(Locale locale) {
        // Writes name(), which is the form getLocale reads back with Locale.valueOf.
        remoteConfigLogic.update(LOCALE, locale.name());
    }

    @Override
    public String getAdminPassword() {
        // Returns the text written by updateAdminPassword, which is the PasswordUtil.sha256 result
        // and not the plain password.
        return get(ADMIN_PASSWORD);
    }

    @Override
    public void updateAdminPassword(String password) {
        // getSalt runs before the hash is computed, so the first password update also creates and
        // saves the salt.
        remoteConfigLogic.update(ADMIN_PASSWORD, PasswordUtil.sha256(password, getSalt()));
    }

    /**
     * synchronized makes two first-time callers on this instance get the same salt, instead of
     * each generating and saving a different one.
     */
    @Override
    public synchronized String getSalt() {
        // 初回に生成して保存する
        return remoteConfigLogic.findValue(SALT).orElseGet(() -> {
            // A random UUID in its 36-character text form is used as the salt.
            String salt = UUID.randomUUID().toString();
            // The salt is saved before it is returned, so later calls and later password hashes
            // use the same value.
            remoteConfigLogic.update(SALT, salt);
            return salt;
        });
    }
}
