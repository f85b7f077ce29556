/*
 * Handles each request that reaches the relay. The portal page, logo and favicon are served
 * directly. Any other path is mapped to a registered product URL and must pass certificate,
 * license and concurrent-access checks; the request then either runs the login flow against the
 * product API or is forwarded to the backend with its response rewritten. executeImpl is the entry
 * point: it reads request state from fields inherited from RemoteServiceEngine (remoteRequest,
 * terminalType, licenseMap, dbCache, frontLogic, apiClient) and returns a response, while
 * sendErrorMessageChunk turns a failure into an error page. Login requests go through
 * executeLogin, which answers with a 302 carrying the session id, or through getServiceLoginPage,
 * which renders the login form. Forwarded text bodies can be wrapped in
 * ContentsReplaceInputStream, which swaps backend origins for the relay origin block by block
 * while streaming.
 */
package com.cybozu.remote.client.relayclient.engine.impl;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.ResourceBundleContainer;
import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.Cookie;
import com.cybozu.remote.client.api.impl.GroupList;
import com.cybozu.remote.client.api.impl.LoginType;
import com.cybozu.remote.client.api.impl.SesCheck;
import com.cybozu.remote.client.api.impl.UserAuth;
import com.cybozu.remote.client.api.impl.UserInfo;
import com.cybozu.remote.client.api.impl.UserList;
import com.cybozu.remote.client.common.ExceptionToErrorPageCreator;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.engine.RemoteServiceEngine;
import com.cybozu.remote.client.relayclient.exception.APILoginErrorException;
import com.cybozu.remote.client.relayclient.exception.APILoginFailedException;
import com.cybozu.remote.client.relayclient.exception.APILoginOtherException;
import com.cybozu.remote.client.relayclient.exception.BrowserNotAllowedException;
import com.cybozu.remote.client.relayclient.exception.ConcurrentAccessCountOverLimitException;
import com.cybozu.remote.client.relayclient.exception.InaccessibleProductException;
import com.cybozu.remote.client.relayclient.exception.InvalidURLException;
import com.cybozu.remote.client.relayclient.exception.KUNAIAccessNotAllowedException;
import com.cybozu.remote.client.relayclient.exception.LicenseUserCountOverLimitException;
import com.cybozu.remote.client.relayclient.exception.ProductDisconnectException;
import com.cybozu.remote.client.relayclient.exception.RelayClientException;
import com.cybozu.remote.client.relayclient.exception.ThirdPartyNotAllowedLicenseException;
import com.cybozu.remote.client.relayclient.exception.UnexpectedException;
import com.cybozu.remote.client.relayclient.session.ConcurrentAccessManager;
import com.cybozu.remote.client.relayclient.session.RemoteAccessSession;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;
import com.cybozu.remote.client.util.ListUtil;
import com.cybozu.remote.client.util.TemplateUtil;
import com.cybozu.remote.client.util.URLUtil;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.exception.IllegalUrlEncodeRequestException;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.license.LicenseUtil;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.protocol.TerminalType;
import com.cybozu.remote.util.StringUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;

/**
 * リモートサービスエンジン
 *
 */
@Component
@Scope("prototype")
public class RemoteServiceEngineImpl extends RemoteServiceEngine {

	/**
	 * Starts new access-limitation sessions and refreshes active ones for third-party products in
	 * executeImpl.
	 */
	@Autowired
	private ConcurrentAccessManager concurrentAccessManager;
	@Autowired
	private RelayClientProperties properties;
	@Autowired
	private ResourceBundleContainer resourceBundleContainer;
	/**
	 * Supplies the portal switch, admin message, logo settings and the KUNAI flag, all read per
	 * request.
	 */
	@Autowired
	private RelayClientConfig relayClientConfig;
	/**
	 * Loads the bundled default logo and favicon from the classpath.
	 */
	@Autowired
	private ResourceLoader resourceLoader;


	/**
	 * Template that is merged with RemotePortalContext to build the page returned for the root
	 * path.
	 */
	private static final String REMOTE_PORTAL_TEMPLATE_PATH = "remotePortal.ftlh";

	/**
	 * Logs e and wraps anything that is not a RelayClientException in UnexpectedException, so
	 * every failure carries an error code. It then renders a terminal-specific error page and
	 * writes the header and body straight back through writeBack. A failure while doing this is
	 * only logged, so this method never throws.
	 */
	@Override
	public void sendErrorMessageChunk(Exception e) {
		log.warn(requestId ,e);
		try {
			RelayClientException rce;
			if (e instanceof RelayClientException)
				rce = (RelayClientException)e;
			else
				rce = new UnexpectedException();


			// The locale is set on the exception before the body is built, so the page is rendered
			// for the request's locale.
			rce.setLocale(remoteRequest.getLocale());

			log.warn("sendErrorMessageChunk. Error Code: " + rce.getCode());

			String body = ExceptionToErrorPageCreator.createBody(terminalType, rce);
			// Cellular terminals get full-width katakana converted to half-width first. The header
			// is then built from the converted body, so it matches the bytes actually written.
			if (terminalType == TerminalType.CELLULAR) {
				body = StringUtil.fullKatakanaToHalfKatakana(body);
			}
			String header = ExceptionToErrorPageCreator.createResponseHeader(terminalType, body,
					rce.getCode());

			writeBack(header, body);

		} catch (Exception e1) {
			log.error(requestId + ",RemoteServiceEngine, sendErrorMessageChunk: Exception ", e1);
		}
	}

	/**
	 * Runs its checks in a fixed order: KUNAI block, portal/logo/favicon shortcuts, removal of the
	 * remote-id and login prefixes, URL mapping, certificate, license count, third-party license
	 * and concurrent access. It then takes either the login branch or the forwarding branch. Each
	 * failed check throws a RelayClientException subclass, and nothing is sent to the backend
	 * before all checks pass.
	 */
	@Override
	protected CybozuHttpResponse executeImpl() throws Exception {
		log.trace(requestId + ",RemoteServiceEngine,executeImpl: start!");
		log.trace(requestId + ",Accept path:" + remoteRequest.getURI());

		// Paths starting with this prefix are login requests; the same prefix plus "logo/"
		// addresses portal logo files.
		String reservedLoginPath = properties.LOGIN_URL;

		String requestPathWithQueryString = remoteRequest.getURI();

		// サイボウズ モバイル KUNAIの未登録端末からのアクセスはdefaultでは禁止
		if (isUnmanagedKunaiDisabled()) {
			// Only the User-Agent is looked at, lower-cased, so any client announcing itself as
			// the KUNAI app is refused while the block is on.
			String userAgent = remoteRequest.getHeader("User-Agent");
			if (userAgent != null && userAgent.toLowerCase().contains("cybozu mobile kunai"))
				throw new KUNAIAccessNotAllowedException();
		}

		// ポータルサイトを利用
		if ("/".equals(requestPathWithQueryString) && relayClientConfig.usePortal())
			return sendRemotePortalPage();


		// ロゴを利用
		String logoPath = reservedLoginPath + "logo/";
		// Logos are served only with the portal enabled. The rest of the path after the prefix is
		// the file name: with login prefix P, a request for P + "logo/a.png" serves a.png.
		if (requestPathWithQueryString.startsWith(logoPath) && relayClientConfig.usePortal()) {
			return sendLogoImage(requestPathWithQueryString.substring(logoPath.length()));
		}
		// favicon.icoの取得
		if (requestPathWithQueryString.startsWith("/favicon.ico")) {
			return sendFaviconImage();
		}

		// StringUtils.replace removes every occurrence of the remote-id prefix, so the lookups
		// below see only the application path.
		if (!Strings.isNullOrEmpty(remoteIdAndMagicWord) && requestPathWithQueryString.contains(remoteIdAndMagicWord)) {
			requestPathWithQueryString =
					StringUtils.replace(requestPathWithQueryString, remoteIdAndMagicWord, "");
		}

		// The login prefix is stripped so a login request maps to the same UrlEntity as the plain
		// application path.
		boolean isLoginPath = requestPathWithQueryString.startsWith(reservedLoginPath);

		if (isLoginPath) {
			requestPathWithQueryString = requestPathWithQueryString.substring(reservedLoginPath.length());
		}

		// Either a path with no mapping or a mapping with no product URL ends in
		// InvalidURLException.
		UrlEntity urlEntity = frontLogic.searchMappingUrlEntity(requestPathWithQueryString);
		if (urlEntity == null)
			throw new InvalidURLException();

		ProductUrlEntity application = frontLogic.getProductUrlEntityByUrlId(urlEntity.getUrlId());
		if (application == null)
			throw new InvalidURLException();

		// Certificate-scoped product access is checked unless the request used the master
		// certificate, which skips the check.
		if (!remoteRequest.isMasterCertAccess()) {
			if (!frontLogic.isAccessibleProductForCertificate(remoteRequest.getUuid(), application.getProductId()))
				throw new InaccessibleProductException();
		}

		// Precondition: licenseMap holds the REMOTE license entry; its count is compared with the
		// users already recorded for this product.
		LicenseEntity licenseEntity = licenseMap.get(LicenseType.REMOTE.getId());
		BigDecimal userNum = licenseEntity.getLicenseNum();
		// 現在のアクセスユーザ数とライセンス数のチェック
		Set<String> userIdSet = dbCache.getUserIdMapOfEachProduct().get(application.getProductId());
		// Rejects only when the recorded users exceed the licensed count, compared as an int. With
		// a license of 10 the request fails once 11 distinct user ids are recorded; a product with
		// no recorded set passes.
		if (userIdSet != null && userIdSet.size() > userNum.intValue())
			throw new LicenseUserCountOverLimitException();

		// Stays null unless a new access-limitation session is started below. When set, it is
		// added as Set-Cookie on the forwarding path only, redirects included, and never on the
		// login branch.
		Cookie accessLimitationCookie = null;

		// Third-party products need a license set that allows them, and this is checked before any
		// session or cookie work.
		ProductType productType = ProductType.findById(application.getProductEntity().getProductType());
		if (productType.isThirdParty() && !LicenseUtil.isUsableThirdParty(licenseMap.values())) {
			throw new ThirdPartyNotAllowedLicenseException();
		}

		if (productType.isThirdParty()) {
			// A request with no Cookie header at all is treated as a fresh browser request and
			// screened against PROHIBITED_BROWSER_LIST. Each entry is a regular expression
			// searched anywhere in the User-Agent with find, so a plain substring entry also
			// matches.
			boolean hasCookieHeader = !Strings.isNullOrEmpty(remoteRequest.getHeader("Cookie"));

			RemoteAccessSession session = remoteRequest.getRemoteAccessSession();


			//ブラウザからのアクセスの場合はアクセス可否を判定
			if (!hasCookieHeader) {
				String userAgent = remoteRequest.getHeader("User-Agent");
				if(!Strings.isNullOrEmpty(userAgent)) {
					for (String prohibitedUserAgent : properties.PROHIBITED_BROWSER_LIST) {
						Pattern p= Pattern.compile(prohibitedUserAgent);
						Matcher m=p.matcher(userAgent);
						if(m.find()) {
							throw new BrowserNotAllowedException();
						}
					}
	            }
			}

			// With no session yet, a new active session is started and its value goes back as a
			// cookie scoped to the client-visible host, path "/", with no expiry value.
			if (session == null) {

				String accessLimitationCookieValue = concurrentAccessManager.startNewActiveSession();
				String remoteDomain = new URL(remoteRequest.getRemoteRequestURL()).getHost();
				accessLimitationCookie = new Cookie("RMSCALID",
						accessLimitationCookieValue, remoteDomain, "/", null, false);

			}

			// An Invalid session means the concurrent-access limit is reached; the exception
			// carries the remaining time from the session. Active sessions get their last access
			// time refreshed.
			if (session != null && session.isStateOf(RemoteAccessSession.State.Invalid)) {
					throw new ConcurrentAccessCountOverLimitException(session.getRemainingTime());
			}

			if (session != null && session.isStateOf(RemoteAccessSession.State.Active)) {
				concurrentAccessManager.updateLastAccessTime(session);
			}

		}

		// The login branch never contacts the backend application itself, only the product API in
		// executeLogin or getServiceLoginPage.
		if (isLoginPath) {

			// ログインパスだったら
			// ﾛｸﾞｲﾝ処理を実行
			String charset = ProductUrlEntity.MOBILE.compareTo(application.getBrowserType()) == 0 ? "MS932"
					: "UTF-8";

			// Parameters are decoded as MS932 for mobile product URLs and as UTF-8 otherwise. The
			// charset must be set before readBody so form fields are decoded with it.
			remoteRequest.setDecodingCharset(Charset.forName(charset));

			// Only url-encoded form bodies are parsed into parameters; other body types stay
			// unread and their fields are not visible through getParameter.
			if (remoteRequest.hasEntityEnclosingMethod()) {
				String contentType = remoteRequest.getHeader("CONTENT-TYPE");
				if(contentType != null && contentType.startsWith("application/x-www-form-urlencoded")){
					remoteRequest.readBody();
				}
			}


			// command=changeGroup re-renders the login form for the chosen group instead of
			// attempting authentication.
			if ("changeGroup".equals(remoteRequest.getParameter("command"))) {
				return sendServiceLoginPageResponseByChunk(new CybozuHttpResponse(), application);
			} else {
				// A normal login authenticates through the API; the response headers are filtered
				// first, and only then is the status turned into 302.
				CybozuHttpResponse response = executeLogin(application);
				filteringResponseHeader(response, application.getUrlId(), urlEntity.getUrlTypeId());
				return sendRedirectResponseByChunk(response);
			}
		}

		// ﾘｸｴｽﾄHTTPﾍｯﾀﾞ修正
		boolean outputHeaderLog = UrlEntity.APPLICATION.compareTo(application.getUrlEntity()
				.getUrlTypeId()) == 0;

		// Header logging is on for application-type URLs and is forced on for every third-party
		// product.
		if(productType.isThirdParty()) {
			outputHeaderLog = true;
		}
		// The product charset is used both to convert the incoming request and, in sendRequest, to
		// re-encode the URL if the backend rejects it.
		String charset = application.getProductEntity().getCharset();
		final CybozuHttpRequest request = convertRequest(charset, outputHeaderLog);

		// ﾘｸｴｽﾄURL修正
		String registeredApplicationUrl = application.getProductEntity().getApiHost() + application.getUrlEntity().getPath();

		// ﾘｸｴｽﾄ送信
		log.trace(requestId + ",sendRequest start");
		// registeredApplicationUrl is the API host plus the registered path; encodeRequestUrl
		// relies on the request URL starting with it.
		CybozuHttpResponse response = sendRequest(request, registeredApplicationUrl, charset, application.getBrowserType());
		log.trace(requestId + ",sendRequest end");

		// ﾚｽﾎﾟﾝｽヘッダ修正
		filteringResponseHeader(response, application.getUrlId(), urlEntity.getUrlTypeId());

		response.setOutputHeaderLog(outputHeaderLog);

		if (accessLimitationCookie != null) {
			response.addHeader(new BasicHeader("Set-Cookie",accessLimitationCookie.toSetCookieFormat()));
		}

		// These headers are read before the body may be wrapped, and they decide the session
		// bookkeeping below.
		Header xCybozuUser = response.getHeader("X-Cybozu-User");
		Header xCybozuForward = response.getHeader("X-Cybozu-Forward");
		Header xCybozuLogin = response.getHeader("X-CybozuLogin");

		// Redirects go back as they are, with no body rewriting and no timestamp bookkeeping; the
		// access-limitation cookie has already been added.
		if (response.isRedirect()) {
			return response;
		}

		//convert only productEntity is convertible
		if (application.getProductEntity().isConvertible() && ContentsReplaceInputStream.isConvertible(response)) {
			final URL requestURL = URLUtil.createURL(this.remoteRequest.getRemoteRequestURL());
			String replacement = "https://" + requestURL.getHost();
			if (requestURL.getPort() != -1) {
				replacement += ":" + requestURL.getPort();
			}
			// A configured REPLACE_PATTERN takes precedence; otherwise the pattern is built from
			// every registered product's API host.
			String replaceReg = properties.REPLACE_PATTERN;
			int maxMatchingLength = properties.MAX_MATCHING_LENGTH;
			if (Strings.isNullOrEmpty(replaceReg)) {
				replaceReg = createRegexForReplace();
			}
			ContentsReplaceInputStream replaceStream = new ContentsReplaceInputStream(
					response,
					replaceReg,
					replacement,
					maxMatchingLength);

			// readAhead produces the first output block now, so a body that fits in one block gets
			// an exact Content-Length, and read errors on that block surface inside executeImpl.
			replaceStream.readAhead();

			response.setResponseStream(replaceStream);
		}

		// One case is chosen, in this order. A user header updates the last-login time. A forward
		// header or an MVNO terminal returns at once. A login header returns the service login
		// page. Otherwise the session parameter is checked.
		if (xCybozuUser != null) {
			// ﾕｰｻﾞIDの最終ﾛｸﾞｲﾝ更新
			String userId = com.cybozu.remote.client.util.StringUtil.urlDecode(xCybozuUser.getValue(), charset);
			updateLatestLoginTimestamp(application.getProductId(), userId);
		} else if (xCybozuForward != null) {
			return response;
		} else if (terminalType == TerminalType.MVNO) {
			return response;
		} else if (xCybozuLogin != null) {
			// サービスにログインできなかった場合
			return sendServiceLoginPageResponseByChunk(response, application);
		} else {
			ProductEntity productEntity = application.getProductEntity();
			String sessionValue = remoteRequest.getParameter(application.getSessionName());
			// Needs both the product's session parameter in the request and a non-empty API
			// version; without them nothing is recorded.
			if (sessionValue != null && !Strings.isNullOrEmpty(productEntity.getApiVersion())) {
				BigDecimal productId = application.getProductId();
				// When shouldBeUpdateLatestLoginTimestamp allows it, the session is resolved to a
				// user id through SesCheck, and an empty id fails the request. The last-access
				// time is updated on every request that reaches this block.
				if (shouldBeUpdateLatestLoginTimestamp(productId, sessionValue)) {
					// 最終アクセス時刻更新
					CybozuAPI sesCheck = new SesCheck(productEntity.toApiServer());
					sesCheck.putParameter("s_para", sessionValue);
					sesCheck.putParameter("typ", com.cybozu.remote.client.util.StringUtil.toString(application.getBrowserType()));
					String userId = (String) apiClient.execute(sesCheck).get("userid");
					if (Strings.isNullOrEmpty(userId))
						throw new APILoginFailedException();

					updateLatestLoginTimestamp(productId, userId);
				}
				updateLatestAccessTimestamp(productId, sessionValue);
			}

		}

		return response;
	}

	private String createRegexForReplace() {
		// Sorted longest first so that, in the alternation, h:8080 is tried before h and the match
		// is not cut short. The comparator never returns 0, so every host is kept, equal lengths
		// and repeats included.
		final Set<String> domains = new TreeSet<>((o1, o2) -> o2.length() > o1.length() ? 1 : -1);
		for (final ProductEntity entity : dbCache.getProductEntityList()) {
			final String url = entity.getApiHost();
			StringBuilder host = new StringBuilder(URLUtil.getHost(url));
			int port = URLUtil.getPort(url);
			// The port is appended only when the API host URL names one explicitly.
			if (port != -1) {
				host.append(":").append(port);
			}
			domains.add("(?:" + host.toString() + ")");
		}
		return "(?:(?:(?:src|href|action|data)\\s*=\\s*)|(?:url\\s*\\(\\s*))\\\\?['\"]?(https?://(?:" +
				StringUtils.join(domains.iterator(), "|") + "))";
	}

    /**
     * Cellular terminals on mobile product URLs have the backend response buffered. On
     * IllegalUrlEncodeRequestException the URL is re-encoded in the product charset and sent once
     * more; an error on that retry propagates unchanged. Any other error of the first attempt
     * becomes ProductDisconnectException.
     */
    private CybozuHttpResponse sendRequest(CybozuHttpRequest request, String registeredApplicationUrl, String charset, BigDecimal browserType) throws Exception {

    	boolean doBuffer = TerminalType.CELLULAR == terminalType && ProductUrlEntity.MOBILE.compareTo(browserType) == 0;

		try {
        	return executeRequest(request, doBuffer);
        } catch (IllegalUrlEncodeRequestException e) {
        	// URLをエンコードし再送信
        	request.setRequestUrl(encodeRequestUrl(request.getRequestUrl(), registeredApplicationUrl, charset));
        	return executeRequest(request, doBuffer);

        } catch (Exception e) {
        	log.warn(",RemoteServiceEngine.sendRequest",e);
			// 接続サービスの異常
			throw new ProductDisconnectException();
        }
	}

	/**
	 * API認証をコールする.
	 *
	 * @param application
	 * @return 処理結果のレスポンス
	 * @throws MalformedURLException
	 * @throws RelayClientException
	 */
	private CybozuHttpResponse executeLogin(ProductUrlEntity application) throws MalformedURLException, RelayClientException {
		APIServer server = application.getProductEntity().toApiServer();
		CybozuAPI userAuthApi = new UserAuth(server);

		// With no loginTypeId parameter, the type is fetched from the product's LoginType API for
		// this browser type.
		String loginTypeId = com.cybozu.remote.client.util.StringUtil.trim(remoteRequest.getParameter("loginTypeId"));

		if (Strings.isNullOrEmpty(loginTypeId)) {
			loginTypeId = executeLoginTypeApi(server, application.getBrowserType());
		}

		userAuthApi.putParameter("logintype", loginTypeId);
		userAuthApi.putParameter("typ", com.cybozu.remote.client.util.StringUtil.toString(application.getBrowserType()));

		String userId = com.cybozu.remote.client.util.StringUtil.trim(remoteRequest.getParameter("userId"));
		String loginId = com.cybozu.remote.client.util.StringUtil.trim(remoteRequest.getParameter("loginId"));
		if (Strings.isNullOrEmpty(userId) && Strings.isNullOrEmpty(loginId)) {
			// ユーザIDもログインIDも入力されていなければAPILoginFailedExceptionをthrowする
			throw new APILoginFailedException();
		}

		// Absent values go out as empty strings, so the API always receives uid, lid and pwd.
		userAuthApi.putParameter("uid", Strings.nullToEmpty(userId));
		userAuthApi.putParameter("lid", Strings.nullToEmpty(loginId));
		userAuthApi.putParameter("pwd", Strings.nullToEmpty(remoteRequest.getParameter("password")));

		String ssid;
		// Only a result of OK, in any case, counts as success, and ssid may be absent. An
		// APIException is mapped as follows: a session-auth error becomes
		// ProductDisconnectException, a failed login becomes APILoginFailedException, and anything
		// else becomes APILoginErrorException. Other errors become APILoginOtherException.
		try {

			Map<String, Object> parsedResponse = apiClient.execute(userAuthApi);

			String result = (String) parsedResponse.get("result");
			if (!"OK".equalsIgnoreCase(result))
				throw new APILoginFailedException();
			ssid = (String) parsedResponse.get("ssid");
		} catch (APIException e) {
			log.error(e.getStackTraceAsString());
			if (e.isSessionAuthError()) {
				log.warn("##### API FAIL AUTH #####");
				throw new ProductDisconnectException();
			} else if (e.isFailLogin()) {
				throw new APILoginFailedException();
			} else {
				throw new APILoginErrorException();
			}
		} catch (APILoginFailedException e) {
			throw e;
		} catch (Exception e) {
			log.error(new RemoteRuntimeException(e).getStackTraceAsString());
			throw new APILoginOtherException();
		}

		try {
			// ここからのRelayClientException以外の例外は無視
			if ("3".equals(loginTypeId)) {
				// For login type "3", the user id is looked up by loginId through UserInfo before
				// the timestamp update.
				CybozuAPI userInfoApi = new UserInfo(server);
				userInfoApi.putParameter("lid", loginId);
				userId = (String) apiClient.execute(userInfoApi).get("userid");
			}
			// userId can still be null here when only loginId was given and the type is not "3".
			updateLatestLoginTimestamp(application.getProductId(), userId);

			if (!Strings.isNullOrEmpty(ssid))
				updateLatestAccessTimestamp(application.getProductId(), ssid);
		} catch (RelayClientException e) {
			throw e;
		} catch (Exception e) {
			log.error(new RemoteRuntimeException(e).getStackTraceAsString());
		}
		CybozuHttpResponse response = new CybozuHttpResponse();

		StringBuilder location = new StringBuilder();
		location.append(URLUtil.getProtocol(remoteRequest.getRemoteRequestURL()));
		URL remoteRequestUrl = URLUtil.createURL(remoteRequest.getRequestURL().toString());
		location.append("://").append(remoteRequestUrl.getHost());
		if (remoteRequestUrl.getPort() != -1)
			location.append(":").append(remoteRequestUrl.getPort());

		if (!Strings.isNullOrEmpty(remoteIdAndMagicWord)) {
			location.append(remoteIdAndMagicWord);
		}

		String loginUrl=properties.LOGIN_URL;
		String redirectPath = remoteRequestUrl.getPath();
		if (redirectPath.startsWith(loginUrl))
			redirectPath = redirectPath.substring(loginUrl.length());
		String applicationPath = application.getUrlEntity().getPath();

		// Example: registered "/App/" and request path "/app/Top" give "/App/Top"; an exact-case
		// match is appended unchanged.
		if (redirectPath.toLowerCase().startsWith(applicationPath.toLowerCase())
			&& !redirectPath.startsWith(applicationPath)) {
			// エンコード時の大文字小文字を維持するため、case-sensitiveに一致する部分のみapplicationPathから取得
			location.append(applicationPath)
					.append(redirectPath.substring(applicationPath.length()));
		}
		else {
			location.append(redirectPath);
		}

		// 同じキーのパラメータを複数送信した場合は、最後に指定したパラメータの値のみが使用される
		Map<String, String> queryMap = new HashMap<String, String>();
		// The raw query is split as received, so names and values stay encoded. Their order in the
		// Location follows HashMap iteration, not the original order.
		String queryString = remoteRequestUrl.getQuery();

		if (!Strings.isNullOrEmpty(queryString)) {
			for (String param : queryString.split("&")) {
				// A limit of 2 keeps any '=' inside the value, so a=b=c gives name a and value
				// b=c; a bare name gets an empty value.
				final String[] nameAndValuePair = param.split("=", 2);
				if (nameAndValuePair.length == 2) {
					queryMap.put(nameAndValuePair[0], nameAndValuePair[1]);
				} else {
					queryMap.put(nameAndValuePair[0], "");
				}
			}
		}

		final String sessionName = application.getSessionName();
		// The ssid from the API overrides any same-named parameter already in the query.
		if (ssid != null && !Strings.isNullOrEmpty(sessionName)) {
			queryMap.put(sessionName, ssid);
		}

		if (!queryMap.isEmpty()) {
			location.append("?");

			Iterator<Map.Entry<String, String>> paramIte = queryMap.entrySet().iterator();

			while (paramIte.hasNext()) {
				Map.Entry<String, String> paramEntry = paramIte.next();
				location.append(paramEntry.getKey()).append("=")
					.append(paramEntry.getValue());
				if (paramIte.hasNext())
					location.append("&");
			}
		}

		// A redirect without a body; sendRedirectResponseByChunk sets the status line afterwards.
		response.setHeader("Content-Length", "0");
		response.setHeader("Server",
				"Cybozu(R) Relay Client " + RemoteEnv.RELAY_CLIENT_VERSION);
		response.setHeader("Location", location.toString());

		response.setHeader("Date", DateFormatUtils.formatUTC(new Date(),
						DATE_FORMAT, Locale.US)
						+ " GMT");

		// Cookies the API client collected during this exchange are passed on to the browser;
		// those whose format is null are skipped.
		for (Cookie transactionCookie : apiClient.getTransactionCookies()) {
			String value = transactionCookie.toSetCookieFormat();
			if (value != null)
				response.addHeader(new BasicHeader("Set-Cookie", value));
		}

		String remoteDomain = new URL(remoteRequest.getRemoteRequestURL()).getHost();
		String path = application.getUrlEntity().getPath();
		// Boolean.parseBoolean accepts only "true", in any case. In that case user and group ids
		// are stored for five days under the application path; otherwise both cookies are sent
		// with null values and COOKIE_EXPIRE_DATE.
		if (Boolean.parseBoolean(remoteRequest.getParameter("useCookie"))) {
			// 有効期限は5日後
			Date expireDate = DateUtils.addDays(new Date(), 5);
			if (!Strings.isNullOrEmpty(userId)) {
				Cookie user = new Cookie(COOKIE_NAME_USER, userId,
						remoteDomain, path, DateFormatUtils.formatUTC(expireDate,
								DATE_FORMAT,
								Locale.US), false);
				response.addHeader(new BasicHeader("Set-Cookie",user.toSetCookieFormat()));
			}
			String groupId = remoteRequest.getParameter("groupId");
			if (!Strings.isNullOrEmpty(groupId)) {
				Cookie group = new Cookie(COOKIE_NAME_GROUP, groupId,
						remoteDomain, path, DateFormatUtils.formatUTC(expireDate,
								DATE_FORMAT,
								Locale.US), false);
				response.addHeader(new BasicHeader("Set-Cookie",group.toSetCookieFormat()));
			}
		} else {
			Cookie user = new Cookie(COOKIE_NAME_USER, null,
					remoteDomain, path, COOKIE_EXPIRE_DATE, false);
			response.addHeader(new BasicHeader("Set-Cookie",user.toSetCookieFormat()));
			Cookie group = new Cookie(COOKIE_NAME_GROUP, null,
					remoteDomain, path, COOKIE_EXPIRE_DATE, false);
			response.addHeader(new BasicHeader("Set-Cookie",group.toSetCookieFormat()));
		}


		return response;
	}

	/**
	 * Turns the response into 302 Found; headers, Location included, stay as the caller set them.
	 */
	private CybozuHttpResponse sendRedirectResponseByChunk(CybozuHttpResponse response)
			{

		response.setStatusCode(302);
		response.setStatusLine("HTTP/1.1 302 Found");

		return response;
	}

	/**
	 * GETﾘｸｴｽﾄURLを指定文字コードでｴﾝｺｰﾄﾞする
	 *
	 * @param requestUrl
	 * @param registeredApplicationUrl
	 * @param charset
	 * @return エンコード後のURL
	 */
	private String encodeRequestUrl(String requestUrl, String registeredApplicationUrl, String charset) {

		String target = requestUrl.substring(registeredApplicationUrl.length() + 1);

		StringBuilder result = new StringBuilder(requestUrl.substring(0, registeredApplicationUrl.length() + 1));

		// The last '?' splits the path from the query.
		int queryStringIndex = target.lastIndexOf("?");
		StringTokenizer slashTokenizer;
		if (queryStringIndex == -1) {
			slashTokenizer = new StringTokenizer(target, "/");
		} else {
			slashTokenizer = new StringTokenizer(target.substring(0, queryStringIndex), "/");
		}
		// Path segments are encoded one by one and rejoined with "/". StringTokenizer skips empty
		// tokens, so a//b/ comes out as a/b.
		while (slashTokenizer.hasMoreTokens()) {
			String token = slashTokenizer.nextToken();
			result.append(com.cybozu.remote.client.util.StringUtil.urlEncode(token, charset));

			if (slashTokenizer.hasMoreTokens()) {
				result.append("/");
			}
		}

		if (queryStringIndex != -1) {
			result.append("?");
			String queryString = target.substring(queryStringIndex + 1);
			StringTokenizer ampTokenizer = new StringTokenizer(queryString, "&");

			// Each name and value is encoded separately around the first '=', and a token without
			// '=' is encoded whole. Empty pairs between && are dropped.
			while (ampTokenizer.hasMoreTokens()) {
				String token = ampTokenizer.nextToken();
				int equalsCharIndex = token.indexOf("=");

				if (equalsCharIndex != -1) {
					result.append(com.cybozu.remote.client.util.StringUtil.urlEncodeForQueryString(token.substring(0, equalsCharIndex), charset));
					result.append("=");
					result.append(com.cybozu.remote.client.util.StringUtil.urlEncodeForQueryString(token.substring(equalsCharIndex + 1), charset));
				} else {
					result.append(com.cybozu.remote.client.util.StringUtil.urlEncodeForQueryString(token, charset));
				}

				if (ampTokenizer.hasMoreTokens()) {
					result.append("&");
				}
			}
		}
		log.trace("encodeRequestUrl result:" + result.toString());
		return result.toString();
	}

	/**
	 * サービスログインページを⇒チャンクで返す.
	 *
	 * @param response
	 * @param productUrlEntity
	 * @return
	 */
	private CybozuHttpResponse sendServiceLoginPageResponseByChunk(CybozuHttpResponse response,
			ProductUrlEntity productUrlEntity) {
		log.trace(requestId + ",RemoteServiceEngine,sendServiceLoginPageResponseByChunk: start");

		// Cookieのみ抜き出す
		List<Header> cookieHeaderList = new ArrayList<Header>();
		// Only Set-Cookie headers of the given response are kept, so backend session cookies reach
		// the browser together with the login page.
		for (Header responseHeader : response.getHeaders()) {
			if ("Set-Cookie".equalsIgnoreCase(responseHeader.getName())) {
				cookieHeaderList.add(responseHeader);
			}
		}

		CybozuHttpResponse serviceLoginResponse = new CybozuHttpResponse();
		serviceLoginResponse.setStatusLine("HTTP/1.1 200 OK");
		serviceLoginResponse.setHeaders(cookieHeaderList);

		serviceLoginResponse.setHeader("Content-Type",
				ProductUrlEntity.MOBILE.compareTo(productUrlEntity.getBrowserType()) == 0 ? "text/html; charset=MS932"
						: "text/html; charset=UTF-8");


		// MS932 for mobile product URLs and UTF-8 otherwise, the same choice executeImpl uses to
		// decode login requests.
		String charset = ProductUrlEntity.MOBILE
				.compareTo(productUrlEntity.getBrowserType()) == 0 ? "MS932"
				: "UTF-8";

		serviceLoginResponse.setContentCharset(charset);
		serviceLoginResponse.setHttpElementCharset(charset);

		serviceLoginResponse.setResponseBody(getServiceLoginPage(productUrlEntity));


		log.trace(requestId + ",RemoteServiceEngine,sendServiceLoginPageResponseByChunk: finished");
		return serviceLoginResponse;

	}

	// ログイン先のproductUrlのpathを表示するポータルページを表示する
	private CybozuHttpResponse sendRemotePortalPage() {
		// Builds the portal context and merges remotePortal.ftlh. It holds the host, the admin
		// message, the logo choice and one link per portal entry, and the result is returned as an
		// uncached UTF-8 page with an exact length.
		RemotePortalContext context = new RemotePortalContext();
		final String remoteHost = URLUtil.getHost(remoteRequest.getRemoteRequestURL());
		context.setRemoteHost(remoteHost);
		context.setAdminMessage(relayClientConfig.getMessage());

		String logoImageUrl = relayClientConfig.getLogoUrl();
		String logoImageFileName = relayClientConfig.getLogoFileName();
		final String loginUrl = properties.LOGIN_URL;

		// Logo precedence: a configured file name, served through the logo path handled by
		// sendLogoImage, then an external logo URL, then the default logo through the same logo
		// path.
		if (!Strings.isNullOrEmpty(logoImageFileName)) {
			// 画像ファイル名が指定されていれば、ファイル名指定で呼び出す
			context.setLogoUrl("https://" + remoteHost + loginUrl + "logo/" + logoImageFileName);
			context.setDefaultLogo(false);
		} else if (!Strings.isNullOrEmpty(logoImageUrl)) {
			context.setLogoUrl(logoImageUrl);
			context.setDefaultLogo(false);
		} else {
			context.setLogoUrl("https://" + remoteHost + loginUrl + "logo/" + DEFAULT_PORTAL_LOGO);
			context.setDefaultLogo(true);
		}

		// リンク表示
		for (PortalProductUrlEntity portalProductUrlEntity : dbCache.getPortalProductUrlEntityList()) {
			// Each entry shows its alias, or else the product name plus version. It links to the
			// top page URL, or else to the registered base path.
			ProductUrlEntity productUrlEntity = frontLogic.getProductUrlEntityByProductUrlId(
				portalProductUrlEntity.getProductUrlId());
			PortalProduct portalProduct = new PortalProduct();
			if (!Strings.isNullOrEmpty(portalProductUrlEntity.getAlias())) {
				portalProduct.setName(portalProductUrlEntity.getAlias());
			} else {
				portalProduct.setName(productUrlEntity.getProductEntity().getProductName()
						+ " " + productUrlEntity.getProductEntity().getProductVersion());
					}
			String path = productUrlEntity.getTopPageUrl();
			if (Strings.isNullOrEmpty(path)) {
				// 基準URLのパスを設定
				path = productUrlEntity.getUrlEntity().getPath();
			}

			portalProduct.setPath(path);

			context.addProduct(portalProduct);
		}

		String portalPage = TemplateUtil.merge(REMOTE_PORTAL_TEMPLATE_PATH, context);
		final byte[] body = com.cybozu.remote.common.util.StringUtil.toByteArray(portalPage, "UTF-8");

		CybozuHttpResponse response = new CybozuHttpResponse();
		response.setHeader("Content-Type", "text/html; charset=UTF-8");
		response.setStatusLine("HTTP/1.1 200 OK");
		response.setHeader("Cache-Control", "no-cache"); // 安全のためキャッシュはさせない
		response.setResponseBody(body);
		response.setResponseContentLength(body.length);
		response.setContentCharset("UTF-8");
		response.setHttpElementCharset("UTF-8");

		return response;
	}

	/**
	 * Template bean for one portal link: its display name and path.
	 */
	public static class PortalProduct {
		private String path;
		private String name;

		public String getPath() {
			return path;
		}

		public String getName() {
			return name;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	/**
	 * Template model for the portal page. Its setters for logo, host and products are
	 * package-private, so only this engine fills them, while the template reads the public
	 * getters. The locale stays Japanese because sendRemotePortalPage never changes it.
	 */
	public static class RemotePortalContext {
		/**
		 * Looked up from the Spring context when the object is built, so it can only be
		 * constructed while that context is running.
		 */
		private MessageSource messageSource = SpringUtil.getBean(MessageSource.class);

		private Locale locale = Locale.JAPANESE;

		private String logoUrl;
		private boolean isDefaultLogo = false;

		private String remoteHost;

		private List<PortalProduct> portalProducts = Lists.newArrayList();

		private String adminMessage;
		private String version = RemoteEnv.RELAY_CLIENT_VERSION;

		public String getLogoUrl() {
			return logoUrl;
		}

		void setLogoUrl(String logoUrl) {
			this.logoUrl = logoUrl;
		}

		public boolean isDefaultLogo() {
			return isDefaultLogo;
		}

		void setDefaultLogo(boolean defaultLogo) {
			isDefaultLogo = defaultLogo;
		}

		public String getRemoteHost() {
			return remoteHost;
		}

		void setRemoteHost(String remoteHost) {
			this.remoteHost = remoteHost;
		}

		void addProduct(PortalProduct product) {
			portalProducts.add(product);
		}

		public List<PortalProduct> getPortalProducts() {
			return portalProducts;
		}

		public String getAdminMessage() {
			return adminMessage;
		}

		public void setAdminMessage(String adminMessage) {
			this.adminMessage = adminMessage;
		}

		/**
		 * Read from the properties bean on every call instead of being stored.
		 */
		public String getCybozuNewsUrl() {
			return SpringUtil.getBean(RelayClientProperties.class).CYBOZU_NEWS_URL;
		}

		public String getVersion() {
			return version;
		}

		public MessageSource getMessageSource() {
			return messageSource;
		}

		public Locale getLocale() {
			return locale;
		}

		public void setLocale(Locale locale) {
			this.locale = locale;
		}
	}

	// ログインページに埋め込むためのロゴ画像を返す
	private CybozuHttpResponse sendLogoImage(String logoFileName) throws IOException {
		// The name is URL-decoded before it is resolved and normalized, so encoded dot segments
		// and slashes are checked as well. A path outside the directory or a missing file falls
		// back to the bundled default logo instead of an error.
		Path logoDir = Paths.get(RemoteEnv.getLogoDir()).toAbsolutePath().normalize();
		Path logoFilePath = logoDir.resolve(com.cybozu.remote.client.util.StringUtil.urlDecode(logoFileName,"UTF-8")).normalize();
		// ロゴディレクトリ外のファイルは返さない
		if (!logoFilePath.startsWith(logoDir) || Files.notExists(logoFilePath)) {
			return sendImage(FileCopyUtils.copyToByteArray(resourceLoader.getResource("classpath:/images/" + DEFAULT_PORTAL_LOGO).getInputStream()));
		}
		log.trace(logoFilePath.toAbsolutePath().toString());
		// copyToByteArray reads the file fully and closes the stream.
		return sendImage(FileCopyUtils.copyToByteArray(Files.newInputStream(logoFilePath)));
	}
	//return favicon.ico
	private CybozuHttpResponse sendFaviconImage() throws IOException {
		// Always the bundled classpath icon; nothing on disk is consulted.
		return sendImage(FileCopyUtils.copyToByteArray(resourceLoader.getResource("classpath:/images/favicon.ico").getInputStream()));
	}

	/**
	 * Wraps bytes as a 200 response with an exact length and caching disabled; no Content-Type
	 * header is set.
	 */
	private CybozuHttpResponse sendImage(byte[] body) {
		CybozuHttpResponse response = new CybozuHttpResponse();
		response.setStatusLine("HTTP/1.1 200 OK");
		response.setHeader("Cache-Control", "no-cache"); // 安全のためキャッシュはさせない
		response.setResponseBody(body);
		response.setResponseContentLength(body.length);
		response.setContentCharset("UTF-8");
		response.setHttpElementCharset("UTF-8");

		return response;
	}

	/**
	 * Renders login.ftlh from the form target path, the product name, the remember-me state, the
	 * login type and, for types "1" and "2", the user and group lists fetched from the product
	 * API. Returns UTF-8 bytes.
	 */
	private byte[] getServiceLoginPage(ProductUrlEntity productUrlEntity) {
		ProductEntity productEntity = productUrlEntity.getProductEntity();
		String loginPath = com.cybozu.remote.client.util.StringUtil.trim(remoteRequest.getParameter("loginPath"));

		// A loginPath parameter is used only if isLocalPath accepts it. Otherwise the form targets
		// the login prefix plus the current URI, preceded by the remote-id prefix when one is
		// present: prefix P, login prefix L and URI /app give P + L + /app.
		if (Strings.isNullOrEmpty(loginPath) || !isLocalPath(loginPath)) {
			final String loginUrl = properties.LOGIN_URL;

			// UUID付きURLの場合はURLにUUIDを含めるようにする
			if (Strings.isNullOrEmpty(remoteIdAndMagicWord)){
				loginPath = loginUrl + this.remoteRequest.getURI();
			} else {
				loginPath = remoteIdAndMagicWord + loginUrl + this.remoteRequest.getURI();
			}
		}

		ServiceLoginContext context = new ServiceLoginContext();
		context.setLocale(remoteRequest.getLocale());
		context.setLoginPath(loginPath);
		context.setProductName(productEntity.getProductName());

		String cookieUserId = null;
		String cookieGroupId = null;

		String cookieHeader = remoteRequest.getHeader("Cookie");
		if (!Strings.isNullOrEmpty(cookieHeader)) {
			// Pairs are split on every '=', so a value containing '=' gives more than two parts
			// and is ignored. Names are compared exactly after trimming.
			for (String cookie : cookieHeader.split(";")) {
				String[] nameAndValue = cookie.trim().split("=");
				if (COOKIE_NAME_USER.equals(nameAndValue[0]) && nameAndValue.length == 2) {
					cookieUserId = nameAndValue[1].trim();
				} else if (COOKIE_NAME_GROUP.equals(nameAndValue[0]) && nameAndValue.length == 2) {
					cookieGroupId = nameAndValue[1].trim();
				}
			}
		}

		// Remember-me starts checked when a user cookie exists or any non-empty useCookie
		// parameter was sent.
		context.setUseCookie(!Strings.isNullOrEmpty(cookieUserId));
		if (!Strings.isNullOrEmpty(remoteRequest.getParameter("useCookie"))) {
			context.setUseCookie(true);
		}

		APIServer server = productEntity.toApiServer();
		String loginTypeId = remoteRequest.getParameter("loginTypeId");
		BigDecimal browserType = productUrlEntity.getBrowserType();
		if (Strings.isNullOrEmpty(loginTypeId)) {
			loginTypeId = executeLoginTypeApi(server, browserType);
		}

		context.setLoginTypeId(loginTypeId);

		List<SelectItem> userList = null;
		List<SelectItem> groupList = null;

		if ("1".equals(loginTypeId)) { // ID入力

			// Type "1" lists the users of root with the cookie user preselected, and no group list
			// is built.
			userList = getUserListOf("root", cookieUserId, server);

		} else if ("2".equals(loginTypeId)) { // ID選択
			// The group is chosen from the parameter, then the cookie, then root.
			String groupId = remoteRequest.getParameter("groupId");

			if (Strings.isNullOrEmpty(groupId))
				groupId = cookieGroupId;

			if (Strings.isNullOrEmpty(groupId))
				groupId = "root";

			groupList = getGroupListOfRoot(groupId, server);

			String userId = null;
			// A user is preselected only when no groupId parameter was sent; after changeGroup
			// with a groupId, no user is preselected.
			if (Strings.isNullOrEmpty(remoteRequest.getParameter("groupId"))) {
				userId = remoteRequest.getParameter("userId");
				if (Strings.isNullOrEmpty(userId)) {
					userId = cookieUserId;
				}
			}
			userList = getUserListOf(groupId, userId, server);

		}

		// Both lists stay null for other login types, and the template sees them as null.
		context.setUsers(userList);
		context.setGroups(groupList);

		return com.cybozu.remote.common.util.StringUtil.toByteArray(TemplateUtil.merge("login.ftlh", context),
				"UTF-8");

	}

	/**
	 * Accepts only a path that starts with a single "/", not "//" or "/\", and that contains no
	 * character below 0x20 and no 0x7f. For example, /app/top passes, while //host/x and a path
	 * holding a newline fail.
	 */
	private static boolean isLocalPath(String path) {
		if (!path.startsWith("/") || path.startsWith("//") || path.startsWith("/\\")) {
			return false;
		}
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c < 0x20 || c == 0x7f) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks the product's LoginType API for the type for this browser type; the returned string is
	 * used as loginTypeId.
	 */
	private String executeLoginTypeApi(APIServer server, BigDecimal browserType) {
		CybozuAPI loginTypeApi = new LoginType(server);
		loginTypeApi.putParameter("typ", com.cybozu.remote.client.util.StringUtil.toString(browserType));
		return (String) apiClient.execute(loginTypeApi).get("logintype");
	}

	/**
	 * Returns the default root entry followed by the groups under root from GroupList, marking as
	 * selected the entry whose id equals groupId. Each group map must carry a groupid, since
	 * equals is called on it.
	 */
	private List<SelectItem> getGroupListOfRoot(String groupId, APIServer server) {
		List<SelectItem> result = new ArrayList<SelectItem>();

		SelectItem root = new SelectItem();
		root.setLabel(resourceBundleContainer.getMessage(
				"service_login.default_group_label", remoteRequest.getLocale()));
		root.setValue("root");
		root.setSelected("root".equals(groupId));

		result.add(root);

		CybozuAPI groupListApi = new GroupList(server);
		groupListApi.putParameter("gid", "root");

		List<Map<String, String>> groupListResponse = (List<Map<String, String>>) apiClient
				.execute(groupListApi).get("group_list");

		if (!ListUtil.isNullOrEmpty(groupListResponse)) {
			groupListResponse
				.forEach(groupMap -> {
					SelectItem group = new SelectItem();
					group.setLabel(groupMap.get("groupname"));
					group.setValue(groupMap.get("groupid"));
					group.setSelected(groupMap.get("groupid").equals(groupId));
					result.add(group);
				});
		}

		return result;
	}

	/**
	 * Starts with an empty-value entry that is selected when no user is preselected, followed by
	 * the users of groupId. A null or empty API list leaves only that first entry.
	 */
	private List<SelectItem> getUserListOf(
			String groupId, String selectedUserId, APIServer server) {
		List<SelectItem> result = new ArrayList<SelectItem>();

		SelectItem noSelect = new SelectItem();
		noSelect.setLabel(resourceBundleContainer.getMessage(
				"service_login.default_user_label", remoteRequest.getLocale()));
		noSelect.setValue("");
		noSelect.setSelected(Strings.isNullOrEmpty(selectedUserId));

		result.add(noSelect);

		CybozuAPI userListApi = new UserList(server);
		userListApi.putParameter("gid", groupId);

		List<Map<String, String>> apiResponse = (List<Map<String, String>>) apiClient.execute(userListApi).get("user_list");

		if (!ListUtil.isNullOrEmpty(apiResponse)) {
			apiResponse
				.forEach(userMap -> {
					SelectItem user = new SelectItem();
					user.setLabel(userMap.get("username"));
					user.setValue(userMap.get("userid"));
					user.setSelected(userMap.get("userid").equals(selectedUserId));
					result.add(user);
				});
		}

		return result;
	}

	/**
	 * 登録されていない端末からのKUNAI接続を禁止するかどうか返す.
	 *
	 * @return 禁止する場合true
	 */
	private boolean isUnmanagedKunaiDisabled(){
		// With ENABLE_UNMANAGED_KUNAI off, access is blocked whatever the license or config says.
		if(!properties.ENABLE_UNMANAGED_KUNAI)
			return true;

		// モバイルライセンスが期限切れの場合は禁止しない
		if(LicenseUtil.isExpired(licenseMap.get(LicenseType.MOBILE.getId())))
			return false;

		// With a mobile license that has not expired, access is blocked when relayClientConfig
		// reports KUNAI as not valid.
		return !relayClientConfig.isKunaiValid();
	}

	/**
	 * 可変長バッファ.
	 */
	private static class ByteBufferWrapper {

		/**
		 * Heap-backed, so resize can copy the array returned by array().
		 */
		private ByteBuffer buf;
		private ByteBufferWrapper(int capacity) {
			buf = ByteBuffer.allocate(capacity);
		}
		static ByteBufferWrapper allocate(int capacity) {
			return new ByteBufferWrapper(capacity);
		}

		public void put(byte b) {
			if(buf.position() == buf.capacity())
				resize();
			buf.put(b);
		}

		/**
		 * Grows by 8192 bytes and keeps the written bytes and the position, with the new length as
		 * both limit and capacity. A full buffer of 100 at position 100 becomes capacity 8292 at
		 * position 100.
		 */
		private void resize() {
			int pos = buf.position();
			byte[] newBuf = Arrays.copyOf(buf.array(), buf.capacity() + 8 * 1024);
			this.buf = ByteBuffer.wrap(newBuf, pos, newBuf.length - pos);
		}
		boolean hasRemaining() {
			return buf.hasRemaining();
		}
		public void clear() {
			buf.clear();
		}
		void flip() {
			buf.flip();
		}
		public int remaining() {
			return buf.remaining();
		}
		public long position() {
			return buf.position();
		}
		int capacity() {
			return buf.capacity();
		}

		public void get(byte[] b, int off, int len) {
			buf.get(b, off, len);

		}
	}

	/**
	 * ByteBufferWrapperへ書き込むOutputStream
	 */
	private static class ByteBufferOutputStream extends OutputStream{
		private final ByteBufferWrapper buf;

		private ByteBufferOutputStream(ByteBufferWrapper buf) {
			this.buf = buf;
		}

		/**
		 * Only the low 8 bits of b are stored, and the target grows instead of overflowing.
		 */
		@Override
		public void write(int b) {
			buf.put((byte)(b & 0xff));
		}
	}

	/**
	 * fill decodes chars from source into readBuffer; write rewrites each full block and encodes
	 * it through out into outputBuffer, compressed again if the body was; read hands out
	 * outputBuffer. The last maxMatchingLength chars of each block are carried into the next one,
	 * so a match spanning a block boundary is still found.
	 */
	private static class ContentsReplaceInputStream extends InputStream {

		private final CybozuHttpResponse response;
		private final Reader source;
		private final Charset charset;
		/**
		 * Carried chars are put back into readBuffer, so this value must not exceed its 8192-char
		 * capacity.
		 */
		private final int maxMatchingLength;
		private final Pattern urlReg;
		private final String replacement;

		/**
		 * 入力バッファ
		 */
		private CharBuffer readBuffer = CharBuffer.allocate(8192);
		/**
		 * 出力バッファ
		 */
		private ByteBufferWrapper outputBuffer = ByteBufferWrapper
				.allocate(SpringUtil.getBean(RelayClientProperties.class)
							.CONVERSION_BUFFER_SIZE);
		/**
		 * sourceから読み込み、readBufferへ書き込むための一時バッファ
		 */
		private char[] tmp = new char[readBuffer.capacity()];
		/**
		 * outputBufferへの書き込み を担うOSream
		 */
		private OutputStream out = new ByteBufferOutputStream(outputBuffer);
		/**
		 * 読み込み先のreaderをcloseしたのかのフラグ
		 */
		private boolean closed = false;


		/**
		 * Lower-cased Content-Encoding values that can be unwrapped and rewrapped; both the
		 * constructor and isConvertible check against this list.
		 */
		private static List<String> ACCEPTABLE_COMPRESSIONS = ListUtil.asStringList("gzip","deflate");

		/**
		 *
		 * @param response
		 * @param reg 置換ターゲットのパターン
		 * @param replacement 置換後文字列
		 * @param maxMatchingLength ブロック境界をまたぐ一致に備えて、次のブロックへ持ち越す文字数
		 * @throws IOException
		 */
		private ContentsReplaceInputStream(CybozuHttpResponse response, String reg, String replacement, int maxMatchingLength)
				throws IOException {
			this.response = response;

			// The body is decoded and re-encoded with the response's content charset, so the
			// rewritten bytes keep that charset.
			this.charset = Charset.forName(response.getContentCharset());

			InputStream responseStream = response.getResponseBodyAsStream();
			String contentEncoding = response.getHeaderValue("Content-Encoding");
			// gzip and deflate bodies are decompressed for reading and recompressed on output, so
			// Content-Encoding stays correct. Any other encoding throws, and isConvertible already
			// excludes such bodies.
			if(contentEncoding != null) {
				if(!ACCEPTABLE_COMPRESSIONS.contains(contentEncoding.toLowerCase())) {
					throw new RuntimeException("Unsupported compression type: " + contentEncoding);
				}else if("gzip".equalsIgnoreCase(contentEncoding)) {
					responseStream = new GZIPInputStream(responseStream, readBuffer.capacity());
					out = new GZIPOutputStream(out, readBuffer.capacity());
				}else {
					responseStream = new InflaterInputStream(responseStream);
					out = new DeflaterOutputStream(out);
				}
			}

			source = new InputStreamReader(responseStream, this.charset);
			this.replacement = replacement;
			this.urlReg = Pattern.compile(reg, Pattern.CASE_INSENSITIVE);
			log.trace("reg=" + reg);
			// The length after replacement is unknown, so Content-Length is removed and set to -1;
			// readAhead may set the exact length afterwards.
			this.response.removeHeader("Content-Length");
			this.response.setResponseContentLength(-1);
			this.maxMatchingLength = maxMatchingLength;
		}

		/**
		 * Refills only when outputBuffer is drained: it clears, fills, and returns -1 if nothing
		 * was produced. It copies at most len bytes; with 3000 left and len 1024 it returns 1024
		 * and leaves 1976.
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (!outputBuffer.hasRemaining()) {
				outputBuffer.clear();
				fill();
				if(outputBuffer.position() == 0)
					return -1;
				outputBuffer.flip();
			}
			final int remaining = outputBuffer.remaining();
			len = Math.min(len, remaining);
			outputBuffer.get(b, off, len);
			return remaining - outputBuffer.remaining();
		}

		/**
		 * Single-byte reads are not supported; callers use the array form.
		 */
		@Override
		public int read() {
			throw new RuntimeException("Not Implemented");
		}

		/**
		 * If the whole source was consumed and nothing is held back, the output size is the exact
		 * body length. The buffer is flipped for reading only when it holds bytes.
		 */
		void readAhead() throws IOException {
			fill();
			if (closed && readBuffer.position() == 0) {
				response.setResponseContentLength(outputBuffer.position());
			}
			if(outputBuffer.position() > 0)
				outputBuffer.flip();

		}

		/**
		 * Loops until the source ends or outputBuffer has grown past the capacity it had on entry,
		 * meaning at least one resize happened. Chars accumulate until readBuffer holds 8192 or
		 * the source ends, and only then does write rewrite the block.
		 */
		private void fill() throws IOException {
			int capacity = outputBuffer.capacity();
			while (!closed && outputBuffer.capacity() <= capacity) {
				final int size = Math.min(tmp.length, readBuffer.capacity() - readBuffer.position());
				final int count = source.read(tmp, 0, size);
				if (count > 0) {
					readBuffer.put(tmp, 0, count);
					if(readBuffer.position() < readBuffer.capacity())
						continue;
				}
				// -1 marks end of stream: the last block is written and close releases the
				// connection and finishes out.
				boolean isFinalBlock = count == -1;
				write(isFinalBlock);
				if(isFinalBlock) {
					close();
					break;
				}
			}
		}

		/**
		 * The block is taken as a String and readBuffer is cleared before rewriting, so the
		 * held-back tail can be put back afterwards.
		 */
		private void write(boolean isFinalBlock) throws IOException {
			if (readBuffer.position() == 0) {
				return;
			}
			readBuffer.flip();
			String contents = readBuffer.toString();
			readBuffer.clear();
			final StringBuilder data = new StringBuilder(contents.length() + 1024);
			for (Matcher m = urlReg.matcher(contents); m.find(); ) {
				data.append(contents, 0, m.start(1));
				data.append(replacement);
				contents = contents.substring(m.end(1));
				m.reset(contents);
			}
			data.append(contents);

			if (isFinalBlock) {
				out.write(s2b(data.toString()));
			} else {
				// Non-final blocks hold back their last maxMatchingLength already-rewritten chars
				// in readBuffer. With 8192 chars and 200 held back, 7992 are encoded now; shorter
				// data is held back whole.
				if(data.length() < maxMatchingLength) {
					readBuffer.put(data.toString().toCharArray());
				} else {
					out.write(s2b(data.substring(0 , data.length() - maxMatchingLength)));
					readBuffer.put(data.substring(data.length() - maxMatchingLength).toCharArray());
				}
			}
		}

		/**
		 * Runs only once. It closes the source and releases the backend connection, writes what is
		 * left in readBuffer as the final block, then closes out, which for gzip or deflate writes
		 * the compressed tail into outputBuffer.
		 */
		@Override
		public void close() throws IOException {
			if (!closed) {
				IOUtils.closeQuietly(source);
				this.response.releaseConnection();
				closed = true;
				write(true);
				out.close();
			}
		}

		private byte[] s2b(String str) {
			return str.getBytes(charset);
		}

		/**
		 * True only when there is no Content-Disposition, the MIME type is in
		 * CONVERTIBLE_MIME_TYPE, and the body has no encoding or is gzip/deflate; attachments are
		 * never rewritten.
		 */
		static boolean isConvertible(CybozuHttpResponse response) {
			if (response.getHeader("Content-Disposition") != null) {
				return false;
			}

			List<String> acceptableContents = SpringUtil.getBean(RelayClientProperties.class).CONVERTIBLE_MIME_TYPE;
			if(acceptableContents.contains(response.getType())) {

				// 非圧縮、あるいはGzip, Deflateならtrue
				String contentEncoding = response.getHeaderValue("Content-Encoding");
				if(contentEncoding != null) {
					return ACCEPTABLE_COMPRESSIONS.contains(contentEncoding.toLowerCase());
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Option for the login form's user and group selects: label, submitted value, and whether it
	 * starts selected.
	 */
	public static class SelectItem {
		private boolean selected;
		private String label;
		private String value;

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * Model for login.ftlh. loginTypeId decides which lists are filled, and groups or users may be
	 * null; the locale defaults to Japanese until getServiceLoginPage sets the request's locale.
	 */
	public static class ServiceLoginContext {
		private MessageSource messageSource = SpringUtil.getBean(MessageSource.class);

		private Locale locale = Locale.JAPANESE;
		private String version = RemoteEnv.RELAY_CLIENT_VERSION;

		private String productName;
		private String loginPath;
		private String loginTypeId;
		private List<SelectItem> groups;
		private List<SelectItem> users;
		private boolean useCookie;

		public MessageSource getMessageSource() {
			return messageSource;
		}

		public void setMessageSource(MessageSource messageSource) {
			this.messageSource = messageSource;
		}

		public String getProductName() {
			return productName;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public String getLoginPath() {
			return loginPath;
		}

		public void setLoginPath(String loginPath) {
			this.loginPath = loginPath;
		}

		public String getLoginTypeId() {
			return loginTypeId;
		}

		public void setLoginTypeId(String loginTypeId) {
			this.loginTypeId = loginTypeId;
		}

		public Locale getLocale() {
			return locale;
		}

		public void setLocale(Locale locale) {
			this.locale = locale;
		}

		public String getVersion() {
			return version;
		}

		public List<SelectItem> getGroups() {
			return groups;
		}

		public void setGroups(List<SelectItem> groups) {
			this.groups = groups;
		}

		public List<SelectItem> getUsers() {
			return users;
		}

		public void setUsers(List<SelectItem> users) {
			this.users = users;
		}

		public boolean isUseCookie() {
			return useCookie;
		}

		public void setUseCookie(boolean useCookie) {
			this.useCookie = useCookie;
		}
	}
}
