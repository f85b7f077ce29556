/*
 * Builds one user HTTP request from chunks sent by the relay server. readHeaders parses the
 * request line and headers from chunk 0, which is decoded with the terminal type's encoding. The
 * body then grows through bodyWrite, or lives in a temp file set with setTempFile. Parameters come
 * from the query string, and also from the body once readBody has run. The two relay headers for
 * the UUID and the URL auth part go into their own fields instead of the header map, and a missing
 * UUID means master-certificate access. Timestamps recorded along the way feed outputAccessLog,
 * which gives each step as milliseconds since construction.
 */
package com.cybozu.remote.client.relayclient.http;

import com.cybozu.remote.client.relayclient.engine.RelayClientEngine;
import com.cybozu.remote.client.relayclient.engine.factory.RelayClientEngineFactory;
import com.cybozu.remote.client.relayclient.exception.TempFileNotFoundException;
import com.cybozu.remote.client.relayclient.protocol.FileDeleteOnCloseInputStream;
import com.cybozu.remote.client.relayclient.protocol.TempFile;
import com.cybozu.remote.client.relayclient.session.ConcurrentAccessManager;
import com.cybozu.remote.client.relayclient.session.RemoteAccessSession;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.locale.LocaleManager;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.TerminalType;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * リレーサーバから受け取ったユーザーのHTTPリクエスト。<br>
 * チャンク0(リクエスト行とヘッダ)とボディのチャンクから組み立てる。<br>
 * 個人証明書の UUID と URL の認証部分(/リモートID/マジックワード の マジックワード)は、リレーサーバが付与するヘッダ
 * X-CYBOZU-REMOTE-UUID, X-CYBOZU-REMOTE-AUTH で受け取る。UUID が無ければマスター証明書でのアクセスとする。
 * この2つのヘッダはプロダクトには転送しない。
 */
public class RemoteRequest {

	/** 個人証明書の UUID を渡すヘッダ(リレーサーバが付与) */
	public static final String X_CYBOZU_REMOTE_UUID = "X-CYBOZU-REMOTE-UUID";
	/** URL の認証部分を渡すヘッダ(リレーサーバが付与) */
	public static final String X_CYBOZU_REMOTE_AUTH = "X-CYBOZU-REMOTE-AUTH";

	private static final String X_CYBOZU_MOBILE = "X-Cybozu-Mobile";
	private static final String X_CYBOZU_MOBILE_ACTION = "X-Cybozu-Mobile-Action";
	private static final String X_CYBOZU_MOBILE_VERSION = "X-Cybozu-Mobile-Version";
	private static final String SESSION_COOKIE_NAME = "RMSCALID";

	private static final Logger accessLog = LoggerFactory.getLogger("accessLog");

	private final String requestId;
	private final Chunk chunk;
	private final TerminalType terminalType;
	/**
	 * Set when the object is created. It is the base for isTimeout and for every elapsed value in
	 * the access log.
	 */
	private final long startTime = System.currentTimeMillis();

	private String method;
	private String uri;
	/**
	 * LinkedCaseInsensitiveMap keeps the insertion order and looks names up without regard to
	 * case, so getHeader("content-length") finds "Content-Length".
	 */
	private final Map<String, String> headers = new LinkedCaseInsensitiveMap<>();
	private boolean headersRead = false;
	/**
	 * Stays -1 unless the method carries a body and readHeaders parses its Content-Length.
	 */
	private int contentLength = -1;
	private String uuid;
	private String remoteAuth;

	/**
	 * The request body held in memory and filled by bodyWrite. It is used unless a temp file is
	 * set.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private String requestBody;
	/**
	 * Used both for URL-decoding parameters and for turning the body into a string in readBody.
	 */
	private Charset decodingCharset = StandardCharsets.UTF_8;
	private TempFile tempFile;
	private int totalNumberOfPostChunks;
	private int currentChunkNo;

	private RelayClientEngine relayClientEngine;
	private String remoteRequestURL;
	private String requestURL;

	private long bodyReadTime;
	private long writeBackFirstChunkTime;
	private long productRequestSendTime;
	private long productResponseHeadersReadTime;
	private long productResponseBodyReadTime;
	private long doneTime;
	/**
	 * volatile because done() may be called on one thread while another reads isDone.
	 */
	private volatile boolean done = false;

	public RemoteRequest(String requestId, Chunk chunk) {
		this.requestId = requestId;
		this.chunk = chunk;
		// The terminal type comes from the chunk header and later selects the charset used to
		// decode chunk 0.
		this.terminalType = chunk.getHeader().getTerminalType();
	}

	/**
	 * チャンク0のリクエスト行とヘッダを読み込む。
	 *
	 * @return 0: 成功、-1: 不正なリクエスト
	 */
	public int readHeaders() {
		try {
			// Splitting on CRLF gives the request line first, then one header per element, up to
			// the blank line.
			String[] lines = new String(chunk.getBody(), terminalType.getEncoding()).split("\r\n");
			String[] requestLine = lines[0].split(" ");
			// Needs exactly three space-separated parts with an HTTP version last, as in "GET
			// /a?b=1 HTTP/1.1". Extra spaces in the URI make the request invalid.
			if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
				return -1;
			}
			method = requestLine[0];
			uri = requestLine[1];
			// Stops at the first empty line, which ends the header block, so any body text after
			// it in chunk 0 is ignored.
			for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
				int colon = lines[i].indexOf(':');
				// Rejects a line with no colon (-1) or with a colon in first place (0), which
				// would give an empty name.
				if (colon <= 0) {
					return -1;
				}
				String name = lines[i].substring(0, colon).trim();
				String value = lines[i].substring(colon + 1).trim();
				// The relay headers are kept in fields and never enter headers, so
				// getHeaderNamesSet never lists them.
				if (X_CYBOZU_REMOTE_UUID.equalsIgnoreCase(name)) {
					uuid = value;
				} else if (X_CYBOZU_REMOTE_AUTH.equalsIgnoreCase(name)) {
					remoteAuth = value;
				} else {
					String separator = "Cookie".equalsIgnoreCase(name) ? "; " : ", ";
					// Repeated headers are joined into one value. Two Accept lines "a" and "b"
					// give "a, b", while two Cookie lines "x=1" and "y=2" give "x=1; y=2".
					headers.merge(name, value, (a, b) -> a + separator + b);
				}
			}
			if (hasEntityEnclosingMethod()) {
				// A missing Content-Length gives null here and a non-numeric one fails to parse.
				// Both throw, and the catch below returns -1.
				contentLength = Integer.parseInt(headers.get("Content-Length"));
				if (contentLength < 0) {
					return -1;
				}
			}
		} catch (Exception e) {
			return -1;
		}
		// Set only when parsing fully succeeds, so a -1 result leaves isHeadersRead false.
		headersRead = true;
		return 0;
	}

	public boolean isHeadersRead() {
		return headersRead;
	}

	public String getRequestId() {
		return requestId;
	}

	public TerminalType getTerminalType() {
		return terminalType;
	}

	public String getMethod() {
		return method;
	}

	/** ボディを持つメソッド(GET, HEAD, OPTIONS, DELETE 以外)か */
	public boolean hasEntityEnclosingMethod() {
		// Returns false while method is still null, that is, before readHeaders has parsed a
		// request line.
		return method != null && !StringUtils.equalsAnyIgnoreCase(method, "GET", "HEAD", "OPTIONS", "DELETE");
	}

	/** @return Content-Length。ボディを持たないメソッドでは -1 */
	public int getContentLength() {
		return contentLength;
	}

	/** @return 受信したままのパスとクエリ文字列(認証部分を含む) */
	public String getURI() {
		return uri;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Set<String> getHeaderNamesSet() {
		return headers.keySet();
	}

	/**
	 * クエリ文字列と、読み込み済みの application/x-www-form-urlencoded のボディからパラメータを取得する。
	 *
	 * @return 最初に現れた値。無ければ null
	 */
	public String getParameter(String name) {
		// With no "?" this gives an empty query, so the lookup falls through to the body.
		String query = StringUtils.substringAfter(uri, "?");
		String value = findParameter(query, name);
		String contentType = getHeader("Content-Type");
		// A value in the query string wins over the body. The body is searched only after readBody
		// has filled requestBody and only for form-encoded content.
		if (value == null && requestBody != null && contentType != null
				&& contentType.startsWith("application/x-www-form-urlencoded")) {
			value = findParameter(requestBody, name);
		}
		return value;
	}

	private String findParameter(String parameters, String name) {
		// StringUtils.split drops empty tokens, so "a=1&&b=2" yields just the two pairs.
		for (String pair : StringUtils.split(parameters, '&')) {
			// The limit of 2 keeps any further '=' in the value, so "x=a=b" gives "a=b". A bare
			// "flag" gives an empty string.
			String[] nameAndValue = pair.split("=", 2);
			if (name.equals(decode(nameAndValue[0]))) {
				return nameAndValue.length == 2 ? decode(nameAndValue[1]) : "";
			}
		}
		return null;
	}

	private String decode(String s) {
		try {
			return URLDecoder.decode(s, decodingCharset);
		} catch (IllegalArgumentException e) {
			// Malformed percent escapes such as "%zz" make URLDecoder throw, so the raw text is
			// returned unchanged.
			return s;
		}
	}

	/** パラメータとボディを文字列にする文字コードを指定する(既定は UTF-8)。 */
	public void setDecodingCharset(Charset decodingCharset) {
		this.decodingCharset = decodingCharset;
	}

	/**
	 * メモリ上のボディを文字列として読み込む。以後 getParameter はボディのパラメータも返す。
	 *
	 * @return ボディの文字列
	 */
	public String readBody() {
		// Decodes only the in-memory body with the current charset, so setDecodingCharset has to
		// come first to take effect.
		requestBody = new String(body.toByteArray(), decodingCharset);
		return requestBody;
	}

	public void bodyWrite(byte[] data) {
		body.writeBytes(data);
	}

	/** @return ボディのストリーム(テンポラリーファイルがあればそのファイル) */
	public InputStream getInputStream() throws TempFileNotFoundException {
		// The in-memory case copies the bytes on each call, so every stream starts from the
		// beginning.
		return hasTempFile() ? openTempFileInputStream() : new ByteArrayInputStream(body.toByteArray());
	}

	/** Accept-Language の先頭の言語。無ければ既定の言語 */
	public Locale getLocale() {
		String acceptLanguage = getHeader("Accept-Language");
		if (Strings.isNullOrEmpty(acceptLanguage)) {
			return LocaleManager.DEFAULT;
		}
		// Takes the first tag before any ',' or ';'. For example "ja-JP,en;q=0.8" gives "ja-JP".
		return Locale.forLanguageTag(acceptLanguage.split("[,;]")[0].trim());
	}

	public int getTotalNumberOfPostChunks() {
		return totalNumberOfPostChunks;
	}

	public void setTotalNumberOfPostChunks(int totalNumberOfPostChunks) {
		this.totalNumberOfPostChunks = totalNumberOfPostChunks;
	}

	public void setCurrentChunkNo(int currentChunkNo) {
		this.currentChunkNo = currentChunkNo;
	}

	public void setTempFile(TempFile tempFile) {
		this.tempFile = tempFile;
	}

	public TempFile getTempFile() {
		return tempFile;
	}

	public boolean hasTempFile() {
		return tempFile != null;
	}

	/** @return 読み終えると削除されるテンポラリーファイルのストリーム */
	public InputStream openTempFileInputStream() throws TempFileNotFoundException {
		try {
			// A FileNotFoundException is turned into the project's TempFileNotFoundException.
			return new FileDeleteOnCloseInputStream(tempFile);
		} catch (FileNotFoundException e) {
			throw new TempFileNotFoundException();
		}
	}

	/** @return このリクエストを処理するエンジン(初回に生成) */
	public RelayClientEngine getRelayClientEngine() {
		if (relayClientEngine == null) {
			// The engine comes from the Spring factory bean on the first call and is kept for
			// later calls.
			relayClientEngine = SpringUtil.getBean(RelayClientEngineFactory.class).create(this);
		}
		return relayClientEngine;
	}

	public String getRemoteAuth() {
		return remoteAuth;
	}

	public boolean isMasterCertAccess() {
		return uuid == null;
	}

	public String getUuid() {
		return uuid;
	}

	public void setRemoteRequestURL(String remoteRequestURL) {
		this.remoteRequestURL = remoteRequestURL;
	}

	/** @return ユーザーがアクセスしたURL(認証部分とクエリ文字列を除く) */
	public String getRemoteRequestURL() {
		return remoteRequestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	/** @return 転送先のURL */
	public StringBuffer getRequestURL() {
		// Each call returns a new StringBuffer, so callers can append without changing the stored
		// URL. requestURL must have been set before this is called.
		return new StringBuffer(requestURL);
	}

	/** @return Cookie RMSCALID の同時アクセスセッション。無ければ null */
	public RemoteAccessSession getRemoteAccessSession() {
		String cookie = Strings.nullToEmpty(getHeader("Cookie"));
		for (String nameAndValue : cookie.split(";")) {
			// Cookie pairs are trimmed, so "a=1; RMSCALID=k1" matches on " RMSCALID=k1" and gives
			// the key "k1". The first matching pair is used.
			if (nameAndValue.trim().startsWith(SESSION_COOKIE_NAME + "=")) {
				String key = nameAndValue.trim().substring(SESSION_COOKIE_NAME.length() + 1);
				return SpringUtil.getBean(ConcurrentAccessManager.class).getSession(key);
			}
		}
		return null;
	}

	public String getCybozuMobileHeaderValue() {
		return getHeader(X_CYBOZU_MOBILE);
	}

	public String getCybozuMobileActionHeaderValue() {
		return getHeader(X_CYBOZU_MOBILE_ACTION);
	}

	public String getCybozuMobileVersionHeaderValue() {
		return getHeader(X_CYBOZU_MOBILE_VERSION);
	}

	public void recordBodyReadTime() {
		bodyReadTime = System.currentTimeMillis();
	}

	public void recordWriteBackFirstChunkTime() {
		writeBackFirstChunkTime = System.currentTimeMillis();
	}

	public void recordProductResponseBodyReadTime() {
		productResponseBodyReadTime = System.currentTimeMillis();
	}

	public void setProductRequestSendTime(long productRequestSendTime) {
		this.productRequestSendTime = productRequestSendTime;
	}

	public void setProductResponseHeadersReadTime(long productResponseHeadersReadTime) {
		this.productResponseHeadersReadTime = productResponseHeadersReadTime;
	}

	/** 最後のチャンクを書き戻した */
	public void done() {
		// The time is recorded before the flag is set, so a reader that sees done can also use
		// doneTime for the log.
		doneTime = System.currentTimeMillis();
		done = true;
	}

	public boolean isDone() {
		return done;
	}

	/** @return 受信から timeoutMillis 以上経過したか */
	public boolean isTimeout(long timeoutMillis) {
		// Measured from construction, not from the last chunk, so a slow upload can time out while
		// it is still arriving.
		return System.currentTimeMillis() - startTime >= timeoutMillis;
	}

	/**
	 * アクセスログを出力する。<br>
	 * requestId,端末種別,証明書(master または UUID),メソッド,URL,完了したか,
	 * 受信からの経過時間(ミリ秒。未記録は -1): ボディ受信完了,レスポンスボディ読込完了,最初のチャンク書き戻し,完了,
	 * プロダクトへの送信時間,プロダクトのヘッダ読込時間
	 */
	public void outputAccessLog() {
		// Falls back to the raw URI, with its auth part, when no remote request URL has been set.
		accessLog.info(String.join(",", requestId, String.valueOf(terminalType),
				uuid == null ? "master" : uuid, method, Objects.toString(remoteRequestURL, uri),
				String.valueOf(done), elapsed(bodyReadTime), elapsed(productResponseBodyReadTime),
				elapsed(writeBackFirstChunkTime), elapsed(doneTime),
				elapsed(productRequestSendTime), elapsed(productResponseHeadersReadTime)));
	}

	private String elapsed(long time) {
		// A time of 0 means the step was never recorded and is logged as -1. With startTime 1000
		// and bodyReadTime 1250 the result is "250".
		return String.valueOf(time == 0 ? -1 : time - startTime);
	}
}
