package com.cybozu.remote.common.http;

/**
 * HTTP リクエストを実行するクライアント.
 */
public interface HttpClient {

    /**
     * URL に GET リクエストを送り, リダイレクトに従います. レスポンスボディはバッファされます.
     *
     * @param url リクエスト URL
     * @return レスポンス
     */
    CybozuHttpResponse execute(String url);

    /**
     * リクエストを実行します. レスポンスボディはバッファされます.
     *
     * @param request リクエスト
     * @return レスポンス
     */
    CybozuHttpResponse execute(CybozuHttpRequest request);

    /**
     * リクエストを実行します.
     *
     * @param request リクエスト
     * @param doBuffer レスポンスボディをバッファするなら true. false の場合は利用者がストリームを閉じること
     * @return レスポンス
     */
    CybozuHttpResponse execute(CybozuHttpRequest request, boolean doBuffer);
}
