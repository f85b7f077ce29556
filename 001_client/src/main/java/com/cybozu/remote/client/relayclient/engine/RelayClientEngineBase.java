/*
 * Shared base for engines that turn a request relayed from the server into an outgoing HTTP
 * request and send the results back as chunks. initialize captures the request identifiers and
 * works out the path prefix to strip, and prepare then rebuilds the target URLs from the Host
 * header and runs the license and certificate checks. Subclasses supply executeImpl, which can
 * build a request with convertRequest plus customizeRequest and send it with executeRequest; the
 * response is kept so dispose can release its connection. Certificate access times are throttled
 * through a static map shared by all instances and written out in bulk by
 * flushCertificateLastAccessMap.
 */
package com.cybozu.remote.client.relayclient.engine;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.relayclient.RelayClient;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.exception.ExpiredCertificateException;
import com.cybozu.remote.client.relayclient.exception.InvalidCertificateException;
import com.cybozu.remote.client.relayclient.exception.InvalidPersonalCertificateException;
import com.cybozu.remote.client.relayclient.exception.TempFileNotFoundException;
import com.cybozu.remote.client.relayclient.front.logic.FrontLogic;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.client.system.exception.RemoteRuntimeException;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkCommandType;
import com.cybozu.remote.protocol.ChunkHeader;
import com.cybozu.remote.protocol.TerminalType;
import com.google.common.base.Strings;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/*
 * プロトコル変換エンジンの共通クラス
 */
public abstract class RelayClientEngineBase implements RelayClientEngine {

	/**
	 * Used when lc_sys is absent, and as the fallback when the mapped charset is not supported by
	 * the JVM.
	 */
	private static final String DEFAULT_HTTP_ELEMENT_CHARSET = "MS932";
	protected static Logger log = LoggerFactory.getLogger(RelayClientEngineBase.class);
	/**
	 * Keys are regular expressions matched against the whole language string, tried in insertion
	 * order; for example "en-us" matches "en-.+", while "zh" matches only exactly "zh".
	 */
	private static final Map<String, String> HTTP_ELEMENT_CHARSET_MAPPING = new LinkedHashMap<>();
	/**
	 * Per-uuid time of the last persisted certificate access; static, so it is shared by every
	 * engine instance and thread.
	 */
	private static Map<String, Timestamp> certificateLastAccessMap = new ConcurrentHashMap<>();

	static {
		HTTP_ELEMENT_CHARSET_MAPPING.put("ja", "MS932");
		HTTP_ELEMENT_CHARSET_MAPPING.put("zh", "CP936");
		HTTP_ELEMENT_CHARSET_MAPPING.put("zh-cn", "CP936");
		HTTP_ELEMENT_CHARSET_MAPPING.put("zh-sg", "CP936");
		HTTP_ELEMENT_CHARSET_MAPPING.put("zh-hk", "CP950");
		HTTP_ELEMENT_CHARSET_MAPPING.put("zh-mo", "CP950");
		HTTP_ELEMENT_CHARSET_MAPPING.put("zh-tw", "CP950");
		HTTP_ELEMENT_CHARSET_MAPPING.put("en", "CP1252");
		HTTP_ELEMENT_CHARSET_MAPPING.put("en-.+", "CP1252");
	}

	protected RemoteRequest remoteRequest;
	protected APIClient apiClient;
	protected String remoteId;
	protected String requestId;
	/**
	 * Path prefix removed from the request URI in prepare; stays null when the request carries no
	 * remote auth.
	 */
	protected String remoteIdAndMagicWord;
	protected TerminalType terminalType;

	@Autowired
	@Qualifier("httpClientForWorker")
	private HttpClient httpClient;
	@Autowired
	protected ConcurrentMap<Integer, LicenseEntity> licenseMap;
	@Autowired
	private RelayClient relayClient;
	@Autowired
	private FrontLogic frontLogic;
	@Autowired
	private RelayClientConfig relayClientConfig;
	@Autowired
	private RelayClientProperties properties;

	/**
	 * Latest response from executeRequest, released in dispose.
	 */
	private CybozuHttpResponse response = null;


	@Override
	public void initialize(RemoteRequest remoteRequest) {
		this.remoteRequest = remoteRequest;
		this.requestId = remoteRequest.getRequestId();
		this.remoteId = relayClient.getRemoteId();
		this.terminalType = remoteRequest.getTerminalType();

		// Looked up by bean name from the Spring context rather than injected.
		apiClient = (APIClient) SpringUtil.getBean("apiClientForWorker");

		if (remoteRequest.getRemoteAuth() != null) {
			if (remoteRequest.isMasterCertAccess()) {
				// For example remoteId "r1" and auth "abc" give "/r1/abc".
				remoteIdAndMagicWord = "/" + remoteId + "/" + remoteRequest.getRemoteAuth();
			} else {
				remoteIdAndMagicWord = frontLogic.getCellularAccessKeyAndMagicWord(remoteRequest.getUuid());
			}
		}
	}

	@Override
	public void prepare() throws Exception {
		String requestPathWithQueryString = remoteRequest.getURI();
		String host = remoteRequest.getHeader("Host");
		String protocol = getProtocol();

		// When the prefix is null, nullToEmpty makes contains true, and StringUtils.replace with a
		// null search string returns the URI unchanged.
		if (requestPathWithQueryString.contains(Strings.nullToEmpty(remoteIdAndMagicWord))) {
			requestPathWithQueryString = StringUtils.replace(requestPathWithQueryString, remoteIdAndMagicWord, "");
		}

		// For example "/g/index.cgi?a=1" becomes "/g/index.cgi".
		String requestUriExceptQueryString = requestPathWithQueryString.split("\\?")[0];

		remoteRequest.setRemoteRequestURL(protocol + host + requestUriExceptQueryString);
		remoteRequest.setRequestURL(protocol + host + requestPathWithQueryString);

		// The license is checked before the certificate; any exception from either propagates out
		// of prepare.
		doLicenseCheck();
		doCertificateCheck();
	}

	protected abstract CybozuHttpResponse executeImpl() throws Exception;

	/**
	 * 各Engine毎にHttpRequestをカスタマイズする
	 *
	 * @param request
	 */
	protected abstract void customizeRequest(CybozuHttpRequest request);

	/**
	 * Relayからの受け取ったリクエストでベースのHttpRequestを作成する。<br>
	 * 各Engine毎にHttpRequestをカスタマイズする場合はcustomizeRequestをオーバーライドすることで対処する。
	 *
	 * @param charset
	 * @param outputHeaderLog
	 * @return
	 * @throws TempFileNotFoundException
	 * @see #customizeRequest(CybozuHttpRequest)
	 */
	protected CybozuHttpRequest convertRequest(String charset, boolean outputHeaderLog) throws TempFileNotFoundException {
		CybozuHttpRequest request = new CybozuHttpRequest(remoteRequest.getRequestURL().toString());
		request.setMethodName(remoteRequest.getMethod());
		// A redirect response is returned as it is instead of being followed.
		request.setFollowRedirects(false);
		request.setContentLength(remoteRequest.getContentLength());
		request.setOutputHeaderLog(outputHeaderLog);
		request.setContentCharset(charset);

		// リクエストのシステム言語からレスポンスのメッセージを言語を読み分ける
		request.setHttpElementCharset(DEFAULT_HTTP_ELEMENT_CHARSET);
		// The charset is chosen from lc_sys; "zh-tw" gives CP950, while an unmapped value such as
		// "fr" gives properties.HTTP_ELEMENT_CHARSET, which falls back to MS932 if the JVM does
		// not support it.
		String systemLanguage = remoteRequest.getParameter("lc_sys");
		if (!Strings.isNullOrEmpty(systemLanguage)) {
			String supportedCharset = getCharsetOf(systemLanguage);
			if (!Charset.isSupported(supportedCharset)) {
				log.warn(String.format("%s,%s is not supported", remoteRequest.getRequestId(), supportedCharset));
				supportedCharset = DEFAULT_HTTP_ELEMENT_CHARSET;
			}
			request.setHttpElementCharset(supportedCharset);
		}

		//set request header
		for (String headerName : remoteRequest.getHeaderNamesSet()) {
			// Connection, Content-Length, Transfer-Encoding and Host are not copied; the length is
			// set above and the host is already part of the request URL.
			if ("Connection".equalsIgnoreCase(headerName)) {
				if (log.isTraceEnabled() && outputHeaderLog) {
					log.trace(remoteRequest.getRequestId() + ",Remove connection header from remote request");
				}
				continue;
			} else if ("Content-Length".equalsIgnoreCase(headerName) || "Transfer-Encoding".equalsIgnoreCase(headerName) || "Host".equalsIgnoreCase(headerName)) {
				continue;
			}
			String headerValue = remoteRequest.getHeader(headerName);
			request.addHeader(headerName, headerValue);
			if (log.isTraceEnabled() && outputHeaderLog) {
				log.trace(remoteRequest.getRequestId() + ",Accept Request Header#" + headerName + ":" + headerValue);
			}
		}
		// Runs after the headers are copied, so a subclass can overwrite them, and before the body
		// is attached.
		customizeRequest(request); //cybozu　専用のヘッダー情報入れ替え
		// A temp-file body is streamed rather than read into memory; opening it can throw
		// TempFileNotFoundException.
		if (remoteRequest.hasTempFile()) {
			request.setInputStream(remoteRequest.openTempFileInputStream());
		} else {
			request.setRequestBody(remoteRequest.readBody());
		}
		return request;
	}

	/**
	 * HttpClientを実行して、レスポンスを保持する。<br>
	 *
	 * @param request
	 * @param doBuffer
	 * @return
	 */
	protected CybozuHttpResponse executeRequest(CybozuHttpRequest request, boolean doBuffer) {
		// Overwrites the stored response, so if this is called more than once only the last
		// response is released by dispose.
		response = httpClient.execute(request, doBuffer);
		return response;
	}

	@Override
	public CybozuHttpResponse execute() {
		// An Exception is reported as an error chunk and null is returned; any other Throwable is
		// logged and the process exits with status 1.
		try {
			return executeImpl();
		} catch (Exception e) {
			sendErrorMessageChunk(e);
		} catch (Throwable t) {
			log.warn(requestId + "," + getClass().getSimpleName() + ",execute: error", t);
			System.exit(1);
		}
		return null;
	}

	@Override
	public void dispose() {
		// Null when executeRequest never ran.
		if (response != null) {
			boolean success = response.releaseConnection();
			if (log.isTraceEnabled() && success) {
				log.trace(remoteRequest.getRequestId() + ",release connection");
			}

		}

	}

	/**
	 * header,bodyの順番で戻す<br>
	 * header情報と、body情報は同じスレッドで書き戻すこと<br>
	 * Chunkのモード指定を行うためのメソッド
	 *
	 * @param header
	 * @param body
	 */
	protected void writeBack(String header, String body) {
		try {
			// The header goes in chunk 0 and the body in chunk 1; an empty or null body sends only
			// chunk 0, marked last. Exceptions are logged and not rethrown.
			boolean hasBody = !Strings.isNullOrEmpty(body);
			writeBack(0, header, !hasBody);
			if (hasBody) {
				writeBack(1, body, true);
			}
		} catch (Exception e) {
			log.error(requestId + "," + getClass().getSimpleName() + " writeBack:", e);
		}
	}

	/**
	 * Chunkに指定の本文を格納して、書き込みを行う。<br>
	 * Chunkのモード変更は行わないメソッド
	 *
	 * @param chunkNo
	 * @param chunkBody
	 * @param lastFlag
	 * @throws Exception
	 */
	private void writeBack(int chunkNo, String chunkBody, boolean lastFlag) throws Exception {
		Chunk chunk = new Chunk();
		ChunkHeader chunkHeader = chunk.getHeader();
		chunkHeader.setChunkNo(chunkNo);
		chunkHeader.setCommandType(ChunkCommandType.NORMAL_CHUNK);
		chunkHeader.setRemoteId(remoteId);
		chunkHeader.setRequestId(requestId);
		chunkHeader.setLastFlag(lastFlag);
		chunkHeader.setTerminalType(terminalType);
		// Encoded with the terminal type's encoding, so initialize must have set terminalType.
		chunk.setBody(chunkBody.getBytes(terminalType.getEncoding()));
		relayClient.writeBack(chunk);
	}

	protected String getProtocol() {
		String xCybozuRemoteSSL = remoteRequest.getHeader("X-CYBOZU-REMOTE-SSL");
		// Only the exact value "1" selects https; a missing header gives http.
		return "1".equals(xCybozuRemoteSSL) ? "https://" : "http://";
	}

	/**
	 * システム言語からcharsetを取得する。<br>
	 * 該当する言語がない場合は設定のデフォルト文字コードを返す
	 *
	 * @param systemLanguage
	 * @return String
	 */
	private String getCharsetOf(String systemLanguage) {
		// The first pattern that matches wins.
		for (String supportedLangPattern : HTTP_ELEMENT_CHARSET_MAPPING.keySet()) {
			if (Pattern.matches(supportedLangPattern, systemLanguage)) {
				return HTTP_ELEMENT_CHARSET_MAPPING.get(supportedLangPattern);
			}
		}
		return properties.HTTP_ELEMENT_CHARSET;
	}

	@Override
	public void doCertificateCheck() throws Exception {
		// Master-certificate access checks only the configuration flag; personal access checks
		// invalid before expired and records the access only after both pass.
		if (remoteRequest.isMasterCertAccess()) {
			if (relayClientConfig.isMasterCertificateInvalid()) {
				throw new InvalidCertificateException();
			}
		} else {
			if (frontLogic.isCertificateInvalid(remoteRequest.getUuid())) {
				throw new InvalidPersonalCertificateException();
			}
			if (frontLogic.isCertificateExpired(remoteRequest.getUuid())) {
				throw new ExpiredCertificateException();
			}
			updateCertificateLastAccessTimestamp(remoteRequest.getUuid());
		}
	}

	private static void updateCertificateLastAccessTimestamp(String uuid) {
		Timestamp previousAccess = certificateLastAccessMap.get(uuid);
		int span = SpringUtil.getBean(RelayClientProperties.class).UPDATE_LAST_LOGIN_SPAN;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// span is in minutes; with a span of 10, a write happens only when more than 600000 ms
		// have passed since the recorded time, and the first access for a uuid always writes.
		if (previousAccess == null || now.getTime() - previousAccess.getTime() > 1000 * 60 * span) {
			// Persistence failures are logged inside the call, so the map is still updated
			// afterwards.
			updateCertificateLastAccessTimestamp(uuid, now);
			certificateLastAccessMap.put(uuid, now);
		}
	}

	private static void updateCertificateLastAccessTimestamp(String uuid, Timestamp timestamp) {
		try {
			// Static context, so the bean is fetched from Spring instead of using the injected
			// field.
			SpringUtil.getBean(FrontLogic.class).updateCertificateLatestAccessTimestamp(uuid, timestamp);
		} catch (Exception e) {
			log.error(new RemoteRuntimeException(e).getStackTraceAsString());
		}
	}

	protected static void flushCertificateLastAccessMap() {
		try {
			// Writes every cached timestamp again; the finally block empties the map even if a
			// write throws.
			certificateLastAccessMap.forEach(RelayClientEngineBase::updateCertificateLastAccessTimestamp);
		} finally {
			certificateLastAccessMap.clear();
		}
	}

}
