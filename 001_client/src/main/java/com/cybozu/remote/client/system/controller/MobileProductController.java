/*
 * Serves the REST endpoints under /api/mobile/product for the mobile product record and for
 * logging into that product. The GET, POST, PUT and DELETE handlers delegate to
 * MobileProductService. POST and PUT then call getMobileProduct again, so their responses show the
 * stored state after the change. The login handlers call ProductLoginService with the AdminSession
 * bean, which is fetched from the Spring context on each call. They then answer with the
 * login-type view that getLoginType builds from the access point alone. Because the class is
 * annotated with @Transactional, each request handler runs inside a transaction.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.GroupOutputBean;
import com.cybozu.remote.client.system.bean.ProductAddInputBean;
import com.cybozu.remote.client.system.bean.ProductLoginTypeOutputBean;
import com.cybozu.remote.client.system.bean.ProductOutputBean;
import com.cybozu.remote.client.system.bean.ProductPasswordLoginInputBean;
import com.cybozu.remote.client.system.bean.ProductUserLoginInputBean;
import com.cybozu.remote.client.system.bean.UserOutputBean;
import com.cybozu.remote.client.system.controller.annotation.MobileAPI;
import com.cybozu.remote.client.system.dto.LoginTypeDto;
import com.cybozu.remote.client.system.dto.ProductLoginDto;
import com.cybozu.remote.client.system.dto.ProductLoginTypeDto;
import com.cybozu.remote.client.system.service.MobileProductService;
import com.cybozu.remote.client.system.service.ProductLoginService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/mobile/product")
@MobileAPI
@Transactional
public class MobileProductController {
    @Autowired
    private MobileProductService mobileProductService;

    @Autowired
    private ProductBeanConverter productBeanConverter;

    @Autowired
    private ProductLoginService productLoginService;

    @GetMapping
    public ProductOutputBean getMobileProduct() {
        // The converter marks the result as a Cybozu product and joins the product name and
        // version with a single space.
        return productBeanConverter.convertAsCybozuProduct(mobileProductService.getMobileProduct());
    }

    @PostMapping
    public ProductOutputBean registerMobileProduct(@RequestBody @Valid ProductAddInputBean productAddInputBean) {
        // Only the access point is taken from the validated body; the response is re-read
        // afterwards rather than built from the input.
        mobileProductService.add(productAddInputBean.getAccessPoint());
        return getMobileProduct();
    }

    @PutMapping
    public ProductOutputBean updateMobileProduct(@RequestBody @Valid ProductAddInputBean productAddInputBean) {
        // The session is looked up from the Spring context on each call, not injected, and is
        // passed to the service together with the new access point.
        AdminSession adminSession = SpringUtil.getBean(AdminSession.class);
        mobileProductService.update(productAddInputBean.getAccessPoint(), adminSession);
        return getMobileProduct();
    }

    @DeleteMapping
    public void deleteMobileProduct() {
        mobileProductService.delete();
    }

    @GetMapping("/login")
    public ProductLoginTypeOutputBean getLoginType(
            @RequestParam("locale") @Nullable String locale,
            @RequestParam("groupId") @Nullable String groupId,
            @RequestParam("accessPoint") @Nullable String accessPoint) {
        // All three query parameters are nullable and are copied as-is, nulls included, into the
        // DTO handed to the service.
        LoginTypeDto loginDto = new LoginTypeDto();
        loginDto.setLocale(locale);
        loginDto.setGroupId(groupId);
        loginDto.setAccessPoint(accessPoint);
        ProductLoginTypeDto productLoginTypeDto = productLoginService.getMobileLoginType(loginDto,
                SpringUtil.getBean(AdminSession.class));

        ProductLoginTypeOutputBean productLoginTypeOutputBean = new ProductLoginTypeOutputBean();
        // The display name is the product name and version joined by one space; for example, name
        // "N" and version "5" give "N 5".
        productLoginTypeOutputBean.setProductName(
                productLoginTypeDto.getProductName() + " " + productLoginTypeDto.getProductVersion());
        productLoginTypeOutputBean.setLoginTypes(productLoginTypeDto.getProductLoginTypes());
        // When the service returns no user list, the output bean's users stay unset rather than
        // becoming an empty list; the groups below follow the same rule.
        if (productLoginTypeDto.getUsers() != null) {
            productLoginTypeOutputBean.setUsers(
                    productLoginTypeDto.getUsers().stream().map(userDto -> {
                        UserOutputBean userOutputBean = new UserOutputBean();
                        userOutputBean.setUserId(userDto.getUserId());
                        userOutputBean.setUserName(userDto.getUserName());
                        return userOutputBean;
                    }
                    ).collect(Collectors.toList()));
        }
        if (productLoginTypeDto.getGroups() != null) {
            productLoginTypeOutputBean.setGroups(productLoginTypeDto.getGroups().stream().map(groupDto -> {
                GroupOutputBean groupOutputBean = new GroupOutputBean();
                groupOutputBean.setGroupId(groupDto.getGroupId());
                groupOutputBean.setGroupName(groupDto.getGroupName());
                return groupOutputBean;
            }).collect(Collectors.toList()));
        }
        return productLoginTypeOutputBean;
    }

    @PostMapping("/login/adminPassword")
    public ProductLoginTypeOutputBean productPasswordLogin(
            @RequestBody @Valid ProductPasswordLoginInputBean productPasswordLoginInputBean) {
        ProductLoginDto loginDto = new ProductLoginDto();
        loginDto.setAccessPoint(productPasswordLoginInputBean.getAccessPoint());
        // The password and access point come straight from the validated body, and the session is
        // fetched fresh from the context.
        productLoginService.mobileLoginByAdminPassword(
                productPasswordLoginInputBean.getPassword(),
                productPasswordLoginInputBean.getAccessPoint(),
                SpringUtil.getBean(AdminSession.class));
        // After a successful login, the same login-type view is returned with locale and group
        // left null, so only the access point shapes the answer.
        return getLoginType(null, null, productPasswordLoginInputBean.getAccessPoint());
    }

    @PostMapping("/login/userLogin")
    public ProductLoginTypeOutputBean productUserLogin(
            @RequestBody @Valid ProductUserLoginInputBean productUserLoginInputBean) {
        ProductLoginDto loginDto = new ProductLoginDto();
        loginDto.setAccessPoint(productUserLoginInputBean.getAccessPoint());
        loginDto.setUserPassword(productUserLoginInputBean.getPassword());
        AdminSession adminSession = SpringUtil.getBean(AdminSession.class);
        // A non-empty userId takes precedence, and the loginId path is used only when userId is
        // null or empty; both branches return the same view.
        if (!Strings.isNullOrEmpty(productUserLoginInputBean.getUserId())) {
            loginDto.setUserId(productUserLoginInputBean.getUserId());
            productLoginService.mobileLoginByUserId(loginDto, adminSession);
            return getLoginType(null, null, productUserLoginInputBean.getAccessPoint());
        }
        productLoginService.mobileLoginByLoginId(loginDto, productUserLoginInputBean.getLoginId(), adminSession);
        return getLoginType(null, null, productUserLoginInputBean.getAccessPoint());
    }
}
