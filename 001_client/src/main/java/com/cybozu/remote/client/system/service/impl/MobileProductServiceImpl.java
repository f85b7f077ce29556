/*
 * Manages the single mobile product record: it reads the record into a ProductDto, registers it,
 * re-registers it against a new access point, and deletes it. Registration and update both go
 * through saveProduct. saveProduct queries the product's ProductInfo API and then its common API,
 * parses the WSDL named by the common API, and stores the product with its services, ports and
 * locales. When no product exists, mobileProductLogic.getMobileProduct returns null, so add
 * requires that null and update and delete test for it. Each successful change ends with
 * dbCache.reloadProduct so the relay front cache sees the new rows.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.CommonApiInfo;
import com.cybozu.remote.client.api.impl.ProductInfo;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.MobileProductLocaleEntity;
import com.cybozu.remote.client.db.entity.MobileServiceEntity;
import com.cybozu.remote.client.db.entity.MobileServicePortEntity;
import com.cybozu.remote.client.db.logic.MobileProductLocaleLogic;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.MobileServiceLogic;
import com.cybozu.remote.client.db.logic.MobileServicePortLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.api.APIServerCreator;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.LoginTypeDto;
import com.cybozu.remote.client.system.dto.ProductDto;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.exception.UnauthorizedException;
import com.cybozu.remote.client.system.service.MobileProductService;
import com.cybozu.remote.client.system.service.ProductLoginService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.util.URLUtil;
import com.cybozu.remote.client.util.wsdl.WSDLParser;
import com.cybozu.remote.client.util.wsdl.WsdlService;
import com.cybozu.remote.client.util.wsdl.WsdlServicePort;
import com.cybozu.remote.common.util.SpringUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.wsdl.WSDLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MobileProductServiceImpl implements MobileProductService {
    @Autowired
    private MobileProductLogic mobileProductLogic;
    @Autowired
    private MobileServiceLogic mobileServiceLogic;
    @Autowired
    private MobileServicePortLogic mobileServicePortLogic;
    @Autowired
    private MobileProductLocaleLogic mobileProductLocaleLogic;
    @Autowired
    private APIServerCreator apiServerCreator;
    @Autowired
    private DBCache dbCache;
    @Autowired
    private RelayClientConfig relayClientConfig;
    @Autowired
    private ProductLoginService productLoginService;

    /**
     * Maps the stored entity to a DTO. A mobile product is always reported as a Cybozu product,
     * never convertible and with no certificates, and its user count is the size of its user list,
     * or 0 when that list is null.
     */
    @Override
    public ProductDto getMobileProduct() {
        MobileProductEntity entity = mobileProductLogic.getMobileProduct();
        if (entity == null) {
            throw new NotFoundException();
        }
        ProductDto dto = new ProductDto();
        dto.setId(entity.getMobileProductId());
        dto.setProductName(entity.getProductName());
        dto.setProductVersion(entity.getProductVersion());
        dto.setAccessPoint(entity.getApiUrl());
        dto.setConvertible(false);
        dto.setIsCybozuProduct(true);
        if (entity.getMobileUserEntities() == null) {
            dto.setUserCount(0);
        } else {
            dto.setUserCount(entity.getMobileUserEntities().size());
        }
        String wsdlPath = entity.getWsdlPath();
        // The access path is '/' + remote ID + '/' + magic word + the WSDL path cut at its first
        // '?'. For a WSDL path '/a/b?c', the suffix becomes '/a/b'. The stored WSDL path is
        // expected to contain '?'.
        dto.setKunaiAccessPath("/" + relayClientConfig.getRemoteId() + "/" + relayClientConfig.getMagicWord()
                + wsdlPath.substring(0, wsdlPath.indexOf("?")));
        dto.setCertificates(Collections.emptyList());
        return dto;
    }

    /**
     * Only one mobile product may exist, and the access point must be classified as a Cybozu
     * product URL. Both checks run before any remote call or write.
     */
    @Override
    public void add(String accessPoint) {
        if (mobileProductLogic.getMobileProduct() != null) {
            throw new ControllerException(ErrorCode.MOBILE_PRODUCT_ALREADY_EXISTS);
        }
        if (ProductType.findByUrl(accessPoint) != ProductType.CYBOZU_PRODUCT) {
            throw new ControllerException(ErrorCode.CANNOT_REGISTER_AS_CYBOZU_PRODUCT);
        }
        saveProduct(accessPoint, new MobileProductEntity());
        dbCache.reloadProduct();
    }

    /**
     * Re-registers the existing product against a new access point. The URL type and login checks
     * run before anything is deleted, so a rejected update leaves the stored rows as they were.
     */
    @Override
    public void update(String accessPoint, AdminSession session) {
        MobileProductEntity mobileProductEntity = mobileProductLogic.getMobileProduct();
        if (mobileProductEntity == null) {
            throw new NotFoundException();
        }

        if (ProductType.findByUrl(accessPoint) != ProductType.CYBOZU_PRODUCT) {
            throw new ControllerException(ErrorCode.CANNOT_REGISTER_AS_CYBOZU_PRODUCT);
        }
        LoginTypeDto loginDto = new LoginTypeDto();
        loginDto.setAccessPoint(accessPoint);
        // If the login-type lookup for the new access point returns any product login types, the
        // update is rejected with UnauthorizedException. It continues only on an empty list.
        if (!productLoginService.getMobileLoginType(loginDto, session).getProductLoginTypes().isEmpty()) {
            throw new UnauthorizedException();
        }

        // Old locales and services are removed before saveProduct writes the new ones into the
        // same entity. This keeps the product ID and stops the child rows from being stored twice.
        mobileProductLocaleLogic.deleteByMobileProductId(mobileProductEntity.getMobileProductId());
        mobileServiceLogic.deleteByMobileProductId(mobileProductEntity.getMobileProductId());
        saveProduct(accessPoint, mobileProductEntity);
        dbCache.reloadProduct();
    }

    /**
     * Calling delete when nothing is registered does nothing and skips the cache reload.
     */
    @Override
    public void delete() {
        if (mobileProductLogic.getMobileProduct() == null) {
            return;
        }

        mobileProductLogic.delete();
        dbCache.reloadProduct();
    }

    /**
     * Fetches product info from the API server built for accessPoint. It fills the entity's host,
     * path without trailing slash, parameter and product fields from the response keys, then
     * requires the common API before reading the WSDL.
     */
    private void saveProduct(String accessPoint, MobileProductEntity mobileProductEntity) {
        APIServer server = apiServerCreator.create(accessPoint);
        Map<String, Object> parsedResponse = SpringUtil.getBean(APIClient.class).execute(new ProductInfo(server));

        mobileProductEntity.setApiHost(server.getApiHost());
        mobileProductEntity.setApiPath(URLUtil.removeLastSlash(server.getApiPath()));
        mobileProductEntity.setApiParameter(server.getApiParameter());
        mobileProductEntity.setApiVersion((String)parsedResponse.get("apiver"));
        mobileProductEntity.setProductName((String) parsedResponse.get("productname"));
        mobileProductEntity.setProductVersion((String) parsedResponse.get("productver"));
        mobileProductEntity.setCorpName((String) parsedResponse.get("corp_name"));
        mobileProductEntity.setCharset((String) parsedResponse.get("charset"));
        mobileProductEntity.setCurrentLocale((String) parsedResponse.get("currentlocale"));
        // The locale list is captured here because parsedResponse is reassigned to the common API
        // response below.
        List<String> localeList = (List<String>) parsedResponse.get("locale_list");

        // 共通APIが存在しない場合のみ、モバイル非対応として扱う
        try {
            parsedResponse = SpringUtil.getBean(APIClient.class).execute(new CommonApiInfo(server));
        } catch (APIException e) {
            if (e.isAPINotFoundError()) {
                throw new ControllerException(ErrorCode.MOBILE_NOT_SUPPORTED, e);
            }
            // Any other API failure is rethrown unchanged, so only a missing common API is
            // reported as MOBILE_NOT_SUPPORTED.
            throw e;
        }
        mobileProductEntity.setCommonApiVersion((String) parsedResponse.get("common_api_version"));

        mobileProductEntity.setWsdlPath((String) parsedResponse.get("wsdl"));

        // This must run after apiHost and wsdlPath are set, because the WSDL URL is their
        // concatenation.
        List<WsdlService> serviceList = getServiceList(mobileProductEntity);

        saveProductImpl(mobileProductEntity, serviceList, localeList);
    }

    /**
     * Saves the product first so that services, ports and locales can reference it. Each service
     * row is saved before its ports, and each port row links both to the product and to that
     * service.
     */
    private void saveProductImpl(MobileProductEntity mobileProductEntity,
                                 List<WsdlService> services,
                                 List<String> locales) {
        mobileProductLogic.save(mobileProductEntity);
        for (WsdlService service : services) {
            MobileServiceEntity mobileServiceEntity = new MobileServiceEntity();
            mobileServiceEntity.setMobileProductEntity(mobileProductEntity);
            mobileServiceEntity.setServiceName(service.getName());
            mobileServiceLogic.save(mobileServiceEntity);
            for (WsdlServicePort wsdlServicePort : service.getServicePorts()) {
                MobileServicePortEntity mobileServicePortEntity = new MobileServicePortEntity();
                mobileServicePortEntity.setMobileProductEntity(mobileProductEntity);
                mobileServicePortEntity.setMobileServiceEntity(mobileServiceEntity);
                mobileServicePortEntity.setBindingName(wsdlServicePort.getBindingName());
                mobileServicePortEntity.setLocationPath(wsdlServicePort.getLocationPath());
                mobileServicePortLogic.save(mobileServicePortEntity);
            }
        }

        for (String locale : locales) {
            MobileProductLocaleEntity mobileProductLocaleEntity = new MobileProductLocaleEntity();
            mobileProductLocaleEntity.setMobileProductEntity(mobileProductEntity);
            mobileProductLocaleEntity.setLocale(locale);
            mobileProductLocaleLogic.save(mobileProductLocaleEntity);
        }
    }

    private List<WsdlService> getServiceList(MobileProductEntity mobileProductEntity) {
        String wsdlUrl = mobileProductEntity.getApiHost() + mobileProductEntity.getWsdlPath();
        try {
            return WSDLParser.getInstance().parse(wsdlUrl);
        } catch (WSDLException e) {
            throw new ControllerException(ErrorCode.FAIL_PARSING_WSDL, e);
        }
    }
}
