package com.cybozu.remote.client.api.client;

import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.system.exception.APIException;

import java.util.Map;
import java.util.Set;

/**
 * APIクライアントインターフェース
 * クライアントAPI実装クラスで使用される
 *
 */
public interface APIClient {
    /**
     * APIを実行する
     *
     * @param api
     *            クライアントAPI
     * @return APIレスポンスをMapとして返す
     * @throws APIException APIエラー
     */
    Map<String, Object> execute(CybozuAPI api) throws APIException;

    /**
     * Transaction Cookie全体を保持Setを返す
     *
     * @return Transaction Cookie
     */
    Set<Cookie> getTransactionCookies();

    /**
     * Transaction Cookieを追加する
     *
     * @param cookie 追加するCookie
     */
    void addTransactionCookie(Cookie cookie);
}
