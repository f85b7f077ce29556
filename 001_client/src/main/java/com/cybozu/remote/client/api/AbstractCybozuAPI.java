/*
 * Base class for API calls: a subclass supplies only the API id, and callers put request
 * parameters into a map before calling createRequest. createRequest builds a POST to the server's
 * API URL. Its body is the parameter map after forcing the server's API version, merging the
 * server's extra query-style parameters and filling in api_id, version and locale defaults. The
 * body is URL-encoded in the server charset, or UTF-8 when none is set.
 */
package com.cybozu.remote.client.api;

import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cybozu APIのAbstract クラスです。
 *
 */
public abstract class AbstractCybozuAPI implements CybozuAPI {

    /**
     * Passed to the request as its HTTP element charset, separate from the body charset taken from
     * the server.
     */
    private static final String DEFAULT_HTTP_ELEMENT_CHARSET = "MS932";

    protected Logger logger = LoggerFactory.getLogger(getClass());
    private APIServer server;
    // Cybozu APIのリクエストパラメータの格納場所
    protected Map<String, String> params = new HashMap<>();

    public AbstractCybozuAPI(APIServer server) {
        this.server = server;
    }

    /**
     * Sets api_id unconditionally; a_ver and locale fall back to the server's values, then to the
     * interface defaults, only when still null. The parameters are then traced with private keys
     * masked.
     */
    protected void initParams() {
        params.put("api_id", this.getApiId());
        if (params.get("a_ver") == null) {
            if (server != null && server.getApiVersion() != null) {
                params.put("a_ver", server.getApiVersion());
            } else {
                params.put("a_ver", getDefaultAPIVersion());
            }
        }
        if (params.get("locale") == null) {
            if (server != null && server.getLocale() != null) {
                // Keeps only the part before the first underscore, e.g. "ja_JP" becomes "ja".
                params.put("locale", server.getLocale().split("_")[0]);
            } else {
                params.put("locale", getDefaultLocale());
            }
        }

        logger.trace(buildRequestParameterExcept(getPrivateParameter()));
    }

    @Override
    public void putParameter(String key, String value) {
        this.params.put(key, value);

    }

    @Override
    public void clearParameter() {
        this.params.clear();
    }

    @Override
    public void setParameterMap(Map<String, String> params) {
        // Adds to the existing parameters rather than replacing them; keys already present are
        // overwritten.
        this.params.putAll(params);
    }

    @Override
    public CybozuHttpRequest createRequest() {
        // Parameters are not cleared afterwards, so calling this again on the same object reuses
        // the accumulated map.
        APIServer server = getAPIServer();
        CybozuHttpRequest request = new CybozuHttpRequest(server.getApiUrl());
        request.setMethodName("POST");
        request.setContentCharset(server.getCharset());
        request.setHttpElementCharset(DEFAULT_HTTP_ELEMENT_CHARSET);
        setRequestBody(server, request);

        return request;
    }

    /**
     * リクエストボディを組み立てる
     *
     * @param server
     * @param request
     */
    private void setRequestBody(APIServer server, CybozuHttpRequest request) {
        //APIのバージョン(a_ver)はリクエスト先の製品バージョンによって変わる可能性があるので、認証中に取得したものを常に使う。
        this.params.put("a_ver", server.getApiVersion());

        // The server's extra parameters override same-named values the caller put, except api_id,
        // which initParams sets afterwards.
        String apiParameter = server.getApiParameter();
        if (!Strings.isNullOrEmpty(apiParameter)) {
            for (String param : server.getApiParameter().split("&")) {
                // The limit of 2 keeps later '=' in the value: "a=b=c" gives a → "b=c", and a bare
                // "flag" maps to an empty value.
                String[] nameAndValue = param.split("=", 2);
                if (nameAndValue.length == 2) {
                    this.params.put(nameAndValue[0], nameAndValue[1]);
                } else {
                    this.params.put(nameAndValue[0], "");
                }
            }
        }
        // If the server's version was null, the put above leaves a_ver null, so initParams falls
        // back to the default "1.03".
        initParams();
        request.setRequestBody(buildRequestParameter());
    }

    /**
     * リクエストボディを組み立てる
     *
     * @return リクエストパラメータ(url encodedで変換済み)
     */
    private String buildRequestParameter() {
       return buildRequestParameterExcept(null);
    }

    /**
     * リクエストボディを組み立てる
     *
     * @param exceptKey
     *            exceptKeyに指定したパラメータ値はマスク扱いで出力します。
     * @return リクエストパラメータ(url encodedで変換済み)
     */
    private String buildRequestParameterExcept(Collection<String> exceptKey) {
        // Parameter order follows HashMap iteration, so it is not the insertion order.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> paramEntry : params.entrySet()) {
            if (exceptKey != null && exceptKey.contains(paramEntry.getKey())) {
                result.append(paramEntry.getKey()).append("=*****");
            } else {
                result.append(paramEntry.getKey()).append("=").append(
                        StringUtil.urlEncode(paramEntry.getValue(), server.getCharset() != null ? server.getCharset() : DEFAULT_API_CHARSET));
            }
            result.append("&");
        }
        // Drops the trailing '&'; by this point the map holds at least api_id, a_ver and locale,
        // so it is never empty.
        return result.toString().substring(0, result.length() - 1);
    }

    /**
     * リクエストパラメータのうち、パケット（クライアントとAPI）間には流通するが、ログ出力の際に出力しない（マスク扱い）のパラメータ。<br>
     * (主に認証などに使われるパケット内で暗号化されているもの)
     *
     * @return パラメータキーの一覧。出力しないパラメータがない場合、nullを返す。
     */
    protected Collection<String> getPrivateParameter() {
        // Subclasses override this to name parameter keys whose values are replaced by ***** in
        // the trace log only; the request body is unaffected.
        return null;
    }

    private String getDefaultAPIVersion() {
        return DEFAULT_API_VERSION;
    }

    protected String getDefaultLocale() {
        return DEFAULT_LOCALE;
    }

    @Override
    public APIServer getAPIServer() {
        return server;
    }

    @Override
    public abstract String getApiId();
}
