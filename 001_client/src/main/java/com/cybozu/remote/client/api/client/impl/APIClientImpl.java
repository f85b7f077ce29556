/*
 * Sends each API call over HTTP with cookies attached, parses the XML reply into a Map and turns
 * fault replies into APIException. execute wraps executeAPI and, on a session auth error,
 * reconnects that server's session through the store and runs the call once more. executeAPI
 * merges the session's server cookies into a transaction cookie set held by this instance, so
 * cookies gathered in one call are sent on every later call from the same client. Cookie updates
 * are applied only after a reply without faultCode.
 */
package com.cybozu.remote.client.api.client.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.APISession;
import com.cybozu.remote.client.api.APISessionStore;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.client.Cookie;
import com.cybozu.remote.client.api.client.SetCookieParser;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.util.xml.XMLParser;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.http.HttpClient;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.stream.XMLStreamException;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APIClientの実装クラス
 *
 */
public class APIClientImpl implements APIClient {

    /** ロガー */
    private Logger logger = LoggerFactory.getLogger(APIClient.class);

    /**
     * Supplies the session and its session cookie for each API server, and re-establishes the
     * session when execute retries.
     */
    private APISessionStore apiSessionStore;

    /** Transaction Cookie */
    private Set<Cookie> transactionCookieSet = new HashSet<>();

    /**
     * Sends the built request; any exception it throws is reported as API_ILLEGAL_URL.
     */
    private HttpClient httpClient;

    /**
     * コンストラクタ
     *  @param apiSessionStore
     *            APIセッションストア
     * @param httpClient
     *            HTTPクライアント
     */
    public APIClientImpl(APISessionStore apiSessionStore, HttpClient httpClient) {
        this.apiSessionStore = apiSessionStore;
        this.httpClient = httpClient;
    }

    /**
     * APIを実行する
     *
     * @param api
     *            リクエストパラメータ
     *
     * @return APIレスポンスをMapとして返す
     *
     * @throws APIException
     *             API実行時のエラー
     */
    @Override
    public Map<String, Object> execute(CybozuAPI api) throws APIException {
        Map<String, Object> parsedResponse;
        try {
            parsedResponse = executeAPI(api);
        } catch (APIException e) {
            // Only one retry happens. An APIException from the second executeAPI call is thrown
            // from inside this catch block, so the sibling catch below does not wrap it, and it
            // reaches the caller unchanged.
            if (e.isSessionAuthError()) {
                apiSessionStore.reconnect(api.getAPIServer());
                parsedResponse = executeAPI(api);
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Anything else thrown by executeAPI, such as a RuntimeException, is wrapped as
            // API_SYSTEM_ERROR with the original exception as its cause.
            throw new APIException(ErrorCode.API_SYSTEM_ERROR, e);
        }

        return parsedResponse;
    }

    /**
     * APIを実行する
     *
     * @param api
     *            実行するAPI
     *
     * @return APIレスポンスをMapとして返す
     *
     * @throws APIException
     *             APIの呼び出しに失敗したとき
     */
    private Map<String, Object> executeAPI(final CybozuAPI api) throws APIException {
        /*
         * リクエストを構築する
         */
        logger.trace("START,Execute API#" + api.getApiId());

        APIServer server = api.getAPIServer();
        /* APIサーバにセッションコネクションを構築する */
        APISession session = apiSessionStore.getSession(server);

        CybozuHttpRequest request = api.createRequest();

        Cookie apiSessionCookie = session.getSessionCookie();
        // Server cookies go into the shared set, not only into this request, so they stay in
        // transactionCookieSet after the call returns.
        transactionCookieSet.addAll(session.getServerCookies());
        // Collecting into a Set drops any transaction cookie equal to the session cookie, and the
        // order of cookies in the header is not fixed.
        Set<Cookie> cookies = Stream.concat(ImmutableList.of(apiSessionCookie).stream(), transactionCookieSet.stream())
                .collect(Collectors.toSet());

        // Cookieヘッダを設定する
        if (!cookies.isEmpty()) {
            // The toString of each cookie is joined with "; " into a single Cookie header.
            request.addHeader("Cookie",
                    cookies.stream().map(Cookie::toString).collect(Collectors.joining("; ")));
        }

        /*
         * APIを実行する
         */
        CybozuHttpResponse response;
        try {
            response = httpClient.execute(request);
        } catch (Exception e) {
            logger.error("APIClient", e);
            // The failure is logged with its cause and mapped to API_ILLEGAL_URL, whatever the
            // exception type.
            throw new APIException(ErrorCode.API_ILLEGAL_URL, e);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("HTTP Response Body:" + response.getResponseBodyAsString());
        }

        /*
         * レスポンスを構築する
         */
        Map<String, Object> parsedResponse;
        try {
            parsedResponse = XMLParser.getInstance().parseXML(response.getResponseBodyAsStream(), response.getContentCharset());
        } catch (RuntimeException | XMLStreamException e) {
            logger.warn(e.getMessage());
            // The cause is not attached to the thrown exception; only its message is logged, at
            // warn level.
            throw new APIException(ErrorCode.API_ILLEGAL_RESPONSE);
        }

        /*
         * faultCodeを持つ場合にAPIExceptionをスローする
         */
        String faultCode = (String) parsedResponse.get("faultCode");
        // A faultCode in the parsed body makes the call fail even though the HTTP exchange
        // succeeded, and the Set-Cookie handling below is then skipped.
        if (faultCode != null) {
            String faultString = (String) parsedResponse.get("faultString");
            String causeString = (String) parsedResponse.get("causeString");
            String guideString = (String) parsedResponse.get("guideString");
            APIException e = new APIException(ErrorCode.API_SYSTEM_ERROR, faultCode, faultString, causeString, guideString);
            // Client and session auth faults are both reported as API_FAIL_AUTH. execute decides
            // whether to retry by calling isSessionAuthError on this exception.
            if (e.isClientAuthError() || e.isSessionAuthError()) {
                e.setErrorCode(ErrorCode.API_FAIL_AUTH);
            }
            throw e;
        }

        // Set-Cookieヘッダがある場合Cookieストアを更新
        // API session cookieと一致する場合は、値が異なるときだけセッションCookieを置き換える
        for (Header header : response.getHeaders()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                Cookie responseCookie = SetCookieParser.parse(header.getValue());
                // When the reply sets the session cookie, the session is updated only if the value
                // changed, so the same value sent again is ignored.
                if (apiSessionCookie.equals(responseCookie)) {
                    // API session cookieの場合
                    if (!apiSessionCookie.getValue().equals(responseCookie.getValue())) {
                        // 値が異なる場合
                        logger.trace("API session restored");
                        session.setSessionCookie(responseCookie);
                    }
                } else {
                    // API session cookie以外の場合は、同じ名前のCookieを新しい値で置き換える
                    transactionCookieSet.remove(responseCookie);
                    // The remove comes first because HashSet.add keeps an equal element that is
                    // already present. Without the remove, the old cookie object and its old value
                    // would stay in the set.
                    transactionCookieSet.add(responseCookie);
                }
            }
        }
        logger.trace("Transaction Cookie:" + transactionCookieSet);

        logger.trace("  END,Execute API#" + api.getApiId());
        return parsedResponse;
    }

    private String createCookieHeaderValue(Set<Cookie> cookies) {
        StringBuilder result = new StringBuilder();
        Iterator<Cookie> cookieIte = cookies.iterator();
        while (cookieIte.hasNext()) {
            Cookie cookie = cookieIte.next();
            result.append(cookie.toString());
            if (cookieIte.hasNext()) {
                result.append("; ");
            }
        }
        return result.toString();
    }

    /**
     * Transaction Cookieを取得する
     */
    @Override
    public Set<Cookie> getTransactionCookies() {
        // Returns the live set, not a copy, so changes made by a caller alter the cookies sent on
        // later calls.
        return transactionCookieSet;
    }

    /**
     * Transaction Cookieを追加する
     */
    @Override
    public void addTransactionCookie(Cookie cookie) {
        // The added cookie is sent on the next executeAPI call. If an equal cookie is already
        // present, the set keeps the existing one.
        transactionCookieSet.add(cookie);
    }
}
