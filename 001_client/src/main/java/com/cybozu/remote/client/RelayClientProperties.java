/*
 * Holds the relay client's configuration as one Spring-managed bean whose public final fields are
 * filled once, through constructor injection, from property keys such as ServerPort or SsoCookie,
 * each falling back to the default written after the colon in its @Value placeholder. Most values
 * are copied as they are. Four comma-separated settings are split into lists. Every field is final
 * and set only in the constructor, so other components read a fixed snapshot: changing a property
 * takes effect only when the bean is created again. Because each setting appears as a field, a
 * constructor parameter and an assignment, adding or renaming one means touching all three places.
 */
package com.cybozu.remote.client;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

// クライアントプロパティ
@Component
public class RelayClientProperties {

	// サーバアドレス
	public final String SERVER_ADDRESS;

	// サーバポート
	public final int SERVER_PORT;

	// タイムアウト秒数
	public final int TIMEOUT_SEC;

	// サポート情報ページURL
	public final String SUPPORT_URL;

	// 待ち受けスレッド数
	public final int DISPATCHER_WORKER_THREAD_COUNT;

	// サービス名
	public final String SERVICE_NAME;

	// リソース監視間隔(秒)
	public final int RESOURCE_CHECK_SEC;

	// ワーカースレッド待受時間
	public final int WORKER_WAIT_TIME;

	// レスポンスキューの最大サイズ
	public final int RESPONSE_QUEUE_SIZE;

	// 内部のリクエスト(チャンク)のタイムアウト時間
	public final int REQUEST_TIMEOUT_SEC;

	// SSLハンドシェイクタイムアウト値(秒)
	public final int SSL_HANDSHAKE_TIMEOUT_SEC;

	// チャンクダウンロード時の間隔
	public final int DOWNLOAD_CHUNK_INTERVAL;

	// チャンクダウンロードのディレイ時間
	public final int DOWNLOAD_CHUNK_DELAY_TIME;

	// 再接続のリトライ回数
	public final int HTTPCLIENT_RETRY_COUNT;

	// 証明書ダウンロードのタイムアウト値(秒)
	public final int DOWNLOAD_CERT_TIMEOUT;

	// 証明書ダウンロードURL
	public final String DOWNLOAD_CERT_URL;

	// 認証登録失敗時のリトライ間隔(秒)
	public final int RECONNECT_INTERVAL_SEC;

	// ニュースWebページURL
	public final String CYBOZU_NEWS_URL;

	// ログインWebページURL
	public final String LOGIN_URL;

	// 最終ログイン日表示更新頻度(分)
	public final int UPDATE_LAST_LOGIN_SPAN;

	// 最終アクセス日表示更新頻度(分)
	public final int UPDATE_LAST_ACCESS_SPAN;

	// クライアントAPPパス
	public final String APP_DIR;

	// トップページURL
	public final String TOP_PAGE_URL;

	// SSO Cookieのキー
	public final List<String> SSO_COOKIE;

	// リクエストヘッダのRefererを設定するか
	public final boolean SET_REFERER;

	// POSTパラメータのブロック単位のバイト長
	public final int CHUNK_BUFFER_SIZE;

	// 一時ファイルの保存先
	public final String TEMP_FILE_REPOSITORY_PATH;

	// 一時ファイルをメモリ上に保持可能なファイルサイズ
	public final int TEMP_FILE_REPOSITORY_SIZE_THRESHOLD;

	// 試用ライセンス自動取得サービスURL
	public final String ISSUE_TRIAL_LICENSE;

	// リクエスト書き込み中のスレッドの待機時間
	public final int REQUEST_WRITE_DELAY_TIME;

	// リクエスト送信リトライ時の待機時間
	public final int REQUEST_SEND_DELAY_TIME;

	// リソースキャッシュ間隔
	public final int RESOURCE_CACHE_INTERVAL_SEC;

	// セキュリティ管理サーバとの同期頻度
	public final int SECURITY_SYNC_INTERVAL_MINUTES;

	// HttpElement文字コード
	public final String HTTP_ELEMENT_CHARSET;

	// 接続プール解放チェックの間隔
	public final int IDLE_CONNECTION_TIMEOUT;

	// パーソナル証明書発行URL
	public final String ISSUE_PERSONAL_CERT_URL;

	// Remoteアクセスドメイン
	public final String REMOTE_ACCESS_HOST;

	// アクティブセッションタイムアウト(分)
	public final int ACTIVE_SESSION_TIMEOUT_IN_MINUTES;

	// 無効セッションタイムアウト(分)
	public final int INVALID_SESSION_TIMEOUT_IN_MINUTES;

	// 利用対象外のブラウザを判定するための、正規表現によるリスト
	public final List<String> PROHIBITED_BROWSER_LIST;

	// ファイル-リスト最大表示件数
	public final int MAX_DISPLAY_NUMBER_OF_ITEMS_IN_LIST;

	// Kunai情報更新ID設定時に未管理Kunai情報も含めるかどうか
	public final boolean ENABLE_UNMANAGED_KUNAI;

	// 読み込み時のHTML加工処理のタイムアウト値(秒)
	public final int READING_TIMEOUT_SEC;

	// Proxy側Kunaiリクエストへの書き戻し時のタイムアウト値(秒)
	public final int WRITE_BACK_TIMEOUT_SEC;

	// リクエストヘッダの書き換え対象値を持つリスト
	public final List<String> REWRITE_REFERER;

	// HttpClient側に渡すときのデフォルト文字コード
	public final String HTTP_DEFAULT_CHARSET;

	// 変換対象とする MIME TYPE
	public final List<String> CONVERTIBLE_MIME_TYPE;

	// 書き換え時のバッファサイズ
	public final int CONVERSION_BUFFER_SIZE;

	// 書き換え対象パターン（URL書き換え用）
	public final String REPLACE_PATTERN;

	// URLマッチング対象文字列の長さ
	public final int MAX_MATCHING_LENGTH;

	// ソケットタイムアウト時間（秒）
	public final int SOCKET_TIMEOUT_SEC;

	// Workerスレッドからリモートサーバへの最大接続数
	public final int WORKER_CLIENT_MAX_TOTAL_CONNECTIONS;

	// HTTP接続先ホストあたりの最大同時接続数
	public final int WORKER_CLIENT_CONNECTIONS_PER_HOST;

	// Workerスレッドからリモートサーバへの接続確立時のタイムアウト時間（ミリ秒）
	public final int WORKER_CLIENT_CONNECTION_TIMEOUT_MILLIS;

	// Workerスレッドからリモートサーバでデータの待ちあわせ時のタイムアウト時間（ミリ秒）
	public final int WORKER_CLIENT_SOCKET_TIMEOUT_MILLIS;

	// Workerスレッドからリモートサーバへの接続をアイドル状態で無効と判定する時間（ミリ秒）
	public final int WORKER_CLIENT_IDLE_CONNECTION_TIMEOUT;

	// CallbackAPI用RESTHandlerスレッドからリモートサーバへの最大接続数
	public final int API_CLIENT_MAX_TOTAL_CONNECTIONS;

	// HTTP接続先ホストあたりの最大同時接続数
	public final int API_CLIENT_CONNECTIONS_PER_HOST;

	// CallbackAPI用RESTHandlerスレッドからリモートサーバへの接続確立時のタイムアウト時間（ミリ秒）
	public final int API_CLIENT_CONNECTION_TIMEOUT_MILLIS;

	// CallbackAPI用RESTHandlerスレッドからリモートサーバでデータの待ちあわせ時のタイムアウト時間（ミリ秒）
	public final int API_CLIENT_SOCKET_TIMEOUT_MILLIS;

	// CallbackAPI用RESTHandlerスレッドからリモートサーバへの接続をアイドル状態で無効と判定する時間（ミリ秒）
	public final int API_CLIENT_IDLE_CONNECTION_TIMEOUT;

	public RelayClientProperties(
			// サーバアドレス
			@Value("${ServerAddress:relay-rc.example}") String serverAddress,
			// サーバポート
			@Value("${ServerPort:443}") int serverPort,
			// タイムアウト秒数
			@Value("${TimeOutSec:120}") int timeoutSec,
			// サポート情報ページURL
			@Value("${SupportURL:https://info.example/support/remote/index.cbml}") String supportUrl,
			// ワーカースレッド数
			@Value("${DispatcherWorkerThreadCount:15}") int dispatcherWorkerThreadCount,
			// サービス名
			@Value("${RegistServiceName:cbrc}") String serviceName,
			// リソース監視間隔(秒)
			@Value("${ResourceCheckSec:5}") int resourceCheckSec,
			// ワーカースレッド待受時間
			@Value("${WorkerWaitTime:180000}") int workerWaitTime,
			// レスポンスキューの最大サイズ
			@Value("${ResponseQueueSize:2048}") int responseQueueSize,
			// 内部のリクエストのタイムアウト時間
			@Value("${RequestTimeoutSec:600}") int requestTimeoutSec,
			// SSLハンドシェイクタイムアウト値(秒)
			@Value("${SslHandshakeTimeoutSec:30}") int sslHandshakeTimeoutSec,
			// チャンクダウンロード時の間隔
			@Value("${DownloadChunkInterval:10000}") int downloadChunkInterval,
			// チャンクダウンロード時のディレイ時間
			@Value("${DownloadChunkDelayTime:100}") int downloadChunkDelayTime,
			// 再接続のリトライ回数
			@Value("${HttpClientRetryCount:5}") int httpClientRetryCount,
			// 証明書ダウンロードURL
			@Value("${DownloadCertUrl:https://license.example/v2/certificates/trial}") String downloadCertUrl,
			// 証明書ダウンロードのタイムアウト値(秒)
			@Value("${DownloadCertTimeout:180}") int downloadCertTimeout,

			// 認証登録失敗時のリトライ間隔(秒)
			@Value("${ReconnectIntarvalSec:300}") int reconnectIntervalSec,
			// ニュースWebページURL
			@Value("${CybozuNewsUrl:https://info.example/oshirase/remote/index.cbml}") String cybozuNewsUrl,
			// ログインWebページURL
			@Value("${LoginUrl:/REMOTE_SERVICE_RESERVED/}") String loginUrl,
			// 最終ログイン日表示更新頻度(分)
			@Value("${UpdateLastLoginSpan:30}") int updateLastLoginSpan,
			// 最終アクセス日表示更新頻度(分)
			@Value("${UpdateLastAccessSpan:30}") int updateLastAccessSpan,
			// クライアントAPPパス
			@Value("${AppDir:}") String appDir,
			// トップページURL
			@Value("${TopPageUrl:/index, /portal/portal}") String topPageUrl,
			// SSO Cookieのキー
			@Value("${SsoCookie:}") String ssoCookie,
			// リクエストヘッダのRefererを設定するか
			@Value("${SetReferer:true}") boolean setReferer,
			// POSTパラメータのブロック単位のバイト長
			@Value("${ChunkBufferSize:10}") int chunkBufferSize,
			// 一時ファイルの保存先
			@Value("${TempFileRepositoryPath:}") String tempFileRepositoryPath,
			// 一時ファイルをメモリ上に保持可能なファイルサイズ
			@Value("${TempFileRepositorySizeThreshold:100}") int tempFileRepositorySizeThreshold,
			// 試用ライセンス自動取得サービスURL
			@Value("${IssueTrialLicense:https://info.example/remote/api/issue_trial_license/}") String issueTrialLicense,
			// リクエスト書き込み中のスレッドの待機時間
			@Value("${RequestWriteDelayTime:0}") int requestWriteDelayTime,
			// リクエスト送信リトライ時の待機時間
			@Value("${RequestSendDelayTime:10}") int requestSendDelayTime,
			// リソースキャッシュ間隔
			@Value("${ResourceCacheIntervalSec:30}") int resourceCacheIntervalSec,
			// セキュリティ管理サーバとの同期頻度
			@Value("${SecuritySyncIntervalMinutes:30}") int securitySyncIntervalMinutes,
			// HttpElement文字コード
			@Value("${HttpElementCharset:MS932}") String httpElementCharset,
			// 接続プール解放チェックの間隔
			@Value("${IdleConnectionTimeout:10000}") int idleConnectionTimeout,
			// パーソナル証明書発行URL
			@Value("${IssuePersonalCertUrl:https://license.example/v2/certificates/personal}") String issuePersonalCertUrl,
			// Remoteアクセスドメイン
			@Value("${RemoteAccessHost:remote.example}") String remoteAccessHost,
			// アクティブセッションタイムアウト(分)
			@Value("${ActiveSessionTimeoutInMinutes:10}") int activeSessionTimeoutInMinutes,
			// 無効セッションタイムアウト(分)
			@Value("${InvalidSessionTimeoutInMinutes:3}") int invalidSessionTimeoutInMinutes,
			// 利用対象外のブラウザを判定するための、正規表現によるリスト
			@Value("${ProhibitedBrowserList:DoCoMo/1\\.0,DoCoMo/2\\.0.*c100}") String prohibitedBrowserList,
			//ファイル-リスト最大表示件数
			@Value("${MaxDisplayNumberOfItemsInList:100}") int maxDisplayNumberOfItemsInList,
			//Kunai情報更新ID設定時に未管理Kunai情報も含めるかどうか
			@Value("${EnableUnmanagedKunai:true}") boolean enableUnmanagedKunai,
			// 読み込み時のHTML加工処理のタイムアウト値(秒)
			@Value("${ReadingTimeoutSec:10}") int readingTimeoutSec,
			// Proxy側Kunaiリクエストへの書き戻し時のタイムアウト値(秒)
			@Value("${WriteBackTimeoutSec:10}") int writeBackTimeoutSec,
			// リクエストヘッダの書き換え対象値を持つリスト
			@Value("${RewriteReferer:}") String rewriteReferer,
			// HttpClient側に渡すときのデフォルト文字コード
			@Value("${HttpDefaultCharset:UTF-8}") String httpDefaultCharset,
			// 変換対象とする MIME TYPE
			@Value("${ConvertibleMimeType:text/html,application/xhtml+xml,text/css,application/javascript,application/json}") String convertibleMimeType,
			// 書き換え時のバッファサイズ
			@Value("${ConversionBufferSize:131072}") int conversionBufferSize,
			// 書き換え対象パターン（URL書き換え用）
			@Value("${ReplacePattern:}") String replacePattern,
			// URLマッチング対象文字列の長さ
			@Value("${MaxMatchingLength:100}") int maxMatchingLength,
			// ソケットタイムアウト時間（秒）
			@Value("${SocketTimeoutSec:30}") int socketTimeoutSec,
			// Workerスレッドからリモートサーバへの最大接続数
			@Value("${WorkerClientMaxTotalConnections:200}") int workerMaxTotalConnections,
			// HTTP接続先ホストあたりの最大同時接続数
			@Value("${WorkerClientConnectionsPerHost:100}") int workerClientConnectionsPerHost,
			// Workerスレッドからリモートサーバへの接続確立の時のタイムアウト時間（ミリ秒）
			@Value("${WorkerClientConnectionTimeoutMillis:30000}") int workerClientConnectionTimeoutMillis,
			// Workerスレッドからリモートサーバでデータの待ちあわせ時のタイムアウト時間（ミリ秒）
			@Value("${WorkerClientSocketTimeoutMillis:120000}") int workerClientSocketTimeoutMillis,
			// Workerスレッドからリモートサーバへの接続をアイドル状態で無効と判定する時間（ミリ秒）
			@Value("${WorkerClientIdleConnectionTimeout:3000}") int workerClientIdleConnectionTimeout,
			// CallbackAPI用RESTHandlerスレッドからリモートサーバへの最大接続数
			@Value("${ApiClientMaxTotalConnections:200}") int apiMaxTotalConnections,
			// HTTP接続先ホストあたりの最大同時接続数
			@Value("${ApiClientConnectionsPerHost:100}") int apiClientConnectionsPerHost,
			// CallbackAPI用RESTHandlerスレッドからリモートサーバへの接続確立の時のタイムアウト時間（ミリ秒）
			@Value("${ApiClientConnectionTimeoutMillis:30000}") int apiClientConnectionTimeoutMillis,
			// CallbackAPI用RESTHandlerスレッドからリモートサーバでデータの待ちあわせ時のタイムアウト時間（ミリ秒）
			@Value("${ApiClientSocketTimeoutMillis:120000}") int apiClientSocketTimeoutMillis,
			// CallbackAPI用RESTHandlerスレッドからリモートサーバへの接続をアイドル状態で無効と判定する時間（ミリ秒）
			@Value("${ApiClientIdleConnectionTimeout:3000}") int apiClientIdleConnectionTimeout
	) {
		// Java requires each final field to be assigned exactly once here, so leaving out or
		// repeating a line is a compile error; the assignments need not follow the field order, as
		// the SERVICE_NAME and DISPATCHER_WORKER_THREAD_COUNT lines show. No range check is made,
		// so zero or negative numbers reach the consumers as given.
		this.SERVER_ADDRESS = serverAddress;
		this.SERVER_PORT = serverPort;
		this.TIMEOUT_SEC = timeoutSec;
		this.SUPPORT_URL = supportUrl;
		this.SERVICE_NAME = serviceName;
		this.DISPATCHER_WORKER_THREAD_COUNT = dispatcherWorkerThreadCount;
		this.RESOURCE_CHECK_SEC = resourceCheckSec;
		this.WORKER_WAIT_TIME = workerWaitTime;
		this.RESPONSE_QUEUE_SIZE = responseQueueSize;
		this.REQUEST_TIMEOUT_SEC = requestTimeoutSec;
		this.SSL_HANDSHAKE_TIMEOUT_SEC = sslHandshakeTimeoutSec;
		this.DOWNLOAD_CHUNK_INTERVAL = downloadChunkInterval;
		this.DOWNLOAD_CHUNK_DELAY_TIME = downloadChunkDelayTime;
		this.HTTPCLIENT_RETRY_COUNT = httpClientRetryCount;
		this.DOWNLOAD_CERT_TIMEOUT = downloadCertTimeout;
		this.DOWNLOAD_CERT_URL = downloadCertUrl;
		this.RECONNECT_INTERVAL_SEC = reconnectIntervalSec;
		this.CYBOZU_NEWS_URL = cybozuNewsUrl;
		this.LOGIN_URL = loginUrl;
		this.UPDATE_LAST_LOGIN_SPAN = updateLastLoginSpan;
		this.UPDATE_LAST_ACCESS_SPAN = updateLastAccessSpan;
		// An unset AppDir leaves this as an empty string, so code that reads it cannot tell "not
		// configured" from a null check.
		this.APP_DIR = appDir;
		// Unlike the list settings below, the top-page value stays one string: with the default it
		// is "/index, /portal/portal", comma and space included, and any splitting is left to its
		// readers.
		this.TOP_PAGE_URL = topPageUrl;
		// String.split keeps empty tokens in the middle and drops trailing ones, and Arrays.asList
		// wraps the array in a fixed-size list whose add or remove throws
		// UnsupportedOperationException. With the empty default, "".split(",") returns one empty
		// string, so this list has size 1, not 0; "a,,b" gives three entries, the middle one
		// empty; "a,b," gives two.
		this.SSO_COOKIE = Arrays.asList(ssoCookie.split(","));
		this.SET_REFERER = setReferer;
		this.CHUNK_BUFFER_SIZE = chunkBufferSize;
		this.TEMP_FILE_REPOSITORY_PATH = tempFileRepositoryPath;
		this.TEMP_FILE_REPOSITORY_SIZE_THRESHOLD = tempFileRepositorySizeThreshold;
		this.ISSUE_TRIAL_LICENSE = issueTrialLicense;
		this.REQUEST_WRITE_DELAY_TIME = requestWriteDelayTime;
		this.REQUEST_SEND_DELAY_TIME = requestSendDelayTime;
		this.RESOURCE_CACHE_INTERVAL_SEC = resourceCacheIntervalSec;
		this.SECURITY_SYNC_INTERVAL_MINUTES = securitySyncIntervalMinutes;
		this.HTTP_ELEMENT_CHARSET = httpElementCharset;
		this.IDLE_CONNECTION_TIMEOUT = idleConnectionTimeout;
		this.ISSUE_PERSONAL_CERT_URL = issuePersonalCertUrl;
		this.REMOTE_ACCESS_HOST = remoteAccessHost;
		this.ACTIVE_SESSION_TIMEOUT_IN_MINUTES = activeSessionTimeoutInMinutes;
		this.INVALID_SESSION_TIMEOUT_IN_MINUTES = invalidSessionTimeoutInMinutes;
		// Splitting on every comma means a pattern cannot contain a comma of its own: a quantifier
		// such as {1,3} would be cut into two broken entries. With the default, the result is two
		// entries, DoCoMo/1\.0 and DoCoMo/2\.0.*c100, each kept as raw text; compiling and
		// matching them is left to whoever reads the list.
		this.PROHIBITED_BROWSER_LIST = Arrays.asList(prohibitedBrowserList.split(","));
		this.MAX_DISPLAY_NUMBER_OF_ITEMS_IN_LIST = maxDisplayNumberOfItemsInList;
		this.ENABLE_UNMANAGED_KUNAI = enableUnmanagedKunai;
		this.READING_TIMEOUT_SEC = readingTimeoutSec;
		this.WRITE_BACK_TIMEOUT_SEC = writeBackTimeoutSec;
		// Same split as the SSO cookie list: an unset RewriteReferer gives a one-element list
		// holding an empty string, and spaces around commas are kept, so "a, b" yields "a" and "
		// b".
		this.REWRITE_REFERER = Arrays.asList(rewriteReferer.split(","));
		this.HTTP_DEFAULT_CHARSET = httpDefaultCharset;
		// The default becomes five entries in the order written: text/html, application/xhtml+xml,
		// text/css, application/javascript, application/json. Entries are not trimmed or
		// lower-cased, so a configured value such as "text/html, text/css" stores " text/css" with
		// a leading space, and it will not equal "text/css" in an exact comparison.
		this.CONVERTIBLE_MIME_TYPE = Arrays.asList(convertibleMimeType.split(","));
		this.CONVERSION_BUFFER_SIZE = conversionBufferSize;
		// The default is an empty string that is stored as is; nothing here compiles or checks it
		// as a pattern.
		this.REPLACE_PATTERN = replacePattern;
		this.MAX_MATCHING_LENGTH = maxMatchingLength;
		this.SOCKET_TIMEOUT_SEC = socketTimeoutSec;
		this.WORKER_CLIENT_MAX_TOTAL_CONNECTIONS = workerMaxTotalConnections;
		this.WORKER_CLIENT_CONNECTIONS_PER_HOST = workerClientConnectionsPerHost;
		this.WORKER_CLIENT_CONNECTION_TIMEOUT_MILLIS = workerClientConnectionTimeoutMillis;
		this.WORKER_CLIENT_SOCKET_TIMEOUT_MILLIS = workerClientSocketTimeoutMillis;
		this.WORKER_CLIENT_IDLE_CONNECTION_TIMEOUT = workerClientIdleConnectionTimeout;
		// API_CLIENT_MAX_TOTAL_CONNECTIONS comes from the parameter apiMaxTotalConnections, whose
		// name lacks the "Client" of its field; the bound key is ApiClientMaxTotalConnections.
		this.API_CLIENT_MAX_TOTAL_CONNECTIONS = apiMaxTotalConnections;
		this.API_CLIENT_CONNECTIONS_PER_HOST = apiClientConnectionsPerHost;
		this.API_CLIENT_CONNECTION_TIMEOUT_MILLIS = apiClientConnectionTimeoutMillis;
		this.API_CLIENT_SOCKET_TIMEOUT_MILLIS = apiClientSocketTimeoutMillis;
		this.API_CLIENT_IDLE_CONNECTION_TIMEOUT = apiClientIdleConnectionTimeout;
	}
}
