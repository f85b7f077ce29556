/*
 * Checks the password from the login filter's token against the stored admin password, using the
 * configured salt, through PasswordUtil.isValid. On a match it returns an authenticated token with
 * the same principal, no credentials and the single authority "ROLE_" plus
 * WebSecurityConfig.ADMIN_ROLE. Otherwise it throws BadCredentialsException.
 */
package com.cybozu.remote.client.system.config.auth;

import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.config.WebSecurityConfig;
import com.cybozu.remote.client.util.PasswordUtil;
import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.stereotype.Component;

/**
 * 保存されている管理者パスワードと照合して認証するプロバイダです.<br>
 * 成功すると管理者ロールを持つ認証済みトークンを返します.
 */
@Component
public class PasswordOnlyAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    private RelayClientConfig relayClientConfig;

    @Override
    public Authentication authenticate(Authentication authentication) {
        String password = (String) authentication.getCredentials();
        // A null stored password is compared as "", so an unset admin password never reaches
        // PasswordUtil as null.
        if (!PasswordUtil.isValid(password, relayClientConfig.getSalt(),
                Strings.nullToEmpty(relayClientConfig.getAdminPassword()))) {
            throw new BadCredentialsException("invalid admin password");
        }
        // Credentials are set to null, so the password does not stay in the authenticated token
        // kept in the security context.
        return UsernamePasswordAuthenticationToken.authenticated(authentication.getPrincipal(), null,
                AuthorityUtils.createAuthorityList("ROLE_" + WebSecurityConfig.ADMIN_ROLE));
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Accepts UsernamePasswordAuthenticationToken and its subclasses, which covers the token
        // the password filter builds.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
