/*
 * Opens authenticated API sessions against a remote server and caches one per server, keyed by API
 * host plus API path. A session is obtained in two requests: a "time" call that finds the server's
 * clock offset, a supported locale and the API version, then an "auth" call that sends a signed,
 * time-limited challenge. The auth call then checks the server's returned signature against the
 * client's own and keeps the session cookie. The version, locale and charset learned along the way
 * are written back onto the shared APIServer object, so later requests for that server reuse them.
 * Failures surface as APIException with an error code.
 */
package com.cybozu.remote.client.api;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.api.client.Cookie;
import com.cybozu.remote.client.api.client.SetCookieParser;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.client.util.xml.XMLParser;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.HashUtil;
import com.cybozu.remote.locale.LocaleManager;
import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite API共通セッションクラスです。
 *
 */
public class APISessionStore {

    private static Logger logger = LoggerFactory.getLogger(APISessionStore.class);

    public static final String AUTH_KEY = "YOUR_AUTH_KEY";
    /**
     * Seconds added to the server-adjusted current time to form the expiry time that is signed and
     * sent in the auth request.
     */
    public static final int LIMIT_SEC = 600;
    /**
     * Cookie name (matched case-insensitively) that marks the API session cookie among the auth
     * response's Set-Cookie headers; every other cookie is kept as a server cookie.
     */
    public static final String API_SESSION_NAME = "CB_API";

    private HttpClient httpClient;
    /**
     * Concurrent map so lookups need no lock; the key is host plus path, so two APIServer objects
     * with the same host and path share one entry.
     */
    private Map<String, APISession> sessionCache = new ConcurrentHashMap<String, APISession>();

    public APISessionStore(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public boolean existSession(APIServer server) {
        return sessionCache.get(getAPISessionKey(server)) != null;
    }

    /**
     * When no cached session exists this reconnects first, then reads the cache again, so the
     * caller gets whatever entry is current after the reconnect.
     */
    public APISession getSession(APIServer server) throws APIException {
        if (!existSession(server)) {
            reconnect(server);
        }
        return sessionCache.get(getAPISessionKey(server));
    }

    /**
     * Always performs a full connect and replaces any cached session for the server; locking on
     * the map serializes concurrent reconnects, while plain reads through existSession are not
     * blocked.
     */
    public APISession reconnect(APIServer server) throws APIException {
        APISession session = null;
        synchronized (sessionCache) {
            session = connect(server);
            store(session);
        }
        return session;
    }

    private void store(APISession session) {
        sessionCache.put(getAPISessionKey(session.getServer()), session);
    }

    /**
     * Loops on the time call until it succeeds, stepping the API version down on version errors,
     * then authenticates with the offset it returned.
     */
    private APISession connect(APIServer server) {
        logger.trace("START connect product:" + getAPISessionKey(server));
        try {
            APISession session;
            boolean success = false;
            int offset = 0;
            do {
                try {
                    offset = time(server);
                    success = true;
                } catch (APIException e) {
                    if (e.isAPIVersionError()) {
                        // APIバージョンを0.01ずつ下げて再試行する
                        BigDecimal apiVersion = new BigDecimal(server.getApiVersion());
                        // Example: starting at "1.03", version errors lead to retries with 1.02
                        // and 1.01, then 1.00; an error at 1.00 is rethrown instead of going
                        // lower.
                        if (apiVersion.doubleValue() == 1.0) {
                            throw e;
                        }
                        apiVersion = apiVersion.subtract(new BigDecimal("0.01"));
                        server.setApiVersion(apiVersion.toString());
                    } else {
                        throw e;
                    }
                }
            } while (!success);
            session = auth(offset, server);
            logger.trace("  END connect product:" + getAPISessionKey(server));
            return session;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            throw new APIException(ErrorCode.API_SYSTEM_ERROR, e);
        }
    }

    /**
     * Tries each supported locale in turn until the server answers without a fault, and returns
     * the server-reported clock offset in seconds.
     */
    private int time(APIServer server) {
        CybozuAPI time = new AbstractCybozuAPI(server) {
            @Override
            public String getApiId() {
                return "time";
            }
        };
        time.putParameter("tm", String.valueOf(System.currentTimeMillis() / 1000));
        Iterator<Locale> availableLocaleIte = LocaleManager.getSupportedLocaleList().iterator();
        CybozuHttpResponse response = null;
        Map<String, Object> parsedResponse = null;
        while (availableLocaleIte.hasNext()) {
            String language = availableLocaleIte.next().getLanguage();
            time.putParameter("locale", language);

            response = executeAPI(time);
            parsedResponse = parseResponseBody(response);

            String faultCode = (String) parsedResponse.get(APIErrorResponse.FAULT_CODE);
            if (faultCode != null) {
                // Moves to the next locale only when the fault is an unsupported-locale error and
                // another locale remains; any other fault, or a fault on the last locale, ends the
                // attempt.
                if (!availableLocaleIte.hasNext() || !(new APIErrorResponse(faultCode).isUnsupportedLocaleError())) {
                    //次のロケールで再試行できないので処理を中断
                    throw new APIException(ErrorCode.API_FAIL_AUTH, faultCode, (String) parsedResponse.get(APIErrorResponse.FAULT_STRING),
                            (String) parsedResponse.get(APIErrorResponse.CAUSE_STRING), (String) parsedResponse.get(APIErrorResponse.GUIDE_STRING));
                }
            } else {
                // Records the first locale the server accepted, so later requests built from this
                // server use it.
                server.setLocale(language);
                break;
            }
        }
        // A reply without an offset is treated as not coming from a valid API endpoint, hence
        // API_ILLEGAL_URL.
        Object offset = parsedResponse.get("offset");
        if (offset == null) {
            throw new APIException(ErrorCode.API_ILLEGAL_URL);
        }

        // The response charset and reported API version are stored on the server; auth and later
        // requests encode with that charset and send that version.
        server.setCharset(response.getContentCharset());
        server.setApiVersion((String) parsedResponse.get("apiver"));
        return Integer.parseInt(offset.toString());
    }

    /**
     * Builds a signed challenge from a server-adjusted expiry time, sends it, verifies the
     * server's signature and turns the returned cookies into a new session.
     */
    private APISession auth(int offset, APIServer server) throws Exception {

        Calendar cal = Calendar.getInstance();
        long current = (cal.getTimeInMillis() / 1000);
        // Example: local time 1000 s, offset -5 and LIMIT_SEC 600 give the time string "1595".
        String time = String.valueOf(current + offset + LIMIT_SEC);
        String charset = server.getCharset();

        String clientSig = getClientSig(time);
        String sig = getAuthParam(time, clientSig, charset);

        CybozuAPI auth = new AbstractCybozuAPI(server) {
            @Override
            public String getApiId() {
                return "auth";
            }
        };

        auth.putParameter("a_ver", server.getApiVersion());
        // The signature is URL-encoded here before being stored as a parameter.
        auth.putParameter("sig", StringUtil.urlEncode(sig, server.getCharset()));

        CybozuHttpResponse response = executeAPI(auth);
        Map<String, Object> parsedResponse = parseResponseBody(response);

        String faultCode = (String) parsedResponse.get(APIErrorResponse.FAULT_CODE);
        if (faultCode != null) {
            throw new APIException(ErrorCode.API_FAIL_AUTH, faultCode, (String) parsedResponse.get(APIErrorResponse.FAULT_STRING),
                    (String) parsedResponse.get(APIErrorResponse.CAUSE_STRING), (String) parsedResponse.get(APIErrorResponse.GUIDE_STRING));
        }

        // A missing signature is treated like a non-API endpoint; a present one must decode to
        // exactly two colon-separated parts whose second part equals clientSig.
        String serverSig = (String) parsedResponse.get("sig");
        if (serverSig == null) {
            throw new APIException(ErrorCode.API_ILLEGAL_URL);
        }

        validateSig(clientSig, serverSig, server.getCharset());

        Cookie apiSessionCookie = null;
        Set<Cookie> serverCookies = new HashSet<Cookie>();
        // Scans every header; the last CB_API cookie wins if several are sent, and the others are
        // collected into a set.
        for (Header header : response.getHeaders()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getName())) {
                continue;
            }
            Cookie cookie = SetCookieParser.parse(header.getValue());
            if (API_SESSION_NAME.equalsIgnoreCase(cookie.getName())) {
                apiSessionCookie = cookie;
            } else {
                serverCookies.add(cookie);
            }
        }

        // Without the CB_API cookie no session can be formed, so this counts as an authentication
        // failure.
        if (apiSessionCookie == null) {
            throw new APIException(ErrorCode.API_FAIL_AUTH);
        }

        APISession session = new APISession(server, apiSessionCookie);
        session.addServerCookie(serverCookies);
        return session;
    }

    /**
     * Any failure while sending the request or reading the body is logged and reported as
     * API_ILLEGAL_URL.
     */
    private CybozuHttpResponse executeAPI(CybozuAPI api) {
        try {
            CybozuHttpResponse response = httpClient.execute(api.createRequest());
            if (logger.isTraceEnabled()) {
                logger.trace(response.getResponseBodyAsString());
            }
            return response;
        } catch (Exception e) {
            logger.error("APISessionStore", e);
            throw new APIException(ErrorCode.API_ILLEGAL_URL, e);
        }
    }

    /**
     * Parses the XML body into a map using the response charset; unparsable content becomes
     * API_ILLEGAL_RESPONSE.
     */
    private Map<String, Object> parseResponseBody(CybozuHttpResponse response) {
        try {
            return XMLParser.getInstance().parseXML(response.getResponseBodyAsStream(), response.getContentCharset());
        } catch (RuntimeException | XMLStreamException e) {
            logger.warn(e.getMessage());
            throw new APIException(ErrorCode.API_ILLEGAL_RESPONSE);
        }
    }

    /**
     * Undoes the encoding of getCBApiEncrypt on the URL-decoded signature, then compares its
     * second field with the client signature.
     */
    private void validateSig(String clientSig, String sig, String charset) throws UnsupportedEncodingException {
        String decryptedSig = grnCBApiDecrypt(URLDecoder.decode(sig, charset), charset);
        String[] elem = decryptedSig.split(":");
        if (elem.length != 2) {
            throw new APIException(ErrorCode.API_ILLEGAL_URL);
        }
        String serverSig = elem[1];
        if (!clientSig.equals(serverSig)) {
            throw new APIException(ErrorCode.API_FAIL_AUTH);
        }
    }

    /**
     * The sent value is time, then the MD5 of time and AUTH_KEY, then clientSig, joined by colons
     * and encoded with getCBApiEncrypt.
     */
    protected String getAuthParam(String time, String clientSig, String charset) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuffer buffer = new StringBuffer();
        buffer.append(time);
        buffer.append(":");
        buffer.append(AUTH_KEY);
        String challenge = HashUtil.md5(buffer.toString());
        buffer = new StringBuffer();
        buffer.append(time);
        buffer.append(":");
        buffer.append(challenge);
        buffer.append(":");
        buffer.append(clientSig);
        return getCBApiEncrypt(buffer.toString(), charset);
    }

    /**
     * The MD5 of time, client id and AUTH_KEY joined by colons; the server is expected to echo it
     * back inside its signature.
     */
    protected String getClientSig(String time) throws NoSuchAlgorithmException {
        return HashUtil.md5(time + ":" + RemoteEnv.CLIENT_ID + ":" + AUTH_KEY);
    }

    /**
     * Plain concatenation with no separator.
     */
    private String getAPISessionKey(APIServer server) {
        return server.getApiHost() + server.getApiPath();
    }

    // 各バイトを1ビット左シフトしてBase64エンコードする
    private static String getCBApiEncrypt(String target, String charset) {
        byte[] data = com.cybozu.remote.common.util.StringUtil.toByteArray(target, charset);
        byte[] shifted_data = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            shifted_data[i] = (byte) (data[i] << 1);
        }
        return BaseEncoding.base64().encode(shifted_data);
    }

    /**
     * Reverses the shift by masking each byte to 0 to 255 before an unsigned right shift, so a
     * negative byte does not bring sign bits into the result.
     */
    private static String grnCBApiDecrypt(String target, String charset) {
        byte[] data = BaseEncoding.base64().decode(target);
        byte[] shifted_data = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            shifted_data[i] = (byte) ((data[i] & 0xff) >>> 1);
        }

        return com.cybozu.remote.common.util.StringUtil.buildString(shifted_data, charset);
    }

}
