/*
 * Registers and refreshes product records by querying a remote product's info API at an access
 * point and storing what it returns. saveProduct builds an APIServer from the access point,
 * fetches the info map through APIClient, copies its values onto the product entity, and checks
 * through validateProductInfo that the API path and URL paths do not collide with stored ones.
 * saveProductImpl then writes the product, its application and docroot URLs, locales and
 * extensions. add runs this on a fresh entity, while update first checks the target and login
 * type, deletes the product's URL and locale links, saves again, re-attaches any portal link and
 * clears session entries, and both reload DBCache at the end.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.impl.ProductInfo;
import com.cybozu.remote.client.db.entity.ExtensionEntity;
import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductLocaleEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.db.logic.ExtensionLogic;
import com.cybozu.remote.client.db.logic.PortalProductUrlLogic;
import com.cybozu.remote.client.db.logic.ProductLocaleLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.db.logic.UrlLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.api.APIServerCreator;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.dto.LoginTypeDto;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.exception.UnauthorizedException;
import com.cybozu.remote.client.system.service.ProductLoginService;
import com.cybozu.remote.client.system.service.ProductService;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.util.BigDecimalUtil;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.client.util.URLUtil;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * プロダクトServiceの実装
 */

@Service
public class ProductServiceImpl implements ProductService {

    /**
     * Used only by discoveryAccessUrl, to log a probe that failed before falling back to the
     * application path.
     */
    private Logger logger = LoggerFactory.getLogger(ProductServiceImpl.class);

    @Autowired
    private APIServerCreator apiServerCreator;

    @Autowired
    private ProductLogic productLogic;

    @Autowired
    private UrlLogic urlLogic;

    @Autowired
    private ProductUrlLogic productUrlLogic;

    @Autowired
    private ProductLocaleLogic productLocaleLogic;

    @Autowired
    private ExtensionLogic extensionLogic;

    @Autowired
    private PortalProductUrlLogic portalProductUrlLogic;

    @Autowired
    private RelayClientProperties relayClientProperties;

    @Autowired
    private DBCache dbCache;

    @Autowired
    private ProductLoginService productLoginService;

    @Override
    public boolean isCybozuProductUrl(String url) {
        // Delegates entirely to ProductType: findByUrl classifies the URL and the answer is that
        // type's own flag.
        return ProductType.findByUrl(url).isCybozuProduct();
    }

    @Override
    public BigDecimal add(String accessPoint) {
        // A new entity is passed so the product is saved as a new record, and the returned ID is
        // whatever saveProduct reads back from this entity after productLogic.save.
        ProductEntity productEntity = new ProductEntity();

        BigDecimal productId = saveProduct(accessPoint, productEntity);

        // DBキャッシュをリロード
        dbCache.reloadProduct();

        return productId;
    }

    /**
     * Every check (the product exists, the access point has the right type, the login type is
     * accepted) runs before any row is deleted, so a rejected call leaves the stored product
     * untouched.
     */
    @Override
    public void update(BigDecimal productId, String accessPoint, AdminSession session) {

        // プロダクトIDとプロダクト種類と一致するプロダクトを検索する
        ProductEntity productEntity =
                productLogic.getByProductIdAndProductType(productId, ProductType.CYBOZU_PRODUCT);

        // A null result covers both a missing ID and an ID that belongs to a product of another
        // type, and both cases are reported as not found.
        if (productEntity == null) {
            // 更新対象が見つからなければ中止
            throw new NotFoundException();
        }

        // Uses the same classifier as isCybozuProductUrl but compares against the single
        // registrable type with != instead of reading the type's flag.
        if (ProductType.findByUrl(accessPoint) != ProductType.CYBOZU_PRODUCT) {
            // アクセスポイントの接続先がサイボウズプロダクトではないなら中止
            throw new ControllerException(ErrorCode.CANNOT_REGISTER_AS_CYBOZU_PRODUCT);
        }

        // The login check runs against the new access point carried in loginDto, not the stored
        // one, and any non-empty list of product login types aborts the update.
        LoginTypeDto loginDto = new LoginTypeDto();
        loginDto.setAccessPoint(accessPoint);
        if (!productLoginService.getLoginType(productId, loginDto, session).getProductLoginTypes().isEmpty()) {
            // 接続情報がサイボウズ共通認証ログインじゃないなら中止
            throw new UnauthorizedException();
        }

        // DBへ登録する前に PortalProductUrl を保存
        ProductUrlEntity pcUrl = productUrlLogic.getPCApplicationByProductId(productId);
        // Looked up through the current PC application link's ID, which no longer exists once
        // deleteByProductId runs below, so this in-memory entity is the only copy left to
        // re-register.
        PortalProductUrlEntity portalProductUrlEntity =
                portalProductUrlLogic.getByProductUrlId(pcUrl.getProductUrlId());

        // 一度関連するものを削除
        productUrlLogic.deleteByProductId(productEntity.getProductId());
        // Locale links are cleared as well because saveProductImpl inserts one locale row per
        // entry in locale_list, so the old rows would otherwise sit beside the new ones.
        productLocaleLogic.deleteByProductId(productEntity.getProductId());

        // 削除指定してるが、そのままの情報を返すので動作に影響しない
        productEntity.setProductUrlEntities(Collections.<ProductUrlEntity>emptySet());
        productEntity.setProductLocaleEntities(Collections.<ProductLocaleEntity>emptySet());

        // 既存の情報を更新し保存
        saveProduct(accessPoint, productEntity);

        // プロダクト情報削除再登録により ProductUrl の IDが変化
        // 最初に登録した ProductUrl を流用してたら PAL も削除されるので再登録する
        if (portalProductUrlEntity != null) {
            // The product keeps its ID across the re-save, but its PC application link is a new
            // row, so it has to be looked up again before the portal link can point at it.
            ProductUrlEntity newPcUrl = productUrlLogic.getPCApplicationByProductId(productId);
            // 元の行はProductUrlと共に削除済みなので、新しい行として登録する
            portalProductUrlEntity.setPortalProductUrlId(null);
            portalProductUrlEntity.setProductUrlEntity(newPcUrl);
            portalProductUrlLogic.save(portalProductUrlEntity);
        }

        // 再登録された場合、内部IDが変化するので、キャッシュを削除
        session.removeSession(productId);
        // The entry under the dummy key is cleared as well, so no session data from before the
        // re-registration is left under either key.
        session.removeSession(ProductLoginServiceImpl.DUMMY_PRODUCT_ID);
        // ついでにリロードしておく
        dbCache.reloadProduct();
    }

    /**
     * プロダクト情報を更新
     *
     * @param accessPoint   接続先のURL
     * @param productEntity 登録対象のプロダクトEntity
     * @return プロダクトのID
     */
    public BigDecimal saveProduct(String accessPoint, ProductEntity productEntity) {
        // 接続先情報の取得
        APIServer server = apiServerCreator.create(accessPoint);

        // 更新するプロダクトの情報の取得
        Map<String, Object> parsedResponse =
                SpringUtil.getBean(APIClient.class).execute(new ProductInfo(server));

        // プロダクトの設定
        productEntity.setApiHost(server.getApiHost());
        // Host, path and parameter come from the APIServer built from the access point, not from
        // the response, and the stored API path is what other registrations are later compared
        // against.
        productEntity.setApiPath(server.getApiPath());
        productEntity.setApiParameter(server.getApiParameter());
        // APIバージョン
        productEntity.setApiVersion((String) parsedResponse.get("apiver"));
        // プロダクト名
        productEntity.setProductName((String) parsedResponse.get("productname"));
        // プロダクトバージョン
        productEntity.setProductVersion((String) parsedResponse.get("productver"));
        // プロダクト種類一覧
        // 今はサイボウズプロダクトのみ対応
        productEntity.setProductType(ProductType.CYBOZU_PRODUCT.getId());
        // 企業名
        productEntity.setCorpName((String) parsedResponse.get("corp_name"));
        // 文字コード
        productEntity.setCharset((String) parsedResponse.get("charset"));
        // デフォルトロケール
        productEntity.setCurrentLocale((String) parsedResponse.get("currentlocale"));

        // url_list
        List<Map<String, String>> urlList = (List<Map<String, String>>) parsedResponse.get("url_list");
        // locale_list
        List<String> localeList = (List<String>) parsedResponse.get("locale_list");
        // docroot
        Object docroot = parsedResponse.get("docroot");
        // docroot may arrive as a list or as a single value, and a single value becomes a
        // one-element list through toString, for example "/app" becomes ["/app"].
        List<String> docrootList;
        if (docroot instanceof List) {
            docrootList = (List<String>) docroot;
        } else {
            docrootList = ListUtil.asList(docroot.toString());
        }
        // ext_list
        List<String> extList = (List<String>) parsedResponse.get("ext_list");

        // Validation runs before saveProductImpl writes anything, so a conflicting path throws
        // ControllerException before any product, URL or locale row is inserted.
        validateProductInfo(productEntity, urlList, docrootList);

        // The raw docroot object is passed instead of docrootList, so saveProductImpl repeats the
        // same list conversion on its own.
        saveProductImpl(productEntity, urlList, localeList, docroot, extList);

        // Read back from the entity after saveProductImpl has called productLogic.save on it, so
        // it reflects whatever ID that save left on the entity.
        return productEntity.getProductId();
    }

    /**
     * @param productEntity 登録対象のプロダクトEntity
     * @param urlList       URLのリスト
     * @param docrootList   ドキュメントルートのリスト
     */
    public void validateProductInfo(ProductEntity productEntity, List<Map<String, String>> urlList,
            List<String> docrootList) {
        // APIのURLを取得
        String apiUrl = productEntity.getApiUrl();
        // Every stored product is scanned, including the one being updated, and the ID comparison
        // below is what stops a product from clashing with itself.
        List<ProductEntity> productEntityList = productLogic.getAll();

        String apiPath = URLUtil.getPath(apiUrl);
        // APIのパスをチェック
        // 同じAPIパスのプロダクトは一個だけしか登録できない
        for (ProductEntity entity : productEntityList) {
            // The comparison ignores case, so "/App/api" and "/app/API" count as the same path and
            // are rejected unless both belong to the same product ID.
            if (apiPath.equalsIgnoreCase(entity.getApiPath())
                    && !BigDecimalUtil.equals(entity.getProductId(), productEntity.getProductId())) {
                throw new ControllerException(ErrorCode.PRODUCT_ALREADY_EXISTS);
            }
        }

        // 登録済みのURL情報の取得
        List<UrlEntity> urlEntityList = urlLogic.getAllOrderByPathLength();
        // urlList の URLがすでにプロダクトとして登録済みか、
        // もしくは、ルートやログインURLと重複していないか、をチェックする
        for (Map<String, String> url : urlList) {
            // Appending "/" to both sides makes the prefix test match on whole path segments:
            // "/app" and "/application" become "/app/" and "/application/", which do not conflict,
            // while "/app" and "/app/sub" do.
            String targetPath = url.get("url").toLowerCase() + "/";

            for (UrlEntity urlEntity : urlEntityList) {
                // 既存パスをチェック
                String registeredPath = urlEntity.getPath().toLowerCase() + "/";
                // The prefix test runs in both directions, so a stored path nested inside the new
                // one and a new path nested inside a stored one are both rejected.
                if (registeredPath.startsWith(targetPath) || targetPath.startsWith(registeredPath)) {
                    // 重複パスであるプロダクトがすでに登録されている
                    throw new ControllerException(ErrorCode.DUPLEX_PRODUCT_PATH);
                }
            }
            // "//" is what the root path "/" becomes after the slash is appended, and paths under
            // the login URL are also refused because that prefix is served by this client.
            if ("//".equals(targetPath) || targetPath.startsWith(relayClientProperties.LOGIN_URL)) {
                // サーバーが入っているドメインのルートにアクセスすると
                // ログインページが出るのでドキュメントルート同士のチェックをする
                throw new ControllerException(ErrorCode.DUPLEX_PRODUCT_PATH);
            }
        }

        // docRootList の URLがすでにプロダクトとして登録済みか
        // もしくは、ルートやログインURLと重複していないか、をチェックする
        for (String path : docrootList) {
            // Docroots are normalized the same way as application URLs, lowercased with a trailing
            // slash, before the same two-way prefix test.
            String targetPath = path.toLowerCase() + "/";
            // The host comes from this product's API URL and is the same for every docroot, so it
            // is only the comparison value for the overlap check below.
            String targetHost = URLUtil.getHost(apiUrl);
            for (UrlEntity urlEntity : urlEntityList) {
                // 既存パスをチェック
                String registeredPath = urlEntity.getPath().toLowerCase() + "/";
                // Unlike application URLs, an overlapping docroot is tolerated when the stored URL
                // is linked to a product whose API host matches this one, while an overlap with no
                // product link or with another host is rejected.
                if (registeredPath.startsWith(targetPath) || targetPath.startsWith(registeredPath)) {
                    // アプリケーションのホスト名と、登録されているアプリケーションのホスト名が同じか確認
                    ProductUrlEntity registeredDocroot = productUrlLogic.getByUrlId(urlEntity.getUrlId());
                    if (registeredDocroot != null) {
                        String registeredProductHost =
                                URLUtil.getHost(registeredDocroot.getProductEntity().getApiHost());
                        // Hosts are compared ignoring case, and continue skips only this stored
                        // URL, so the remaining stored URLs are still checked against the same
                        // docroot.
                        if (registeredProductHost.equalsIgnoreCase(targetHost)) {
                            // アプリケーションが同じサーバーに存在するならOK
                            continue;
                        }
                    }
                    // 重複パスであるプロダクトがすでに登録されている
                    throw new ControllerException(ErrorCode.DUPLEX_PRODUCT_PATH);
                }
            }
            if ("//".equals(targetPath) || targetPath.startsWith(relayClientProperties.LOGIN_URL)) {
                // サーバーが入っているドメインのルートにアクセスすると
                // ログインページが出るのでドキュメントルート同士のチェックをする
                throw new ControllerException(ErrorCode.DUPLEX_PRODUCT_PATH);
            }
        }
    }

    /**
     * todo: トランザクション!!!!!!!!!!!
     */
    private void saveProductImpl(ProductEntity productEntity, List<Map<String, String>> urlList,
            List<String> localeList, Object docroot, List<String> extList) {

        /////////////////////
        // プロダクトの登録
        /////////////////////
        productLogic.save(productEntity);

        //////////////////////////
        // urlList/localeList/docrootの関係を登録
        // 【メモ】
        // docroot は文字列の場合と配列の場合がある
        /////////////////////////

        // urlList
        for (Map<String, String> url : urlList) {
            // アプリケーションのURLをURLテーブルに登録
            UrlEntity urlEntity = new UrlEntity();
            // Each application URL gets its own URL row of the APPLICATION type with no FQDN, plus
            // a product link carrying browser type, session name, app version and top page.
            urlEntity.setUrlTypeId(UrlEntity.APPLICATION);
            urlEntity.setPath(url.get("url"));
            urlEntity.setFqdn(null);
            urlLogic.insert(urlEntity);

            // 登録したURLとプロダクトの関係を登録
            ProductUrlEntity productUrlEntity = new ProductUrlEntity();
            // Both the product and the URL row must be set before discoveryAccessUrl runs, because
            // it reads the API host and the application path through this link.
            productUrlEntity.setProductEntity(productEntity);
            productUrlEntity.setUrlEntity(urlEntity);
            // プロダクトエンティティの登録
            productUrlEntity.setProductEntity(productEntity);
            // ブラウザタイプ
            productUrlEntity.setBrowserType(new BigDecimal(url.get("browsertype")));
            // セッション名
            productUrlEntity.setSessionName(url.get("sessionname"));
            // アプリのバージョン番号
            productUrlEntity.setAppver(url.get("appver"));
            // トップページのURL
            productUrlEntity.setTopPageUrl(discoveryAccessUrl(url.get("top_page_url"), productUrlEntity));
            // browsertype was parsed with new BigDecimal above, so a missing or non-numeric value
            // throws before this insert, after the URL row has already been inserted.
            productUrlLogic.insert(productUrlEntity);
        }

        // localeList
        for (String locale : localeList) {
            // One locale row is inserted per entry as given, so a locale that appears twice in
            // locale_list is stored twice.
            ProductLocaleEntity productLocaleEntity = new ProductLocaleEntity();
            productLocaleEntity.setProductEntity(productEntity);
            productLocaleEntity.setLocale(locale);
            productLocaleLogic.insert(productLocaleEntity);
        }

        // docroot
        List<String> docrootList;
        // The same conversion as in saveProduct, so a single docroot string is stored as one
        // DOCROOT URL.
        if (docroot instanceof List) {
            docrootList = (List<String>) docroot;
        } else {
            docrootList = ListUtil.asList(docroot.toString());
        }
        for (String path : docrootList) {
            // ドキュメントルートのURLをURLテーブルに登録
            UrlEntity urlEntity = new UrlEntity();
            // Docroot URLs are typed DOCROOT and their product links carry only the product and
            // the URL, with no browser type, session name or top page.
            urlEntity.setUrlTypeId(UrlEntity.DOCROOT);
            urlEntity.setPath(path);
            urlEntity.setFqdn(null);
            urlLogic.insert(urlEntity);

            // 登録したURLとプロダクトの関係を登録
            ProductUrlEntity productUrlEntity = new ProductUrlEntity();
            productUrlEntity.setProductEntity(productEntity);
            productUrlEntity.setUrlEntity(urlEntity);
            productUrlLogic.insert(productUrlEntity);

            // ext_listを登録
            for (String ext : extList) {
                // Every extension in ext_list is attached to each docroot URL, so two docroots and
                // three extensions give six extension rows.
                ExtensionEntity extensionEntity = new ExtensionEntity();
                extensionEntity.setUrlEntity(urlEntity);
                extensionEntity.setExtensionName(ext);
                extensionLogic.insert(extensionEntity);
            }
        }
    }

    // トップページとしてアクセスできるURLを探す（見つからなければアプリケーションのパス）
    private String discoveryAccessUrl(String topPageUrl, ProductUrlEntity application) {
        String applicationPath = application.getUrlEntity().getPath();

        // The HTTP client bean is looked up by name on every call and is shared by all probes in
        // this call.
        HttpClient httpClient = (HttpClient) SpringUtil.getBean("httpClientForProductAccess");
        try {
            // Each probe URL is the API host string concatenated directly with a path.
            String host = application.getProductEntity().getApiHost();
            // Candidates are tried in this order: the reported top page, then the application path
            // itself, then each configured suffix appended to the application path, and the first
            // one that answers 200 is kept.
            if (!Strings.isNullOrEmpty(topPageUrl)
                    && canAccess(host + topPageUrl, httpClient)) {
                return topPageUrl;
            }
            if (canAccess(host + applicationPath, httpClient)) {
                return applicationPath;
            }
            String discoveryPath = relayClientProperties.TOP_PAGE_URL;
            if (!Strings.isNullOrEmpty(discoveryPath)) {
                // For example, a TOP_PAGE_URL of "index.html, top.html" is split on commas and
                // trimmed, so applicationPath + "index.html" is probed and then applicationPath +
                // "top.html".
                for (String discovery : discoveryPath.split(",")) {
                    String path = applicationPath + discovery.trim();
                    if (canAccess(host + path, httpClient)) {
                        return path;
                    }
                }
                return applicationPath;
            }
            return applicationPath;
        } catch (Exception e) {
            // Any exception from the bean lookup or from a probe falls back to the application
            // path, so an unreachable product still gets a top page value instead of failing
            // registration.
            logger.warn("error in discoveryAccessUrl", e);
            return applicationPath;
        }
    }

    private boolean canAccess(String target, HttpClient httpClient) {
        // Only status code 200 counts as accessible, and any other code returned by execute makes
        // the candidate be skipped.
        return httpClient.execute(target).getStatusCode() == 200;
    }
}
