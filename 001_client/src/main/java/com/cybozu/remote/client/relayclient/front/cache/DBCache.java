/*
 * Keeps an in-memory copy of product, URL, extension, portal URL and certificate data read through
 * the db logic beans. Each reload method loads everything into local variables first and only then
 * swaps the field references inside synchronized(this). Every getter locks the same monitor, so a
 * reader sees each group as either wholly old or wholly new. Fields stay null until the first
 * reload, and getters return the cached collections themselves.
 */
package com.cybozu.remote.client.relayclient.front.cache;

import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.entity.ExtensionEntity;
import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.db.logic.CertificateLogic;
import com.cybozu.remote.client.db.logic.ExtensionLogic;
import com.cybozu.remote.client.db.logic.PortalProductUrlLogic;
import com.cybozu.remote.client.db.logic.ProductCertificateLogic;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.db.logic.UrlLogic;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DBCache {

    private Logger logger = LoggerFactory.getLogger(DBCache.class);
    @Autowired
    private ProductLogic productLogic;
    @Autowired
    private ProductUrlLogic productUrlLogic;
    @Autowired
    private ProductCertificateLogic productCertificateLogic;
    @Autowired
    private UrlLogic urlLogic;
    @Autowired
    private PortalProductUrlLogic portalProductUrlLogic;
    @Autowired
    private ExtensionLogic extensionLogic;
    @Autowired
    private CertificateLogic certificateLogic;

    /**
     * These six fields form the product group, which only reloadProduct replaces; the two
     * certificate maps below are replaced only by reloadCertificate.
     */
    private List<ProductEntity> productEntityList;
    private List<UrlEntity> urlEntityList;
    private List<ProductUrlEntity> productUrlEntityList;
    private Map<BigDecimal, Set<String>> userIdMapOfEachProduct;
    private Map<BigDecimal, Set<String>> extensionMap;
    private List<PortalProductUrlEntity> portalProductUrlEntityList;
    /**
     * Keyed by certificate UUID and holding only issued certificates.
     */
    private Map<String, CertificateEntity> certificateEntityMapOfEachUuid;
    private Map<BigDecimal, Set<BigDecimal>> accessibleProductIdMapOfEachCertificateId;

    /**
     * Runs the two reloads one after another under separate lock sections, so a reader in between
     * can see new product data with old certificate data; if reloadProduct throws, certificates
     * are not reloaded.
     */
    public void reloadAll() {
        reloadProduct();
        reloadCertificate();
    }

    public void reloadProduct() {
        logger.trace("START:Reload Product info data cache.");
        // Any exception is wrapped in RemoteRuntimeException; because the swap comes after every
        // load, a failed load leaves the previous cache in place and the END trace is not logged.
        try {
            List<ProductEntity> productEntityList = productLogic.getAll();
            List<ProductUrlEntity> productUrlEntityList = productUrlLogic.getAll();
            List<UrlEntity> urlEntityList = urlLogic.getAllOrderByPathLength();
            Map<BigDecimal, Set<String>> userIdMapOfEachProduct = productLogic.getUserIdMapOfEachProduct();
            List<PortalProductUrlEntity> portalProductUrlEntityList = portalProductUrlLogic
                            .getListByBrowserType(ProductUrlEntity.PC);
            // Built from the freshly loaded URL list, not the cached one, so the extensions match
            // the URLs swapped in alongside them.
            Map<BigDecimal, Set<String>> extensionMap = loadExtensionMap(urlEntityList);
            // Swap in all freshly loaded data together once loading has finished.
            synchronized (this) {
                this.productEntityList = productEntityList;
                this.productUrlEntityList = productUrlEntityList;
                this.urlEntityList = urlEntityList;
                this.userIdMapOfEachProduct = userIdMapOfEachProduct;
                this.portalProductUrlEntityList = portalProductUrlEntityList;
                this.extensionMap = extensionMap;
            }
        } catch (Exception e) {
            throw new RemoteRuntimeException(e);
        }
        logger.trace("END:Reload Product info data cache.");
    }

    /**
     * Maps the id of each URL of type DOCROOT or OTHER to its extension names, with one extension
     * query per such URL; other URL types get no entry, and a matching URL with no extensions maps
     * to an empty set.
     */
    private Map<BigDecimal, Set<String>> loadExtensionMap(List<UrlEntity> urlEntityList) {
        Map<BigDecimal, Set<String>> extensionMap = new HashMap<BigDecimal, Set<String>>();
        for (UrlEntity urlEntity : urlEntityList) {
            // compareTo is used instead of equals so that type ids differing only in BigDecimal
            // scale, such as 1 and 1.00, still count as equal.
            if (UrlEntity.DOCROOT.compareTo(urlEntity.getUrlTypeId()) != 0
                            && UrlEntity.OTHER.compareTo(urlEntity.getUrlTypeId()) != 0) {
                continue;
            }
            BigDecimal urlId = urlEntity.getUrlId();
            Set<String> extensionNameSet = new HashSet<String>();
            for (ExtensionEntity extensionEntity : extensionLogic.getListByUrlId(urlId)) {
                extensionNameSet.add(extensionEntity.getExtensionName());
            }
            // A repeated URL id replaces the earlier set instead of merging with it.
            extensionMap.put(urlId, extensionNameSet);
        }
        return extensionMap;
    }

    public void reloadCertificate() {
        logger.trace("START:Reload Certificate info data cache.");
        try {
            Map<BigDecimal, Set<BigDecimal>> accessibleProductIdMapOfEachCertificateId = productCertificateLogic
                            .getAccessibleProductIdMapOfEachCertificateId();
            Map<String, CertificateEntity> certificateEntityMapOfEachUuid = new HashMap<String, CertificateEntity>();
            for (CertificateEntity certificateEntity : certificateLogic.getByCurrentRemoteIdOrderById()) {
                // Certificates that are not issued are left out; if two issued certificates share
                // a UUID, the one later in the returned list replaces the earlier one.
                if (certificateEntity.isIssued()) {
                    certificateEntityMapOfEachUuid.put(certificateEntity.getUuid(), certificateEntity);
                }
            }
            // Both certificate maps are swapped under one lock, so a reader never pairs the new
            // UUID map with the old product-access map.
            synchronized (this) {
                this.accessibleProductIdMapOfEachCertificateId = accessibleProductIdMapOfEachCertificateId;
                this.certificateEntityMapOfEachUuid = certificateEntityMapOfEachUuid;
            }
        } catch (Exception e) {
            throw new RemoteRuntimeException(e);
        }
        logger.trace("END:Reload Certificate info data cache.");
    }

    /**
     * Returns the cached list itself, or null before the first reload; the monitor makes the most
     * recently swapped reference visible to the calling thread.
     */
    public synchronized List<ProductEntity> getProductEntityList() {
        return productEntityList;
    }

    public synchronized List<UrlEntity> getUrlEntityList() {
        return urlEntityList;
    }

    public synchronized List<ProductUrlEntity> getProductUrlEntityList() {
        return productUrlEntityList;
    }

    public synchronized Map<BigDecimal, Set<String>> getExtensionMap() {
        return extensionMap;
    }

    public synchronized Map<BigDecimal, Set<String>> getUserIdMapOfEachProduct() {
        return userIdMapOfEachProduct;
    }

    public synchronized List<PortalProductUrlEntity> getPortalProductUrlEntityList() {
        return portalProductUrlEntityList;
    }

    /**
     * Returns the map that reloadCertificate stores as accessibleProductIdMapOfEachCertificateId.
     */
    public synchronized Map<BigDecimal, Set<BigDecimal>> getAccessibleProductIdMapByCertificateId() {
        return accessibleProductIdMapOfEachCertificateId;
    }

    public synchronized Map<String, CertificateEntity> getCertificateEntityMapOfEachUuid() {
        return certificateEntityMapOfEachUuid;
    }

}
