/*
 * Defines the key names that build the comma-separated key=value body of a connect request, with a
 * private constructor so the class is never instantiated.
 */
package com.cybozu.remote.client;

/**
 * 接続要求(CLIENT_REQUEST_CONNECT)のボディ「キー=値」をカンマで区切った形式のキー名。<br>
 * リレーサーバと共通の値。
 */
public final class ClientInfo {

	/** Relay Client のバージョン */
	public static final String VERSION_KEY = "version";

	/** クライアントID(-Dremote.clientId) */
	public static final String CLIENT_ID_KEY = "client_id";

	/** クライアント環境情報(JSONをBase64エンコードしたもの) */
	public static final String CLIENT_ENV_KEY = "client_env";

	private ClientInfo() {
	}
}
