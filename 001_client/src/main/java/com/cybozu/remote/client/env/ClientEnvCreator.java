/*
 * Builds a ClientEnv snapshot of this client's environment. The snapshot holds the remote ID,
 * proxy use, OS details, personal certificate count, registered products, the mobile product,
 * certificate expiry and selected configuration properties. create() is the only public entry
 * point, and it fills the snapshot by calling the private helpers in a fixed order. Those helpers
 * read from the injected config and logic beans, JVM system properties, distribution release files
 * and the keystore. Only the certificate expiry step is guarded; an exception from any other
 * helper leaves create().
 */
package com.cybozu.remote.client.env;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.db.entity.ExtensionEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.MobileProductLocaleEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductLocaleEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.db.logic.CertificateLogic;
import com.cybozu.remote.client.db.logic.ExtensionLogic;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.ProductLocaleLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.util.CertificateUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.stereotype.Component;

/**
 * クライアント環境記録情報を作成する.
 */
@Component
public class ClientEnvCreator {

    /**
     * Used only to record a failure while reading the certificate expiry date.
     */
    private static final Logger log = LoggerFactory.getLogger(ClientEnvCreator.class);

    /** 各ディストリビューションのリリースファイルのパス. */
    private static final List<String> RELEASE_FILE_PATHS = Arrays.asList("/etc/redhat-release", "/etc/turbolinux-release");

    /** Remote server 通信用の Config class. */
    @Autowired
    private RelayClientConfig relayClientConfig;

    /** properties 読み込みクラス. */
    @Autowired
    private PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer;

    /** {@link CertificateLogic}. */
    @Autowired
    private CertificateLogic certificateLogic;

    /** {@link ProductLogic}. */
    @Autowired
    private ProductLogic productLogic;

    /** {@link ProductUrlLogic}. */
    @Autowired
    private ProductUrlLogic productUrlLogic;

    /** {@link ExtensionLogic}. */
    @Autowired
    private ExtensionLogic extensionLogic;

    /** {@link ProductLocaleLogic}. */
    @Autowired
    private ProductLocaleLogic productLocaleLogic;

    /** {@link MobileProductLogic}. */
    @Autowired
    private MobileProductLogic mobileProductLogic;

    /** 出力するプロパティのキー一覧. */
    private static final List<String> PROPERTY_KEY_NAMES = new ImmutableList.Builder<String>()
            .add("ServerAddress")
            .add("ServerPort")
            .add("TimeOutSec")
            .add("DispatcherWorkerThreadCount")
            .add("SupportURL")
            .add("RegistServiceName")
            .add("ResourceCheckSec")
            .add("WorkerWaitTime")
            .add("ResponseQueueSize")
            .add("RequestTimeoutSec")
            .add("SslHandshakeTimeoutSec")
            .add("DownloadChunkInterval")
            .add("DownloadChunkDelayTime")
            .add("HttpClientRetryCount")
            .add("DownloadCertUrl")
            .add("DownloadCertTimeout")
            .add("ReconnectIntarvalSec")
            .add("CybozuNewsUrl")
            .add("LoginUrl")
            .add("UpdateLastLoginSpan")
            .add("UpdateLastAccessSpan")
            .add("AppDir")
            .add("TopPageUrl")
            .add("SsoCookie")
            .add("SetReferer")
            .add("ChunkBufferSize")
            .add("TempFileRepositoryPath")
            .add("TempFileRepositorySizeThreshold")
            .add("IssueTrialLicense")
            .add("RequestWriteDelayTime")
            .add("RequestSendDelayTime")
            .add("ResourceCacheIntervalSec")
            .add("SecuritySyncIntervalMinutes")
            .add("HttpElementCharset")
            .add("IdleConnectionTimeout")
            .add("IssuePersonalCertUrl")
            .add("RemoteAccessHost")
            .add("ActiveSessionTimeoutInMinutes")
            .add("InvalidSessionTimeoutInMinutes")
            .add("ProhibitedBrowserList")
            .add("MaxDisplayNumberOfItemsInList")
            .add("EnableUnmanagedKunai")
            .add("ReadingTimeoutSec")
            .add("WriteBackTimeoutSec")
            .add("RewriteReferer")
            .add("HttpDefaultCharset")
            .add("ConvertibleMimeType")
            .add("ConversionBufferSize")
            .add("ReplacePattern")
            .add("MaxMatchingLength")
            .add("SocketTimeoutSec")
            .add("WorkerClientMaxTotalConnections")
            .add("WorkerClientConnectionsPerHost")
            .add("WorkerClientConnectionTimeoutMillis")
            .add("WorkerClientSocketTimeoutMillis")
            .add("WorkerClientIdleConnectionTimeout")
            .add("ApiClientMaxTotalConnections")
            .add("ApiClientConnectionsPerHost")
            .add("ApiClientConnectionTimeoutMillis")
            .add("ApiClientSocketTimeoutMillis")
            .add("ApiClientIdleConnectionTimeout")
            .build();

    /**
     * クライアント環境記録情報を作成する.
     *
     * @return クライアント環境記録情報
     */
    @Transactional
    public ClientEnv create() {
        // When called through the Spring proxy, the @Transactional annotation on this method lets
        // all the DB-backed helpers below read within one transaction.
        ClientEnv clientEnv = new ClientEnv();
        clientEnv.setRemoteId(relayClientConfig.getRemoteId());
        clientEnv.setOs(createOS());
        clientEnv.setUseProxy(relayClientConfig.useProxy());
        clientEnv.setPersonalCertificateCount(getPersonalCertificateCount());
        clientEnv.setProducts(createProducts());
        clientEnv.setMobileProduct(createMobileProduct());
        // The expiry read is the only step whose checked exceptions are caught; on failure just
        // e.toString() is logged, and the expiry keeps the ClientEnv default while the remaining
        // fields are still filled.
        try {
            clientEnv.setCertificateExpire(readCertificateExpireDate());
        } catch (Exception e) {
            log.error(e.toString());
        }
        clientEnv.setProperties(getProperties());
        return clientEnv;
    }

    /**
     * プロパティの一覧を取得します.
     *
     * @return プロパティの一覧.
     */
    private Map<String, String> getProperties() {
        // Walks every applied property source in iteration order and copies each listed key that
        // is present and non-empty as text; a later source overwrites an earlier one, so if two
        // sources give ServerPort as 443 and then 8443, the map holds 8443.
        Map<String, String> properties = new HashMap<String, String>();
        propertySourcesPlaceholderConfigurer.getAppliedPropertySources()
                .forEach(propertySource -> {
                    for (String key : PROPERTY_KEY_NAMES) {
                        // String.valueOf turns a null value into the text "null", which is not
                        // empty, so such a key is still recorded; keys found in no source are left
                        // out of the map entirely rather than mapped to an empty string.
                        if (propertySource.containsProperty(key)
                                && !Strings.isNullOrEmpty(String.valueOf(propertySource.getProperty(key)))) {
                            properties.put(key, String.valueOf(propertySource.getProperty(key)));
                        }
                    }
                });
        return properties;
    }

    /**
     * OS情報を取得します.
     *
     * @return OS 情報
     */
    private static OS createOS() {
        // Name and architecture come from JVM system properties; the distribution is only looked
        // up when os.name equals "linux" ignoring case, and it stays unset on every other OS.
        OS os = new OS();
        String name = System.getProperty("os.name");
        os.setName(name);
        os.setArch(System.getProperty("os.arch"));
        if ("linux".equalsIgnoreCase(name)) {
            os.setDistribution(readReleaseFile());
        }
        return os;
    }

    /**
     * ディストリビューションのリリースファイルの内容を読み出します.
     *
     * @return ディストリビューションのリリースファイルの内容
     */
    private static String readReleaseFile() {
        // Tries the release files in list order and returns the full contents of the first one
        // that reads without IOException, decoded with the platform default charset; if only the
        // second file exists, the first read fails and the second file's text is returned, and
        // null is returned when neither can be read.
        for (String releaseFilePath : RELEASE_FILE_PATHS) {
            try {
                return new String(Files.readAllBytes(Paths.get(releaseFilePath)));
            } catch (IOException e) {
                continue;
            }
        }
        return null;
    }

    /**
     * 証明書の有効期限を取得します.
     *
     * @return 証明書の有効期限
     */
    private Date readCertificateExpireDate() throws KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException {
        // The file name is appended to RemoteEnv.getConfigPath() with no separator added; if no
        // such file exists, null is returned before any keystore is loaded.
        File certificateFile = new File(RemoteEnv.getConfigPath() + "user.pfx");
        if (!certificateFile.exists()) {
            return null;
        }
        KeyStore keyStore = CertificateUtil.loadKeyStore(relayClientConfig.getCertificatePassword());
        // Aliases are visited in the keystore's enumeration order; the first alias whose chain has
        // a non-null final entry decides the result, so for a chain of user, intermediate and root
        // certificates the root's notAfter date is returned, and null is returned when no alias
        // yields one.
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Certificate[] certs = keyStore.getCertificateChain(alias);
            X509Certificate caCert = (X509Certificate) certs[certs.length - 1];
            if (caCert != null) {
                return caCert.getNotAfter();
            }
        }
        return null;
    }

    /**
     * DB に登録済の個人証明書数を取得します.
     *
     * @return DB に登録済の個人証明書数
     */
    private int getPersonalCertificateCount() {
        return certificateLogic.getCount();
    }

    /**
     * DB に登録済の {@link Product} 情報を取得します.
     *
     * @return DB に登録済の {@link Product} のリスト.
     */
    private List<Product> createProducts() {
        // One Product per entity, in the creation-timestamp order given by ProductLogic; with no
        // products registered, the result is an empty list.
        List<Product> products = new ArrayList<Product>();
        for (ProductEntity productEntity : productLogic.getAllOrderByCreateTimestamp()) {
            products.add(convertToProduct(productEntity));
        }
        return products;
    }

    /**
     * {@link ProductEntity} を {@link Product} に変換します
     *
     * @param productEntity DB上の製品エンティティ
     * @return　クライアント環境に記録するため作成したProductオブジェクト
     */
    private Product convertToProduct(ProductEntity productEntity) {
        Product product = new Product();
        product.setName(productEntity.getProductName());
        // An empty version string is stored as null, so blank and missing versions look the same
        // in the snapshot.
        product.setVersion(Strings.emptyToNull(productEntity.getProductVersion()));
        product.setApiVersion(productEntity.getApiVersion());
        product.setApiUrl(productEntity.getApiUrl());
        product.setCharset(productEntity.getCharset());
        product.setCurrentLocale(productEntity.getCurrentLocale());
        // getUserCount fetches the whole per-product user map again for every product converted.
        product.setUserCount(getUserCount(productEntity.getProductId()));
        product.setThirdParty(ProductType.findById(productEntity.getProductType()).isThirdParty());
        List<String> paths = new ArrayList<String>();
        List<String> documentRoots = new ArrayList<String>();
        // LinkedHashSet drops extension names repeated across document roots but keeps first-seen
        // order; roots with cgi, exe and exe, pl give cgi, exe, pl.
        Set<String> extensions = new LinkedHashSet<String>();
        for (ProductUrlEntity productUrlEntity : productUrlLogic.getListByProductId(productEntity.getProductId())) {
            // URLs whose type id compares equal to UrlEntity.DOCROOT count as document roots and
            // also contribute their registered extensions; every other URL goes to paths.
            if (UrlEntity.DOCROOT.compareTo(productUrlEntity.getUrlEntity().getUrlTypeId()) == 0) {
                // ドキュメントルートの場合
                documentRoots.add(productUrlEntity.getUrlEntity().getPath());
                for (ExtensionEntity extensionEntity : extensionLogic.getListByUrlId(productUrlEntity.getUrlId())) {
                    extensions.add(extensionEntity.getExtensionName());
                }
            } else {
                // ドキュメントルート以外の場合
                String path = Joiner.on(" ")
                        .skipNulls()
                        .join(productUrlEntity.getUrlEntity().getPath(), productUrlEntity.getAppver());
                paths.add(path);
            }
        }
        product.setPaths(paths);
        product.setDocumentRoots(documentRoots);
        // The de-duplicated extension set is copied into a list to match the setter's List type.
        product.setExtensions(new ArrayList<String>(extensions));
        List<String> localeList = new ArrayList<String>();
        // Locales keep the order returned by ProductLocaleLogic; with no rows the product gets an
        // empty list.
        for (ProductLocaleEntity productLocaleEntity : productLocaleLogic.getListByProductId(productEntity.getProductId())) {
            localeList.add(productLocaleEntity.getLocale());
        }
        product.setLocales(localeList);
        return product;
    }

    /**
     * 各製品ごとのユーザー数を取得します.
     *
     * @param productId 製品 ID
     * @return ユーザー数
     */
    private Integer getUserCount(BigDecimal productId) {
        // A product missing from the map yields null rather than 0, so "no count available" stays
        // distinct from a count of zero users.
        Map<BigDecimal, Integer> userMap = productLogic.getUserCountOfEachCybozuProduct();
        if (userMap.containsKey(productId)) {
            return userMap.get(productId);
        }
        return null;
    }

    /**
     * Mobile 情報を {@link MobileProduct} で保持して返します.
     *
     * @return {@link MobileProduct} オブジェクト.
     */
    private MobileProduct createMobileProduct() {
        MobileProductEntity mobileProductEntity = mobileProductLogic.getMobileProduct();
        MobileProduct mobileProduct = new MobileProduct();
        // With no mobile product registered, an empty MobileProduct is returned instead of null,
        // so the caller always gets an object.
        if (mobileProductEntity == null) {
            return mobileProduct;
        }
        mobileProduct.setName(mobileProductEntity.getProductName());
        mobileProduct.setVersion(mobileProductEntity.getProductVersion());
        mobileProduct.setApiUrl(mobileProductEntity.getApiUrl());
        mobileProduct.setApiVersion(mobileProductEntity.getApiVersion());
        mobileProduct.setCharset(mobileProductEntity.getCharset());
        mobileProduct.setCurrentLocale(mobileProductEntity.getCurrentLocale());
        // Paths always hold exactly one entry, the WSDL path, even when that value is null.
        mobileProduct.setPaths(Collections.singletonList(mobileProductEntity.getWsdlPath()));
        List<String> localeList = new ArrayList<String>();
        for (MobileProductLocaleEntity mobileProductLocaleEntity : mobileProductEntity.getMobileProductLocaleEntities()) {
            localeList.add(mobileProductLocaleEntity.getLocale());
        }
        mobileProduct.setLocales(localeList);
        // A null user collection counts as 0 users; otherwise the count is the size of the
        // collection.
        mobileProduct.setUserCount(mobileProductEntity.getMobileUserEntities() == null ? 0 : mobileProductEntity.getMobileUserEntities().size());
        return mobileProduct;
    }

}
