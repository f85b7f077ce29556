package com.cybozu.remote.client.constant;

/**
 * リレーサーバとの通信ログ(networkLog)の種別
 */
public enum NetworkLogType {
	/** 受信 */
	READ,
	/** 送信 */
	WRITE,
	/** ソケット接続完了 */
	SOCK_ESTABLISHED,
	/** プロキシ接続完了 */
	PROXY_ESTABLISHED,
	/** SSLハンドシェイク完了 */
	SSL_ESTABLISHED,
	/** ライセンスを受信し接続完了 */
	CONNECTED,
	/** 切断 */
	DISCONNECTED
}
