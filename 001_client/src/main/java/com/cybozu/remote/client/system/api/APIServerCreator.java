/*
 * Builds an APIServer from an access point URL and finds a working endpoint by trying three forms
 * in turn, reconnecting each through the APISessionStore bean taken from the Spring context. The
 * forms are the URL as given, the URL with CYDE1_PARAM replacing its query, and the URL's path
 * with AZALEA_PATH appended and no query. The first form that reconnects is returned. A session
 * authentication error at any step is thrown at once. If all three fail for other reasons, the
 * exception from the first attempt is thrown.
 */
package com.cybozu.remote.client.system.api;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.APISessionStore;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.system.constant.ErrorCode;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.system.exception.ControllerException;
import com.cybozu.remote.common.util.SpringUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.stereotype.Component;

/**
 * APIServerクラスの生成を担うクラス
 *
 * プロダクトのURL形式には主に下記3つが存在している。
 *
 * １．Remote独自プロダクトパターン
 *  指定されたURLをそのまま使用する
 *
 * ２．CYDE１系パターン
 *  クエリに page=CBApi&amp;ct=1 を指定する
 *
 * ３．Azalea/ホスティング/kintoneパターン
 *  パスの末尾に /cbapi/index を付与する
 */
@Component
public class APIServerCreator {

    public static final String CYDE1_PARAM = "page=CBApi&ct=1";
    public static final String AZALEA_PATH = "/cbapi/index";

    public APIServer create(String accessPoint) throws APIException {
        APISessionStore apiSessionStore = SpringUtil.getBean(APISessionStore.class);

        // すべてのパターンで接続できなかった場合は最初のエラーを返す
        APIException firstException;

        // Each attempt starts from a fresh createServer result, so changes made to the path or
        // parameter in one attempt never carry into the next.
        APIServer server = createServer(accessPoint);
        try {
            apiSessionStore.reconnect(server);
            return server;
        } catch (APIException e) {
            if (e.isSessionAuthError()){
                throw e;
            }
            firstException = e;
        }

        try {
            server = createServer(accessPoint);
            // This replaces any query parsed from the access point, rather than appending to it.
            server.setApiParameter(CYDE1_PARAM);
            apiSessionStore.reconnect(server);
            return server;
        } catch (APIException e) {
            if (e.isSessionAuthError()) {
                throw e;
            }
        }

        try {
            server = createServer(accessPoint);
            server.setApiPath(server.getApiPath() + AZALEA_PATH);
            // The query is cleared so that the Azalea form sends only the extended path.
            server.setApiParameter(null);
            apiSessionStore.reconnect(server);
            return server;
        } catch (APIException e) {
            if (e.isSessionAuthError()){
                throw e;
            } else {
                throw firstException;
            }
        }
    }

    /**
     * Splits the URL into host (protocol, host and optional port), path and query, and sets the
     * default API version and charset. A malformed URL becomes a ControllerException, which is not
     * declared, so it escapes create unchecked.
     */
    private APIServer createServer(String accessPoint) {
        APIServer server = new APIServer();
        URL productURL;

        try {
            productURL = new URL(accessPoint);
            int port = productURL.getPort();
            // getPort returns -1 when the URL names no port, so the host string then omits ":port"
            // and the protocol's default applies.
            if(port == -1){
                server.setApiHost(productURL.getProtocol() + "://" + productURL.getHost());
            }else{
                server.setApiHost(productURL.getProtocol() + "://" + productURL.getHost() + ":" + port);
            }
            server.setApiPath(productURL.getPath());
            server.setApiParameter(productURL.getQuery());
            server.setApiVersion(CybozuAPI.DEFAULT_API_VERSION);
            server.setCharset(CybozuAPI.DEFAULT_API_CHARSET);
        } catch (MalformedURLException e) {
            throw new ControllerException(ErrorCode.SYSTEM_ERROR, e);
        }

        return server;
    }

}
