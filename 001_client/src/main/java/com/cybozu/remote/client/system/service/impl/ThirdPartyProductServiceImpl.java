/*
 * Registers and edits third-party products whose access point is not recognised as a Cybozu
 * product. add and update both go through saveProduct, which checks the third-party license, the
 * URL's product type and path overlaps before it fills and saves the product entity. It then
 * inserts one URL row and one PC product-URL link for each path. update first removes the
 * product's existing product-URL links, then moves any portal entry from the old PC URL onto the
 * new one. Both methods end by reloading the product data held in DBCache.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.client.db.logic.PortalProductUrlLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.db.logic.UrlLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.ThirdPartyProductAddDto;
import com.cybozu.remote.client.system.dto.ThirdPartyProductUpdateDto;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.ThirdPartyProductService;
import com.cybozu.remote.client.util.URLUtil;
import com.cybozu.remote.common.license.LicenseUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ThirdPartyProductServiceImpl implements ThirdPartyProductService {
    /**
     * Stored as the charset of every product saved here.
     */
    private static final String CHARSET = "UTF-8";

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private UrlLogic urlLogic;

    @Autowired
    private ProductUrlLogic productUrlLogic;

    @Autowired
    private LicenseLogic licenseLogic;

    @Autowired
    private PortalProductUrlLogic portalProductUrlLogic;

    @Autowired
    private DBCache dbCache;

    @Override
    public BigDecimal add(ThirdPartyProductAddDto thirdPartyProductAddDto) {
        String accessPoint = thirdPartyProductAddDto.getAccessPoint();
        // When the DTO does not use paths, the product gets the single path "/", which
        // isAllPathUnique treats as conflicting only with another "/".
        List<String> paths = thirdPartyProductAddDto.usePaths() ? thirdPartyProductAddDto.getPaths() : Lists.newArrayList("/");
        BigDecimal productId = saveProduct(new ProductEntity(), thirdPartyProductAddDto.getName(), accessPoint, paths);
        // The cache is reloaded after the save so that it includes the new product; the returned
        // id is read from the entity after productLogic.save.
        dbCache.reloadProduct();
        return productId;
    }

    @Override
    public void update(ThirdPartyProductUpdateDto thirdPartyProductUpdateDto) {
        // The lookup is limited to the third-party type, so an id that belongs to any other
        // product type also ends in NotFoundException.
        ProductEntity productEntity = productLogic.getByProductIdAndProductType(thirdPartyProductUpdateDto.getProductId(), ProductType.THIRD_PARTY_PRODUCT);
        if (productEntity == null) {
            throw new NotFoundException();
        }
        // ポータルを外購製品URLに変更していたときは引き継がれるようにする
        ProductUrlEntity pcUrl = productUrlLogic.getPCApplicationByProductId(thirdPartyProductUpdateDto.getProductId());
        // The portal entry must be read before deleteByProductId below, because that call removes
        // the PC URL the entry points to.
        PortalProductUrlEntity oldPortalProductUrlEntity = null;
        if (pcUrl != null) {
            oldPortalProductUrlEntity = portalProductUrlLogic.getByProductUrlId(pcUrl.getProductUrlId());
        }
        productUrlLogic.deleteByProductId(thirdPartyProductUpdateDto.getProductId());
        // Clears the in-memory links so the entity matches the rows just deleted before
        // saveProduct saves it again.
        productEntity.setProductUrlEntities(Collections.emptySet());
        // Unlike add, paths are passed exactly as given, with no "/" default.
        saveProduct(productEntity, thirdPartyProductUpdateDto.getName(),
                thirdPartyProductUpdateDto.getAccessPoint(), thirdPartyProductUpdateDto.getPaths());
        if (oldPortalProductUrlEntity != null) {
            // The PC URL that saveProduct just created becomes the portal target. The alias and
            // both timestamps are copied so the portal entry keeps its earlier values.
            ProductUrlEntity newTarget = productUrlLogic.getPCApplicationByProductId(productEntity.getProductId());
            PortalProductUrlEntity newPortalProductUrlEntity = new PortalProductUrlEntity();
            newPortalProductUrlEntity.setProductUrlEntity(newTarget);
            newPortalProductUrlEntity.setAlias(oldPortalProductUrlEntity.getAlias());
            newPortalProductUrlEntity.setCreateTimestamp(oldPortalProductUrlEntity.getCreateTimestamp());
            newPortalProductUrlEntity.setModifyTimestamp(oldPortalProductUrlEntity.getModifyTimestamp());
            portalProductUrlLogic.save(newPortalProductUrlEntity);
        }
        dbCache.reloadProduct();
    }

    /**
     * 外部製品登録が可能かどうかをチェックします。
     *
     * @param accessPoint URL
     * @param paths       パス一覧
     */
    private void confirmRegistrable(String accessPoint, List<String> paths) {
        // The license is checked first, so a missing license is reported before any URL or path
        // error.
        confirmRegistrableLicense();
        ProductType productType = ProductType.findByUrl(accessPoint);
        // 酒場の存在するドメインのURLを登録していないかチェック
        if (productType.isCybozuProduct()) {
            throw new ControllerException(ErrorCode.CANNOT_REGISTER_AS_THIRD_PARTY_PRODUCT);
        }
        // 追加済みのパスと重複・包含が無いかチェック
        if (!isAllPathUnique(paths)) {
            throw new ControllerException(ErrorCode.DUPLEX_THIRD_PARTY_PRODUCT_PATH);
        }
    }

    /**
     * ライセンスが登録可能であるかをチェックします。
     */
    @VisibleForTesting
    void confirmRegistrableLicense() {
        // 外部製品ライセンスが未登録または無効な場合は登録不可
        if (!LicenseUtil.isUsableThirdParty(licenseLogic.findAll())) {
            throw new ControllerException(ErrorCode.NO_THIRD_PARTY_LICENSE);
        }
    }

    /**
     * 外部製品の登録・編集を行います。
     *
     * @param productEntity productEntity
     * @param name          name
     * @param accessPoint   accessPoint
     * @param paths         paths
     * @return productId
     */
    private BigDecimal saveProduct(ProductEntity productEntity, String name, String accessPoint, List<String> paths) {
        confirmRegistrable(accessPoint, paths);

        if (URLUtil.getPort(accessPoint) == -1) {
            productEntity.setApiHost(URLUtil.getProtocol(accessPoint) + "://" + URLUtil.getHost(accessPoint));
        } else {
            productEntity.setApiHost(URLUtil.getProtocol(accessPoint) + "://" + URLUtil.getHost(accessPoint) + ":" + URLUtil.getPort(accessPoint));
        }
        // The path keeps its query string, so the API path matches the access point.
        productEntity.setApiPath(URLUtil.getPathWithQuery(accessPoint));
        productEntity.setApiParameter(null);
        productEntity.setApiVersion(null);
        productEntity.setProductName(name);
        productEntity.setProductVersion("");
        productEntity.setCorpName(null);
        productEntity.setCharset(CHARSET);
        // Version, corporation, parameter and API version are fixed blanks, and the locale is
        // always "ja".
        productEntity.setCurrentLocale("ja");
        productEntity.setProductType(ProductType.THIRD_PARTY_PRODUCT.getId());
        // The product is saved before registerPaths so the links it creates refer to the saved
        // entity.
        productLogic.save(productEntity);
        registerPaths(productEntity, accessPoint, paths);
        return productEntity.getProductId();
    }

    /**
     * 与えられたパス一覧に追加済みのパスと重複・包含が無いかチェックします。
     *
     * @param paths パス一覧
     * @return 重複・包含がない場合はtrue
     */
    private boolean isAllPathUnique(List<String> paths) {
        // 酒場を含む、登録済みの製品の画面取得URLのパスを取得
        for (ProductUrlEntity productUrlEntity : productUrlLogic.getAll()) {
            // Registered paths of every product are compared, Cybozu products included.
            String registeredPath = productUrlEntity.getUrlEntity().getPath();
            // 一つでも各パスが重複・包含しているかチェック（"/"は同じ"/"とのみ重複とみなす）
            for (String path : paths) {
                // A conflict is any prefix relation in either direction, except when one side is
                // "/" and the other is not. Registered "/app" with new "/app/x" conflicts, and so
                // does "/app" with "/application", because the test is a plain string prefix.
                // Registered "/" with new "/x" passes, but "/" with "/" fails.
                if (!((registeredPath.equals("/") || path.equals("/")) && !registeredPath.equals(path))
                        && (path.startsWith(registeredPath) || registeredPath.startsWith(path))) {
                    return false;
                }
            }
        }
        //CybozuUrlが予約済みのパスが使われていないかチェック
        for (String reservedPath : new String[]{
                "/favicon.ico", "/REMOTE_SERVICE_RESERVED/"
        }) {
            for (String path : paths) {
                if (path.startsWith(reservedPath)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 外部製品のアクセスURLのパスを登録します。
     *
     * @param productEntity productEntity
     * @param accessPoint   accessPoint
     * @param paths         paths
     */
    private void registerPaths(ProductEntity productEntity, String accessPoint, List<String> paths) {
        // Each path gets its own URL row typed OTHER on the product's apiHost, linked to the
        // product as a PC URL.
        for (String path : paths) {
            UrlEntity urlEntity = new UrlEntity();
            urlEntity.setUrlTypeId(UrlEntity.OTHER);
            urlEntity.setPath(path);
            urlEntity.setFqdn(productEntity.getApiHost());
            urlEntity.setCharset(null);
            // The URL row is inserted before the link that references it.
            urlLogic.insert(urlEntity);
            ProductUrlEntity productUrlEntity = new ProductUrlEntity();
            productUrlEntity.setUrlEntity(urlEntity);
            productUrlEntity.setProductEntity(productEntity);
            productUrlEntity.setBrowserType(ProductUrlEntity.PC);
            productUrlEntity.setSessionName(null);
            productUrlEntity.setAppver(null);
            // The top page is the access point's path plus "?" and its query. With no query the
            // result ends in a bare "?", for example "/app?".
            productUrlEntity.setTopPageUrl(URLUtil.getPath(accessPoint) + "?" + Strings.nullToEmpty(URLUtil.getQuery(accessPoint)));
            productUrlLogic.insert(productUrlEntity);
        }
    }
}
