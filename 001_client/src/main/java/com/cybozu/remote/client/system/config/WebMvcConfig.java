/*
 * Configures Spring MVC for the admin API: a controller annotation interceptor on the API,
 * certificate and mobile paths, a static handler that serves uploaded logo files from a directory
 * on disk, and a disabled servlet registration for the password login filter. Spring calls these
 * callbacks at startup, and the filter bean is passed into a FilterRegistrationBean so that Spring
 * Boot's automatic servlet registration of Filter beans can be switched off for it.
 */
package com.cybozu.remote.client.system.config;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.system.config.auth.PasswordOnlyAuthenticationFilter;
import com.cybozu.remote.client.system.controller.ControllerAnnotationInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import java.nio.file.Paths;

import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 管理画面APIのインターセプタとフィルタの登録を行います.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Autowired
    private ControllerAnnotationInterceptor controllerAnnotationInterceptor;

    /**
     * コントローラのアノテーション(@InitAPI, @MobileAPI など)のチェックを管理画面APIとダウンロードに適用します.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(controllerAnnotationInterceptor).addPathPatterns("/api/**", "/certificates/**", "/mobile/**");
    }

    /**
     * アップロードしたロゴ画像を, 設定APIが返すプレビューURL(/logo/ファイル名)で返します.
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The logo directory is turned into a file: URI, so a request for /logo/name is served
        // from that directory as name; getLogoDir is read only once, when this handler is
        // registered.
        registry.addResourceHandler("/logo/**").addResourceLocations(Paths.get(RemoteEnv.getLogoDir()).toUri().toString());
    }

    /**
     * ログインフィルタはSpring Securityのフィルタチェーンでのみ使うため, サーブレットフィルタとしては登録しません.
     *
     * @param filter ログインフィルタ
     * @return 無効にしたフィルタ登録
     */
    @Bean
    public FilterRegistrationBean<PasswordOnlyAuthenticationFilter> passwordOnlyAuthenticationFilterRegistration(
            PasswordOnlyAuthenticationFilter filter) {
        FilterRegistrationBean<PasswordOnlyAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        // Without this, Spring Boot would also run the filter bean on every request as a plain
        // servlet filter, outside the security chain.
        registration.setEnabled(false);
        return registration;
    }
}
