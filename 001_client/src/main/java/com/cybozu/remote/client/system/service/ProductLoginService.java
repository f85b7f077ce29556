package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.LoginTypeDto;
import com.cybozu.remote.client.system.dto.ProductLoginDto;
import com.cybozu.remote.client.system.dto.ProductLoginTypeDto;
import com.cybozu.remote.client.system.session.AdminSession;

import java.math.BigDecimal;

public interface ProductLoginService {

    ProductLoginTypeDto getLoginType(BigDecimal productId, LoginTypeDto usedProduct, AdminSession adminSession);

    ProductLoginTypeDto getMobileLoginType(LoginTypeDto usedProduct, AdminSession adminSession);

    void loginByLoginId(BigDecimal productId, ProductLoginDto productLogin, String accountId, AdminSession adminSession);

    void mobileLoginByLoginId(ProductLoginDto productLogin, String accountId, AdminSession adminSession);

    void loginByAdminPassword(BigDecimal productId, String loginName, String password, AdminSession adminSession);

    void mobileLoginByAdminPassword(String loginName, String password, AdminSession adminSession);

    void loginByUserId(BigDecimal productId, ProductLoginDto productLogin, AdminSession adminSession);

    void mobileLoginByUserId(ProductLoginDto productLogin, AdminSession adminSession);
}
