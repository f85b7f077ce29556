package com.cybozu.remote.client.api;

import com.cybozu.remote.common.http.CybozuHttpRequest;

import java.util.Map;

/**
 * Cybozu APIを表すインターフェースです。
 *
 */
public interface CybozuAPI {

    String DEFAULT_API_VERSION = "1.03";

    String DEFAULT_LOCALE = "ja";

    String DEFAULT_API_CHARSET = "UTF-8";

    /**
     * APIのIDを返却します。
     *
     * @return APIのID
     */
    String getApiId();

    /**
     * APIの接続先を返却します。
     *
     * @return APIの接続先情報
     */
    APIServer getAPIServer();

    /**
     * リクエストを生成します。
     *
     * @return 生成されたリクエスト
     */
    CybozuHttpRequest createRequest();

    /**
     * HTTPリクエストにセットするパラメータを設定します。<br>
     * 本メソッドでセットされたパラメータは、リクエストオブジェクト生成時にリクエストボディに格納されます。<br>
     *
     * @param key
     *            Key of the parameter.
     * @param value
     *            Value of the parameter.
     */
    void putParameter(String key, String value);

    /**
     * HTTPリクエストにセットするパラメータを初期化します。
     *
     */
    void clearParameter();

    /**
     * HTTPリクエストにセットするパラメータをMap形式で設定します。
     *
     * @param params
     *            Map which contains some parameters
     */
    void setParameterMap(Map<String, String> params);

}
