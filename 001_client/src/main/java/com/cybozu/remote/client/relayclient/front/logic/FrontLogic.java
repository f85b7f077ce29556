/*
 * Resolves a request path to the URL it is forwarded to, and answers the user, certificate and
 * product access checks, reading only from the in-memory lists and maps held by DBCache.
 * searchMappingUrl first asks searchMappingUrlEntity for the first URL entity whose path is a
 * case-insensitive prefix of the request path. It then branches on that entity's URL type:
 * application and document-root entries prefix the path with the linked product's API host, and
 * document-root entries must also pass the extension check. Other entries prefix the path with the
 * entity's own FQDN. The certificate checks each look the certificate up by UUID, and the two
 * update methods pass straight through to ProductUserLogic and CertificateLogic.
 */
package com.cybozu.remote.client.relayclient.front.logic;

import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.db.logic.CertificateLogic;
import com.cybozu.remote.client.db.logic.ProductUserLogic;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;
import com.cybozu.remote.common.license.LicenseUtil;
import com.google.common.base.Strings;

import jakarta.transaction.Transactional;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component()
@Transactional
public class FrontLogic {

	private Logger log = LoggerFactory.getLogger(FrontLogic.class);

	@Autowired
	private DBCache dbCache;

	@Autowired
	private ProductUserLogic productUserLogic;

	@Autowired
	private CertificateLogic certificateLogic;

	/**
	 * パスに対応する転送先URLを返す
	 * @param path
	 * @return 転送先URL。対応するものがない場合はnull
	 */
	public String searchMappingUrl(String path) {
		// Null here means the path was empty or no mapping prefix matched, so there is nothing to
		// forward to.
		UrlEntity urlEntity = searchMappingUrlEntity(path);
		if (urlEntity == null) {
			return null;
		}

		// BigDecimal.compareTo ignores scale, so a type ID stored as 1.0 still matches a constant
		// of 1, which equals would not.
		if (UrlEntity.APPLICATION.compareTo(urlEntity.getUrlTypeId()) == 0) { // アプリケーション
			ProductUrlEntity productUrlEntity = getProductUrlEntityByUrlId(urlEntity.getUrlId());
			if (productUrlEntity == null) {
				return null;
			}
			// The request path is appended unchanged, so API host H and path "/g/index" give H +
			// "/g/index".
			return productUrlEntity.getProductEntity().getApiHost() + path;

		} else if (UrlEntity.DOCROOT.compareTo(urlEntity.getUrlTypeId()) == 0) { // ドキュメントルート
			ProductUrlEntity productUrlEntity = getProductUrlEntityByUrlId(urlEntity.getUrlId());
			if (productUrlEntity == null) {
				return null;
			}

			String result = productUrlEntity.getProductEntity().getApiHost() + path;

			// The check runs on the composed URL so that URL.getPath can drop any query string
			// before the extension is compared.
			if (!isAccessibleExtension(result, urlEntity.getUrlId())) {
				return null;
			}
			return result;

		} else if (UrlEntity.OTHER.compareTo(urlEntity.getUrlTypeId()) == 0) { // その他
			// Other-type entries need no product link and skip the extension check.
			return urlEntity.getFqdn() + path;

		} else {
			return null;
		}
	}

	/**
	 * URLからマッピングされたエンティティを取得する
	 *
	 * @param path URL の Path 部分
	 * @return
	 */
	public UrlEntity searchMappingUrlEntity(String path) {
		// 大文字小文字を区別をしない
		// アクセスされたパス名に対して、パス名の前方一致で検索を行い、マッチしたものを返す
		if (Strings.isNullOrEmpty(path)) {
			return null;
		}

		// The first match wins, so list order decides overlapping prefixes: with "/a" listed
		// before "/abc", the path "/ABC/x" maps to "/a".
		for (UrlEntity urlEntity : dbCache.getUrlEntityList()) {
			if (path.toLowerCase().startsWith(urlEntity.getPath().toLowerCase())) {
				return urlEntity;
			}
		}
		return null;
	}

	/**
	 * アクセスポリシーに従い、アクセス可能な拡張子かどうかを判定する
	 *
	 * @param url 接続先のURL
	 * @param urlId アクセスするURLパターンのID
	 * @return アクセスできる場合はtrue
	 */
	private boolean isAccessibleExtension(String url, BigDecimal urlId) {
		try {
			// getPath excludes the query, so ".../doc/a.pdf?x=1" is checked as "/doc/a.pdf".
			String accessPath = new URL(url).getPath();
			Set<String> extensionNameSet = dbCache.getExtensionMap().get(urlId);
			// A URL ID with no extension set denies every file, not just unknown ones.
			if (extensionNameSet == null) {
				return false;
			}
			for (String extensionName : extensionNameSet) {
				// The leading dot means "html" matches "/x.HTML" but not "/xhtml"; both sides are
				// lower-cased.
				if (accessPath.toLowerCase().endsWith("."+extensionName.toLowerCase())) {
					return true;
				}
			}
			return false;

		} catch (MalformedURLException e) {
			// A URL that cannot be parsed is logged and treated as not accessible.
			log.warn(new RemoteRuntimeException(e).getStackTraceAsString());
			return false;
		}
	}

	/**
	 * A linear scan that returns the first entry whose URL ID compares equal regardless of scale,
	 * or null when there is none.
	 */
	public ProductUrlEntity getProductUrlEntityByUrlId(BigDecimal urlId) {
		for (ProductUrlEntity productUrlEntity : dbCache.getProductUrlEntityList()) {
			if (productUrlEntity.getUrlId().compareTo(urlId) == 0) {
				return productUrlEntity;
			}
		}
		return null;
	}

	/**
	 * Returns an empty list rather than null when no entry has the given type.
	 */
	public List<ProductUrlEntity> getProductUrlEntityListByUrlTypeId(BigDecimal urlTypeId) {
		List<ProductUrlEntity> result = new ArrayList<>();
		for (ProductUrlEntity productUrlEntity : dbCache.getProductUrlEntityList()) {
			if (productUrlEntity.getUrlEntity().getUrlTypeId().compareTo(urlTypeId) == 0) {
				result.add(productUrlEntity);
			}
		}
		return result;
	}

	public void updateLatestLoginTimestampTx(BigDecimal productId, String userId, Timestamp lastLoginTimestamp) {
		productUserLogic.updateLastAccessTimestamp(productId, userId, lastLoginTimestamp);
	}

	public void updateCertificateLatestAccessTimestamp(String uuid, Timestamp lastAccessTimestamp) {
		certificateLogic.updateLastAccessTimestamp(uuid, lastAccessTimestamp);
	}

	/**
	 * ユーザの利用可否判定
	 * @param productId
	 * @param userId
	 * @return
	 */
	public boolean isAvailableUserId(BigDecimal productId, String userId) {
		Set<String> userIdSet = dbCache.getUserIdMapOfEachProduct().get(productId);
		// An unknown product yields false, and the user ID must match exactly, case included.
		return userIdSet != null && userIdSet.contains(userId);
	}

	public ProductUrlEntity getProductUrlEntityByProductUrlId(BigDecimal productUrlId) {
		for (ProductUrlEntity productUrlEntity : dbCache.getProductUrlEntityList()) {
			if (productUrlEntity.getProductUrlId().compareTo(productUrlId) == 0) {
				return productUrlEntity;
			}
		}
		return null;
	}

	/**
	 * 証明書が存在するかを判定する
	 * @param uuid
	 */
	public boolean isCertificateExists(String uuid) {
		// A blank UUID never exists, so there is no map lookup for it.
		if (Strings.isNullOrEmpty(uuid)) {
			return false;
		}

		CertificateEntity certificateEntity = dbCache.getCertificateEntityMapOfEachUuid().get(uuid);
		return certificateEntity != null;
	}

	/**
	 * 無効な証明書かを判定する
	 * @param uuid
	 * @return
	 */
	public boolean isCertificateInvalid(String uuid) {
		// Blank or unknown UUIDs count as invalid, the opposite default from isCertificateExists.
		if (Strings.isNullOrEmpty(uuid)) {
			return true;
		}
		CertificateEntity certificateEntity = dbCache.getCertificateEntityMapOfEachUuid().get(uuid);
		if (certificateEntity == null) {
			return true;
		}
		return certificateEntity.getIsInvalid();
	}

	/**
	 * 証明書の期限が切れているかを判定する
	 * @param uuid
	 * @return
	 */
	public boolean isCertificateExpired(String uuid) {
		if (Strings.isNullOrEmpty(uuid)) {
			return true;
		}

		CertificateEntity certificateEntity = dbCache.getCertificateEntityMapOfEachUuid().get(uuid);
		if (certificateEntity == null) {
			return true;
		}

		// The expiry rule itself belongs to LicenseUtil; an unknown certificate has already
		// counted as expired above.
		return LicenseUtil.isExpired(certificateEntity.getExpireTimestamp());
	}

	/**
	 * 利用可能製品かを判定する
	 * @param productId
	 */
	public boolean isAccessibleProductForCertificate(String uuid, BigDecimal productId) {

		if (Strings.isNullOrEmpty(uuid)) {
			return false;
		}
		CertificateEntity certificateEntity = dbCache.getCertificateEntityMapOfEachUuid().get(uuid);
		if (certificateEntity == null) {
			return false;
		}

		// There are two lookups, UUID to certificate and then certificate ID to product IDs,
		// because the accessible-product map is keyed by certificate ID, not UUID.
		Set<BigDecimal> accessibleProductIdSet = dbCache.getAccessibleProductIdMapByCertificateId().get(certificateEntity.getCertificateId());
		if (accessibleProductIdSet == null) {
			return false;
		}
		return accessibleProductIdSet.contains(productId);
	}

	/**
	 * 携帯証明書のアクセスキーとMagic Wordを「/アクセスキー/Magic Word」の形式で取得する
	 * @param uuid
	 * @return
	 */
	public String getCellularAccessKeyAndMagicWord(String uuid) {

		if (Strings.isNullOrEmpty(uuid)) {
			return null;
		}
		CertificateEntity certificateEntity = dbCache.getCertificateEntityMapOfEachUuid().get(uuid);
		if (certificateEntity == null) {
			return null;
		}

		// Access key K and magic word M give "/K/M"; the values are joined as stored, without any
		// encoding.
		return "/" + certificateEntity.getCellularAccessKey() + "/" + certificateEntity.getCellularMagicWord();
	}
}
