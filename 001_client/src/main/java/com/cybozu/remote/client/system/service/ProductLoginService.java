/*
 * Logs an admin session into a product or into mobile, each kind of login having a product form
 * that takes a product id and a mobile form without it. Three ways exist: by login id, by admin
 * password with an access point, and by user id.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.LoginTypeDto;
import com.cybozu.remote.client.system.dto.ProductLoginDto;
import com.cybozu.remote.client.system.dto.ProductLoginTypeDto;
import com.cybozu.remote.client.system.session.AdminSession;

import java.math.BigDecimal;

public interface ProductLoginService {

    /**
     * Maps a LoginTypeDto to a ProductLoginTypeDto for one product; getMobileLoginType does the
     * same without a product id.
     */
    ProductLoginTypeDto getLoginType(BigDecimal productId, LoginTypeDto loginType, AdminSession adminSession);

    ProductLoginTypeDto getMobileLoginType(LoginTypeDto loginType, AdminSession adminSession);

    void loginByLoginId(BigDecimal productId, ProductLoginDto productLogin, String loginId, AdminSession adminSession);

    void mobileLoginByLoginId(ProductLoginDto productLogin, String loginId, AdminSession adminSession);

    /**
     * Password logins take an access point string rather than a ProductLoginDto.
     */
    void loginByAdminPassword(BigDecimal productId, String password, String accessPoint, AdminSession adminSession);

    void mobileLoginByAdminPassword(String password, String accessPoint, AdminSession adminSession);

    void loginByUserId(BigDecimal productId, ProductLoginDto productLogin, AdminSession adminSession);

    void mobileLoginByUserId(ProductLoginDto productLogin, AdminSession adminSession);
}
