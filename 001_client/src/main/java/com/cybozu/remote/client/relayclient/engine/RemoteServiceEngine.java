/*
 * Prepares relayed requests and rewrites responses for the remote-access relay, on top of
 * RelayClientEngineBase. prepare() resolves the incoming path to a product URL and records the
 * remote-facing URL. customizeRequest() and rewriteReferer() then add Referer and host headers
 * using that URL. filteringResponseHeader() and splitSetCookie() rewrite Location and Set-Cookie
 * headers back to the remote host. A static map keyed by product and user buffers last-access
 * times in memory; flushLatestAccessMap() writes them through FrontLogic and empties the map.
 */
package com.cybozu.remote.client.relayclient.engine;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.api.client.Cookie;
import com.cybozu.remote.client.http.SetCookieParser;
import com.cybozu.remote.client.relayclient.exception.InvalidPersonalCertificateException;
import com.cybozu.remote.client.relayclient.exception.InvalidURLException;
import com.cybozu.remote.client.relayclient.exception.RelayClientException;
import com.cybozu.remote.client.relayclient.exception.ServiceUnavailableException;
import com.cybozu.remote.client.relayclient.exception.UnauthenticatedLoginException;
import com.cybozu.remote.client.relayclient.front.cache.DBCache;
import com.cybozu.remote.client.relayclient.front.logic.FrontLogic;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;
import com.cybozu.remote.client.util.BigDecimalUtil;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.client.util.URLUtil;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Strings;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class RemoteServiceEngine extends RelayClientEngineBase {

	protected static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss";
	protected static final String DEFAULT_PORTAL_LOGO = "remote_logo_white260x30.gif";

	protected final String COOKIE_EXPIRE_DATE = "Tue, 01-Jan-1970 00:00:00 GMT";
	
	protected final String COOKIE_NAME_USER = "RemoteServiceUser";
	protected final String COOKIE_NAME_GROUP = "RemoteServiceGroup";

	/**
	 * Group 2 captures the matched host, which rewriteReferer swaps for the product's API host.
	 */
	private static final Pattern REMOTE_URL_PATTERN = Pattern.compile("^http(s)?://(remote2([^ ]+)?.relay-vendor.example)");

	/** ユーザの最新アクセス時間が存在するマップ */
	private static Map<String, Timestamp> latestAccessMap = new ConcurrentHashMap<String, Timestamp>();

	@Autowired
	protected FrontLogic frontLogic;
	
	@Autowired
	protected DBCache dbCache;
	
	@Autowired
	private RelayClientProperties relayClientProperties;

	/** ユーザの最終アクセス日時を記録する */
	protected static void updateLatestAccessTimestamp(BigDecimal productId, String userId) {
		// Only touches the in-memory map; the database is written later by flushLatestAccessMap or
		// the throttled login update.
		updateLatestAccessTimestamp(createLatestAccessKey(productId, userId));
	}

	/**
	 * ユーザの最終ログイン日時(最終アクセス日時)を更新する
	 */
	protected static void updateLatestLoginTimestamp(BigDecimal productId, String userId, Timestamp lastLoginTimestamp) {
		// Exceptions are logged, not rethrown, so a failed database write never fails the caller
		// or stops a flush loop. On failure the map entry is not refreshed either.
		try {
			SpringUtil.getBean(FrontLogic.class).updateLatestLoginTimestampTx(productId, userId, lastLoginTimestamp);
			updateLatestAccessTimestamp(productId, userId);
		} catch (Exception e) {
			log.error(new RemoteRuntimeException(e).getStackTraceAsString());
		}
	}

	private static void updateLatestAccessTimestamp(String key) {
		latestAccessMap.put(key, new Timestamp(System.currentTimeMillis()));
	}

	public static void flushLatestAccessMap() {
		try {
			for (Map.Entry<String, Timestamp> accessEntry : latestAccessMap.entrySet()) {
				// Keys look like productId_userId. The product id is everything before the first
				// underscore, and split with limit 2 keeps any underscores in the user id. For
				// example, "12_alice_b" gives product 12 and user "alice_b".
				BigDecimal productId = BigDecimalUtil.createBigDecimal(accessEntry.getKey().split("_")[0]);
				String userId = accessEntry.getKey().split("_", 2)[1];
				updateLatestLoginTimestamp(productId, userId, accessEntry.getValue());
			}
		} finally {
			// Clearing in finally empties the map even if an entry throws during the write.
			// Accesses recorded after the loop read the map but before this clear are dropped.
			latestAccessMap.clear();
		}
		// Runs only after the login map has been flushed without throwing.
		flushCertificateLastAccessMap();
	}

	protected static boolean shouldBeUpdateLatestLoginTimestamp(BigDecimal productId, String userId) {
		return shouldBeUpdateLatestLoginTimestamp(createLatestAccessKey(productId, userId));
	}

	private static boolean shouldBeUpdateLatestLoginTimestamp(String key) {
		Timestamp latestAccess = latestAccessMap.get(key);
		int span = SpringUtil.getBean(RelayClientProperties.class).UPDATE_LAST_LOGIN_SPAN;
		// True when no access is buffered or the last one is older than UPDATE_LAST_LOGIN_SPAN
		// minutes. With a span of 5, the threshold is 300000 ms.
		return (latestAccess == null || ((System.currentTimeMillis() - latestAccess.getTime()) > (60000 * span)));
	}

	private static String createLatestAccessKey(BigDecimal productId, String userId) {
		return productId + "_" + userId;
	}

	@Override
	public void doLicenseCheck() throws Exception {
		// Remoteのライセンスで判定する.
		LicenseEntity licenseEntity = licenseMap.get(LicenseType.REMOTE.getId());
		// Access depends only on the REMOTE license entry; other license types in licenseMap are
		// ignored here.
		if (licenseEntity == null) {
			throw new ServiceUnavailableException();
		}
	}

	@Override
	public void prepare() throws Exception {
		super.prepare();
		
		String requestPathWithQueryString = remoteRequest.getURI();
		String host = remoteRequest.getHeader("Host");
		// Without a Host header no absolute URL can be built, so the request is rejected before
		// any mapping lookup.
		if (null == host) {
			RelayClientException iue = new InvalidURLException();
			log.warn(requestId
				+ ",RemoteServiceEngine,resolveAccessUrl: invalid URL " + requestPathWithQueryString);
			throw iue;
		}

		// 個人証明書のチェック
		if (remoteRequest.getUuid() != null && !frontLogic.isCertificateExists(remoteRequest.getUuid())) {
			throw new InvalidPersonalCertificateException();
		}
		
		String protocol = getProtocol();
		String reservedLoginPath = relayClientProperties.LOGIN_URL;

		String mappedProductUrlPath = null;

		// The remote id and magic word segment is removed everywhere in the path before lookup, so
		// mapping sees the plain application path.
		if (requestPathWithQueryString.contains(Strings.nullToEmpty(remoteIdAndMagicWord))) {
			requestPathWithQueryString = StringUtils.replace(requestPathWithQueryString, remoteIdAndMagicWord, "");
		}

		// Login paths are served by the relay itself, so the product mapping lookup is skipped for
		// them.
		if(!requestPathWithQueryString.startsWith(reservedLoginPath)){
			mappedProductUrlPath = frontLogic.searchMappingUrl(requestPathWithQueryString);
		}
		
		// The root path and favicon are also answered from the relay's own host, overriding any
		// mapping found.
		if ("/".equals(requestPathWithQueryString)) {
			mappedProductUrlPath = protocol + host + requestPathWithQueryString;
		}

		if (requestPathWithQueryString.startsWith("/favicon.ico")) {
			mappedProductUrlPath = protocol + host + requestPathWithQueryString;
		}
		String loginPath = Strings.nullToEmpty(remoteIdAndMagicWord) + reservedLoginPath;
		if(requestPathWithQueryString.startsWith(reservedLoginPath)){
			mappedProductUrlPath = protocol + host + requestPathWithQueryString;
		}
		else if (requestPathWithQueryString.startsWith(loginPath)) {
			mappedProductUrlPath = protocol + host + requestPathWithQueryString;
		}

		log.debug(" chunkToRemoteRequest url: " + mappedProductUrlPath);
		if (null == mappedProductUrlPath) {
			RelayClientException iue = new InvalidURLException();
			log.warn(requestId
				+ ",ServerDispatcherThread,chunkToRemoteRequest: invalid URL " + requestPathWithQueryString);
			throw iue;
		}
		
		// The remote-facing URL keeps only the path. For example, "/a/b?x=1" on host h gives
		// protocol + h + "/a/b", while the request URL keeps the mapped target with its query.
		String uriExceptQueryString = requestPathWithQueryString.split("\\?")[0];
		remoteRequest.setRequestURL(mappedProductUrlPath);
		remoteRequest.setRemoteRequestURL(protocol + host + uriExceptQueryString);

	}

	@Override
	protected void customizeRequest(CybozuHttpRequest request) {
		if (Strings.isNullOrEmpty(request.getHeaderValue("Referer")) && relayClientProperties.SET_REFERER) {
			URL remoteRequestUrl = URLUtil.createURL(remoteRequest.getRemoteRequestURL());
			StringBuilder referer = new StringBuilder();
			referer.append(remoteRequestUrl.getProtocol());
			referer.append("://").append(remoteRequestUrl.getHost());
			if (remoteRequestUrl.getPort() != -1) {
				referer.append(":").append(remoteRequestUrl.getPort());
			}
			if (!Strings.isNullOrEmpty(remoteIdAndMagicWord)) {
				referer.append(remoteIdAndMagicWord);
			}
			referer.append(remoteRequestUrl.getPath());
			request.addHeader("Referer", referer.toString());
		}
		String referer = request.getHeaderValue("Referer");
		if (!Strings.isNullOrEmpty(referer)) {
			// Applies to client-sent and synthesized Referers alike.
			rewriteReferer(request);
		}
		request.addHeader(X_CYBOZU_REMOTE_HOST, URLUtil.getHost(remoteRequest.getRemoteRequestURL()));
		// A set removes duplicate hosts, because several product URLs can share one API host; each
		// distinct host becomes its own header value.
		Set<String> productHostSet = new HashSet<>();
		for (ProductUrlEntity productUrlEntity : dbCache.getProductUrlEntityList()) {
			productHostSet.add(URLUtil.getHost(productUrlEntity.getProductEntity().getApiHost()));
		}
		// 非AppURL分のDOMAINも保有対象とする.
		for (UrlEntity urlEntity : dbCache.getUrlEntityList()) {
			// URLs of type OTHER are included so their FQDNs are reported alongside application
			// API hosts.
			if (UrlEntity.OTHER.compareTo(urlEntity.getUrlTypeId()) == 0) {
				productHostSet.add(URLUtil.getHost(urlEntity.getFqdn()));
			}
		}
		for (String productHost : productHostSet) {
			request.addHeader(X_CYBOZU_PRODUCT_HOSTS, productHost);
		}
	}

	private void rewriteReferer(CybozuHttpRequest request) {
		String referer = request.getHeaderValue("Referer");
		List<String> rewriteTargets = relayClientProperties.REWRITE_REFERER;
		// Relative Referers and an empty REWRITE_REFERER list leave the header untouched.
		if (rewriteTargets.isEmpty() || referer.startsWith("/")) {
			return;
		}
		String uri = remoteRequest.getURI();
		if (!Strings.isNullOrEmpty(remoteIdAndMagicWord)) {
			uri = uri.replaceFirst(remoteIdAndMagicWord, "");
		}
    	UrlEntity urlEntity = frontLogic.searchMappingUrlEntity(uri);
		if (urlEntity == null) {
			return;
		}
		ProductUrlEntity productUrlEntity = frontLogic.getProductUrlEntityByUrlId(urlEntity.getUrlId());
		// The rewrite applies only when the product owning the current request's URL is listed in
		// REWRITE_REFERER by its id string.
		if (!rewriteTargets.contains(productUrlEntity.getProductId().toString())) {
			return;
		}
		UrlEntity refererUrl = frontLogic.searchMappingUrlEntity(URLUtil.getPath(referer));
		if (refererUrl != null) {
			Matcher m = REMOTE_URL_PATTERN.matcher(referer);
			if (m.find()) {
				String schemeAndFqdn = frontLogic.getProductUrlEntityByUrlId(refererUrl.getUrlId())
						.getProductEntity().getApiHost();
				int fqdnIndex = "http://".length();
				if (schemeAndFqdn.startsWith("https")) {
					fqdnIndex++;
				}
				String fqdn = schemeAndFqdn.substring(fqdnIndex);
				String remoteHost = m.group(2);
				request.removeHeader("Referer");
				// String.replace substitutes every occurrence of the matched remote host in the
				// Referer, not only the first.
				request.addHeader("Referer", referer.replace(remoteHost, fqdn));
			}
		}
	}

	protected void updateLatestLoginTimestamp(BigDecimal productId, String userId)
		throws UnauthenticatedLoginException {
		// An unknown or unavailable user is rejected before any timestamp is recorded.
		if (!frontLogic.isAvailableUserId(productId, userId)) {
			throw new UnauthenticatedLoginException();
		}

		// Throttles database writes: the login timestamp is persisted at most once per configured
		// span, and other hits only refresh the in-memory time.
		if (shouldBeUpdateLatestLoginTimestamp(productId, userId)) {
			updateLatestLoginTimestamp(productId, userId, new Timestamp(System.currentTimeMillis()));
		} else {
			updateLatestAccessTimestamp(productId, userId);
		}
	}

	protected void filteringResponseHeader(CybozuHttpResponse response, BigDecimal urlId, BigDecimal urlTypeId)
		throws IOException {
		log.trace(requestId + ",RemoteServiceEngine,filteringResponse: start");
		List<Header> filteredHeaderList = new ArrayList<Header>();
		for (Header header : response.getHeaders()) {
			String key = header.getName();
			String value = header.getValue();
			// These connection-level headers are dropped because the relay sets its own Connection
			// header below.
			if (key.equalsIgnoreCase("transfer-encoding")
				|| key.equalsIgnoreCase("Connection")
				|| key.equalsIgnoreCase("Keep-Alive")) {
				continue;
			} else if (key.equalsIgnoreCase("Set-Cookie")) {
				Cookie cookie = SetCookieParser.parse(value);
				// A Secure cookie would not be returned by the browser over a non-HTTPS remote
				// URL, so the flag is cleared in that case.
				if (cookie.isSecure() && !"https".equals(URLUtil.getProtocol(remoteRequest.getRemoteRequestURL()))) {
					cookie.setSecure(false);
				}
				filteredHeaderList.addAll(splitSetCookie(cookie, urlId, urlTypeId));
			} else if (key.equalsIgnoreCase("Location")) {
				try {
					URL url = URLUtil.createURL(value);
					String originalRedirectHost = url.getProtocol()
							+ "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
					UrlEntity redirectTarget = frontLogic.searchMappingUrlEntity(url.getPath());
					if (redirectTarget != null) {
						ProductUrlEntity application = frontLogic
								.getProductUrlEntityByUrlId(redirectTarget.getUrlId());
						// The redirect is rewritten only when its path maps to an application
						// whose API host matches the redirect's origin. It then points at the
						// remote host plus the remote id prefix, keeping path, query and fragment.
						if (application != null
								&& application.getProductEntity().getApiHost().equalsIgnoreCase(originalRedirectHost)) {
							URL requestURL = URLUtil.createURL(remoteRequest.getRemoteRequestURL());
							String remoteHost = requestURL.getProtocol() + "://"
								+ requestURL.getHost() + (requestURL.getPort() != -1 ?
										":" + requestURL.getPort() : "");
							String authStr = "";
							if (!Strings.isNullOrEmpty(remoteIdAndMagicWord)) {
								authStr = remoteIdAndMagicWord;
							}
							value = remoteHost + authStr
								+ url.getPath()
								+ (url.getQuery() == null ? "" : "?" + url.getQuery())
								+ (url.getRef() == null ? "" : "#" + url.getRef());
						}
					}
				} catch (Exception e) {
					// On an unparsable Location the header is passed through with its original
					// value.
					log.warn(requestId + ",location url is wrong: url=" + value, e);
				}
				filteredHeaderList.add(new BasicHeader(key, value));
			} else {
				filteredHeaderList.add(new BasicHeader(key, value));
			}
		}

		// Always added last, so every relayed response tells the client to close the connection.
		filteredHeaderList.add(new BasicHeader("Connection", "Close"));
		
		response.setHeaders(filteredHeaderList);
		log.trace(requestId + ",RemoteServiceEngine,filteringResponse: finish");
	}
	
	/**
	 * SH側のクッキーを必要な分だけ複製する
	 * SSO 対象のクッキーは、該当するアプリケーションのパスごとに複製する
	 * 
	 * @param cookie Set-Cookie ヘッダから解析したクッキー
	 * @param urlId レスポンス元の URL ID
	 * @param urlTypeId レスポンス元の URL 種別
	 * @return ヘッダリスト
	 * @throws MalformedURLException 
	 */
	private List<Header> splitSetCookie(Cookie cookie, BigDecimal urlId, BigDecimal urlTypeId)
			throws MalformedURLException {

		List<Header> result = new ArrayList<Header>();
		String remoteRequestUrl = remoteRequest.getRemoteRequestURL();
		String requestHost = URLUtil.getHost(remoteRequestUrl);
		String requestPath = URLUtil.getPath(remoteRequestUrl);
		String loginUrl = relayClientProperties.LOGIN_URL;
		// Strips the login URL prefix so paths for cookies sent during login line up with the
		// application paths.
		if (requestPath.startsWith(loginUrl)) {
			requestPath = requestPath.substring(loginUrl.length());
		}
		List<String> ssoCookies = relayClientProperties.SSO_COOKIE;
		// SSO cookies from non-DOCROOT URLs are copied once for each matching application; all
		// other cookies pass through once with only their domain rewritten.
		if (ssoCookies.contains(cookie.getName()) && !(UrlEntity.DOCROOT.compareTo(urlTypeId) == 0)) {
			BigDecimal productId = frontLogic.getProductUrlEntityByUrlId(urlId).getProductId();
			String cookieDomain = Strings.nullToEmpty(cookie.getDomain());
			// A leading dot is dropped so ".example.com" matches both example.com and any host
			// ending in ".example.com".
			if (cookieDomain.startsWith(".")) {
				cookieDomain = cookieDomain.substring(1);
			}
			for (ProductUrlEntity application : dbCache.getProductUrlEntityList()) {
				if (UrlEntity.DOCROOT.compareTo(application.getUrlEntity().getUrlTypeId()) == 0) {
					continue;
				}
				String applicationHost = new URL(application.getProductEntity().getApiHost()).getHost();
				// An application qualifies if the cookie has no domain, its host equals or is a
				// subdomain of the cookie domain, or the cookie domain is the remote request host.
				if (Strings.isNullOrEmpty(cookieDomain) || applicationHost.equalsIgnoreCase(cookieDomain)
						|| applicationHost.endsWith("." + cookieDomain) 
						|| cookieDomain.equalsIgnoreCase(requestHost)) {
					String path = null;
					if (application.getUrlEntity().getUrlId().compareTo(urlId) == 0) {
						// For the responding URL itself, the path is the request path cut to the
						// application's path length. This keeps the request's casing: application
						// path "/g/" with request path "/G/index" gives "/G/".
						path = requestPath.substring(0, application.getUrlEntity().getPath().length());
					} else if (application.getProductId().compareTo(productId) == 0) {
						path = application.getUrlEntity().getPath();
					} else if (!"1.00".equals(application.getProductEntity().getApiVersion())
							&& StringUtil.startsWith(application.getUrlEntity().getPath().toLowerCase(), cookie.getPath())) {
						path = application.getUrlEntity().getPath();
					}
					if (!Strings.isNullOrEmpty(path)) {
						Cookie clone = cookie.clone();
						clone.setPath(path);
						if (!Strings.isNullOrEmpty(clone.getDomain())) {
							// A cookie with an explicit domain is re-scoped to the remote request
							// host; one without a domain stays host-only.
							clone.setDomain(requestHost);
						}
						String value = clone.toSetCookieFormat();
						// A null from toSetCookieFormat means no header is emitted for that copy.
						if (value != null) {
							result.add(new BasicHeader("Set-Cookie", value));
						}
					}
				}
			}
		} else {
			Cookie clone = cookie.clone();
			if (!Strings.isNullOrEmpty(clone.getDomain())) {
				clone.setDomain(requestHost);
			}
			String value = clone.toSetCookieFormat();
			if (value != null) {
				result.add(new BasicHeader("Set-Cookie", value));
			}
		}
		// May be empty when no application qualifies, which removes the SSO cookie from the
		// response.
		return result;
	}
}
