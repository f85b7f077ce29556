/*
 * Serves the REST endpoints under /api/products for listing, registering, reading, updating and
 * deleting products, for logging in to a product, and for per-product settings. Each handler turns
 * path and body values into BigDecimal ids and DTOs and passes the work to one of the injected
 * services. It then maps the result back to output beans, mostly through ProductBeanConverter.
 * Several write handlers end by calling a read handler in this class, so the response shows the
 * stored state. Login and function checks take the AdminSession bean from the Spring context and
 * pass it down with the product id.
 */
package com.cybozu.remote.client.system.controller;

import com.cybozu.remote.client.system.bean.AccessibleCertificatesUpdateInputBean;
import com.cybozu.remote.client.system.bean.GroupOutputBean;
import com.cybozu.remote.client.system.bean.ProductAddInputBean;
import com.cybozu.remote.client.system.bean.ProductDeleteInputBean;
import com.cybozu.remote.client.system.bean.ProductFunctionsOutputBean;
import com.cybozu.remote.client.system.bean.ProductLoginTypeOutputBean;
import com.cybozu.remote.client.system.bean.ProductOutputBean;
import com.cybozu.remote.client.system.bean.ProductPasswordLoginInputBean;
import com.cybozu.remote.client.system.bean.ProductUpdateInputBean;
import com.cybozu.remote.client.system.bean.ProductUserLoginInputBean;
import com.cybozu.remote.client.system.bean.ProductsConvertibleInputBean;
import com.cybozu.remote.client.system.bean.ProductsOutputBean;
import com.cybozu.remote.client.system.bean.UserOutputBean;
import com.cybozu.remote.client.system.controller.annotation.PersonalCertificateAPI;
import com.cybozu.remote.client.system.dto.LoginTypeDto;
import com.cybozu.remote.client.system.dto.ProductDto;
import com.cybozu.remote.client.system.dto.ProductLoginDto;
import com.cybozu.remote.client.system.dto.ProductLoginTypeDto;
import com.cybozu.remote.client.system.service.CertificateService;
import com.cybozu.remote.client.system.service.GroupUserService;
import com.cybozu.remote.client.system.service.ProductConvertibleService;
import com.cybozu.remote.client.system.service.ProductDeleteService;
import com.cybozu.remote.client.system.service.ProductListService;
import com.cybozu.remote.client.system.service.ProductLoginService;
import com.cybozu.remote.client.system.service.ProductService;
import com.cybozu.remote.client.system.service.UserCsvService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;
import jakarta.validation.Valid;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/products")
@Transactional
public class ProductController {

    @Autowired
    private ProductService productService;

    @Autowired
    private ProductListService productListService;

    @Autowired
    private ProductDeleteService productDeleteService;

    @Autowired
    private ProductLoginService productLoginService;

    @Autowired
    private ProductConvertibleService productConvertibleService;

    @Autowired
    private ProductBeanConverter productBeanConverter;

    @Autowired
    private CertificateService certificateService;

    @Autowired
    private GroupUserService groupUserService;

    @Autowired
    private UserCsvService userCsvService;

    @GetMapping
    public ProductsOutputBean getProducts() {
        // Loads all products once and splits them into two lists by the DTO's product-kind flag,
        // mapping each list with its own converter. A flagged product goes to the first list and
        // every other product goes to the third-party list, so each product appears in exactly one
        // list. An empty service result gives two empty lists.
        List<ProductDto> products = productListService.findProducts();
        ProductsOutputBean productsOutputBean = new ProductsOutputBean();
        productsOutputBean.setCybozu(products.stream()
                .filter(ProductDto::isCybozuProduct)
                .map(productBeanConverter::convertAsCybozuProduct)
                .collect(Collectors.toList()));
        productsOutputBean.setThirdParty(products.stream()
                .filter(productDto -> !productDto.isCybozuProduct())
                .map(productBeanConverter::convertAsThirdPartyProduct)
                .collect(Collectors.toList()));
        return productsOutputBean;
    }

    @PostMapping
    public ResponseEntity<?> registerProduct(@RequestBody @Valid ProductAddInputBean productAddInputBean) {
        // Only an access point that the service recognizes as a supported product URL is added.
        // The new id is then read back and converted, so the caller gets the full saved product.
        if (productService.isCybozuProductUrl(productAddInputBean.getAccessPoint())) {
            BigDecimal productId = productService.add(productAddInputBean.getAccessPoint());
            ProductDto dto = productListService.getProduct(productId);
            ProductOutputBean productOutputBean = productBeanConverter.convertAsCybozuProduct(dto);
            return new ResponseEntity<>(productOutputBean, HttpStatus.OK);
        }
        // For any other URL the handler adds nothing and still answers with status 200, using a
        // literal empty JSON object as the body instead of a product.
        return new ResponseEntity<>("{}", HttpStatus.OK);
    }

    @DeleteMapping
    @ResponseStatus(HttpStatus.OK)
    public ProductsOutputBean deleteProducts(@RequestBody @Valid ProductDeleteInputBean productDeleteInputBean) {
        // Deletes all the given ids in one service call and then returns the refreshed product
        // list, so the client can redraw without a second request.
        productDeleteService.delete(productDeleteInputBean.getIds().stream()
                .map(BigDecimal::new)
                .collect(Collectors.toList()));
        return getProducts();
    }

    @DeleteMapping("/{productId}")
    @ResponseStatus(HttpStatus.OK)
    public void deleteProduct(@PathVariable("productId") long productId) {
        // The single-item delete answers 200 with no body, unlike the bulk delete above.
        productDeleteService.delete(new BigDecimal(productId));
    }

    @GetMapping("/{productId}")
    public ProductOutputBean getProductById(@PathVariable("productId") long productId) {
        // new BigDecimal(long) keeps the id exact. The converter is chosen by the same flag that
        // getProducts uses, so a product has the same shape here as in the list.
        ProductDto productDto = productListService.getProduct(new BigDecimal(productId));
        if (productDto.isCybozuProduct()) {
            return productBeanConverter.convertAsCybozuProduct(productDto);
        }
        return productBeanConverter.convertAsThirdPartyProduct(productDto);
    }

    @PutMapping("/{productId}")
    public ProductOutputBean update(@PathVariable("productId") long productId,
                                    @RequestBody @Valid ProductUpdateInputBean productUpdateInputBean) {
        // Passes the AdminSession bean along with the new access point. The reply is rebuilt
        // through getProductById, so it reflects what was stored.
        productService.update(new BigDecimal(productId), productUpdateInputBean.getAccessPoint(), SpringUtil.getBean(AdminSession.class));
        return getProductById(productId);
    }

    @GetMapping("/{productId}/login")
    public ProductLoginTypeOutputBean getLoginType(@PathVariable("productId") long productId,
                                                   @RequestParam("locale") @Nullable String locale,
                                                   @RequestParam("groupId") @Nullable String groupId,
                                                   @RequestParam("accessPoint") @Nullable String accessPoint) {
        LoginTypeDto loginDto = new LoginTypeDto();
        loginDto.setLocale(locale);
        loginDto.setGroupId(groupId);
        loginDto.setAccessPoint(accessPoint);
        // The service works out the available login types and, when there are any, the users and
        // groups to choose from.
        ProductLoginTypeDto dto = productLoginService.getLoginType(new BigDecimal(productId), loginDto, SpringUtil.getBean(AdminSession.class));
        ProductLoginTypeOutputBean bean = new ProductLoginTypeOutputBean();
        // The display name joins name and version with one space; for example, name "Mail" and
        // version "2.1" give "Mail 2.1".
        bean.setProductName(dto.getProductName() + " " + dto.getProductVersion());
        bean.setLoginTypes(dto.getProductLoginTypes());
        // Users and groups are copied only when the service returns them; otherwise the bean keeps
        // its default values for those fields.
        if (dto.getUsers() != null) {
            bean.setUsers(dto.getUsers().stream().map(userDto -> {
                UserOutputBean userOutputBean = new UserOutputBean();
                userOutputBean.setUserId(userDto.getUserId());
                userOutputBean.setUserName(userDto.getUserName());
                return userOutputBean;
            }).collect(Collectors.toList()));
        }
        if (dto.getGroups() != null) {
            bean.setGroups(dto.getGroups().stream().map(groupDto -> {
                GroupOutputBean groupOutputBean = new GroupOutputBean();
                groupOutputBean.setGroupId(groupDto.getGroupId());
                groupOutputBean.setGroupName(groupDto.getGroupName());
                return groupOutputBean;
            }).collect(Collectors.toList()));
        }
        return bean;
    }

    @PostMapping("/{productId}/login/adminPassword")
    public ProductLoginTypeOutputBean productPasswordLogin(@PathVariable long productId, @RequestBody @Valid ProductPasswordLoginInputBean productPasswordLoginInputBean) {
        ProductLoginDto loginDto = new ProductLoginDto();
        loginDto.setAccessPoint(productPasswordLoginInputBean.getAccessPoint());
        // Logs in with the admin password for the given access point. The reply is the login-type
        // view for that same access point, so the client sees the options that are now open.
        productLoginService.loginByAdminPassword(new BigDecimal(productId), productPasswordLoginInputBean.getPassword(), productPasswordLoginInputBean.getAccessPoint(), SpringUtil.getBean(AdminSession.class));
        return getLoginType(productId, null, null, productPasswordLoginInputBean.getAccessPoint());
    }

    @PostMapping("/{productId}/login/userLogin")
    public ProductLoginTypeOutputBean productUserLogin(@PathVariable long productId, @RequestBody @Valid ProductUserLoginInputBean productUserLoginInputBean) {
        ProductLoginDto loginDto = new ProductLoginDto();
        loginDto.setAccessPoint(productUserLoginInputBean.getAccessPoint());
        loginDto.setUserPassword(productUserLoginInputBean.getPassword());
        AdminSession session = SpringUtil.getBean(AdminSession.class);
        // A null or empty userId means the caller is identified by login id. Otherwise the user id
        // is put on the DTO and used instead, and the login id is ignored.
        if (Strings.isNullOrEmpty(productUserLoginInputBean.getUserId())) {
            productLoginService.loginByLoginId(new BigDecimal(productId), loginDto, productUserLoginInputBean.getLoginId(), session);
        } else {
            loginDto.setUserId(productUserLoginInputBean.getUserId());
            productLoginService.loginByUserId(new BigDecimal(productId), loginDto, session);
        }
        // As with the password login, the reply re-reads the login types with no locale or group
        // filter.
        return getLoginType(productId, null, null, productUserLoginInputBean.getAccessPoint());
    }

    @PutMapping("/convertible")
    public void updateConvertibleProducts(@RequestBody @Valid ProductsConvertibleInputBean productsConvertibleInputBean) {
        // Ids are gathered into a set, so duplicates collapse; for example, ids 3, 3 and 5 reach
        // the service as the two values 3 and 5.
        productConvertibleService.update(productsConvertibleInputBean.getIds().stream()
                .map(BigDecimal::new).collect(Collectors.toSet()));
    }

    @PutMapping("/{productId}/certificates")
    @PersonalCertificateAPI
    public void updateAccessibleCertificates(@PathVariable("productId") long productId,
                                             @RequestBody @Valid AccessibleCertificatesUpdateInputBean accessibleCertificatesUpdateInputBean) {
        // The body's ids are converted in request order and handed to the service together with
        // the product id.
        certificateService.updateAccessibleCertificates(new BigDecimal(productId), accessibleCertificatesUpdateInputBean.getIds()
                .stream()
                .map(BigDecimal::new)
                .collect(Collectors.toList()));
    }

    @GetMapping("/{productId}/functions")
    public ProductFunctionsOutputBean getProductFunctions(@PathVariable("productId") long productId) {
        // Reports two independent flags for the product: whether user search is available and
        // whether CSV handling is available. Each flag comes from its own service, queried with
        // the same session.
        AdminSession session = SpringUtil.getBean(AdminSession.class);
        ProductFunctionsOutputBean bean = new ProductFunctionsOutputBean();
        bean.setSearch(groupUserService.isSearchable(new BigDecimal(productId), session));
        bean.setCsv(userCsvService.isCsvFunctionAvailable(new BigDecimal(productId), session));
        return bean;
    }
}
