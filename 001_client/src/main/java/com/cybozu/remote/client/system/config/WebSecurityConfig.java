/*
 * Configures Spring Security for the API. A custom filter handles POST /api/login through the
 * shared authentication manager and the login handlers. CSRF tokens travel in a script-readable
 * cookie, and most /api paths need the ADMIN role. Denied and unauthenticated requests go to the
 * injected handlers. The filter bean is built first and then injected into securityFilterChain.
 */
package com.cybozu.remote.client.system.config;

import com.cybozu.remote.client.system.config.auth.AuthenticationFailureEntryPoint;
import com.cybozu.remote.client.system.config.auth.LoginFailureHandler;
import com.cybozu.remote.client.system.config.auth.LoginSuccessHandler;
import com.cybozu.remote.client.system.config.auth.PasswordOnlyAuthenticationFilter;
import com.cybozu.remote.client.system.config.auth.PasswordOnlyAuthenticationProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler;
import org.springframework.security.web.csrf.CookieCsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;

@Configuration
@EnableWebSecurity
public class WebSecurityConfig {
    /**
     * hasRole adds the ROLE_ prefix, so the granted authority must read ROLE_ADMIN.
     */
    public static final String ADMIN_ROLE = "ADMIN";

    @Autowired
    private PasswordOnlyAuthenticationProvider passwordOnlyAuthenticationProvider;

    @Autowired
    private RemoteErrorHandler remoteErrorHandler;

    @Autowired
    private LoginSuccessHandler loginSuccessHandler;

    @Autowired
    private LoginFailureHandler loginFailureHandler;

    @Autowired
    private AuthenticationFailureEntryPoint authenticationFailureEntryPoint;

    @Bean
    public PasswordOnlyAuthenticationFilter passwordOnlyAuthenticationFilter(
            AuthenticationConfiguration authenticationConfiguration) throws Exception {

        final PasswordOnlyAuthenticationFilter filter = new PasswordOnlyAuthenticationFilter();
        // Only POST /api/login triggers this filter; any other request passes through it.
        filter.setRequiresAuthenticationRequestMatcher(new AntPathRequestMatcher("/api/login", "POST"));
        filter.setAuthenticationManager(authenticationConfiguration.getAuthenticationManager());
        filter.setAuthenticationSuccessHandler(loginSuccessHandler);
        filter.setAuthenticationFailureHandler(loginFailureHandler);

        return filter;
    }

    @Bean
    public SecurityFilterChain securityFilterChain(final HttpSecurity httpSecurity,
            @Autowired PasswordOnlyAuthenticationFilter passwordOnlyAuthenticationFilter)
            throws Exception {
        // With explicit save off, the security context set at login is stored in the session
        // automatically, so later requests stay authenticated.
        httpSecurity.securityContext(securityContext -> securityContext.requireExplicitSave(false));

        // The front end reads the CSRF token from the cookie, so it must not be HttpOnly
        final CookieCsrfTokenRepository cookieCsrfTokenRepository = new CookieCsrfTokenRepository();
        cookieCsrfTokenRepository.setCookieHttpOnly(false);
        // Load the token on every request instead of deferring it
        final CsrfTokenRequestAttributeHandler requestHandler = new CsrfTokenRequestAttributeHandler();
        requestHandler.setCsrfRequestAttributeName(null);
        // Both CSRF failures and other access-denied failures go to RemoteErrorHandler, which
        // answers with JSON.
        httpSecurity.csrf(csrf -> csrf.csrfTokenRequestHandler(requestHandler)
                        .csrfTokenRepository(cookieCsrfTokenRepository))
                .exceptionHandling()
                .accessDeniedHandler(remoteErrorHandler);

        httpSecurity
                .authorizeHttpRequests()
                .requestMatchers("/api/login", "/api/eula", "/api/import/status", "/api/init/**").permitAll()
                .requestMatchers(HttpMethod.GET, "/api/locale").permitAll()
                .requestMatchers("/api/**").hasRole(ADMIN_ROLE)
                .requestMatchers(new RegexRequestMatcher(".*/-/.*", HttpMethod.GET.name())).hasRole(ADMIN_ROLE)
                .anyRequest().permitAll()
                .and()
                .exceptionHandling()
                .authenticationEntryPoint(authenticationFailureEntryPoint);

        httpSecurity
                .addFilter(passwordOnlyAuthenticationFilter)
                .authenticationProvider(passwordOnlyAuthenticationProvider);

        httpSecurity.logout()
                .logoutRequestMatcher(new AntPathRequestMatcher("/api/logout", "POST"))
                .logoutSuccessHandler(new HttpStatusReturningLogoutSuccessHandler(HttpStatus.OK));

        return httpSecurity.build();
    }
}
