/*
 * Spring configuration that builds the client's HTTP stack and the beans composed from it.
 * createConnManager makes two pooled connection managers, one for workers and one primary pool for
 * API access. createHttpClient wraps a pool in an HttpClientImpl with timeouts, a redirect policy
 * and an optional proxy. Four prototype HttpClient variants differ in pool, redirects, proxy use
 * and connect timeout. Session stores and API clients are wired from these variants by the
 * qualifier names. The class also provides the license map, the i18n message source, the engine
 * factory and a Tomcat factory with access logging.
 */
package com.cybozu.remote.client.config;

import ch.qos.logback.access.tomcat.LogbackValve;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.api.APISessionStore;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.client.impl.APIClientImpl;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.mobile.engine.impl.KUNAIEngineResolver;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.engine.factory.RelayClientEngineFactory;
import com.cybozu.remote.common.CommonProperties;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.http.impl.HttpClientImpl;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Relay Clientで使用するBeanの設定を行う。<br>
 * <br>
 */
@Configuration
@EnableJpaRepositories(basePackages = {"com.cybozu.remote.client.db"})
@EntityScan(basePackages = {"com.cybozu.remote.client.db.entity"})
@EnableWebMvc
public class AppConfig {

	private Logger logger = LoggerFactory.getLogger(AppConfig.class);

	// Bean names that @Qualifier uses to choose among several beans of the same type; where no
	// qualifier is given, the @Primary bean is injected.
	public static final String HTTPCLIENT_FOR_WORKER = "httpClientForWorker";
	public static final String HTTPCLIENT_FOR_PRODUCT_ACCESS = "httpClientForProductAccess";
	public static final String HTTPCLIENT_WITH_PROXY = "httpClientWithProxy";
	private static final String CONNECTION_POOLING_FOR_WORKER = "connectionPoolForWorker";
	private static final String API_SESSION_STORE_FOR_WORKER = "apiSessionStoreForWorker";
	public static final String API_CLIENT_FOR_WORKER = "apiClientForWorker";
	
	@Autowired
	private RelayClientProperties properties;
	
	@Autowired
	private CommonProperties commonProperties;

	@Autowired
	private RelayClientConfig relayClientConfig;

	@Bean
	public ConcurrentMap<Integer, LicenseEntity> licenseMap() {
		// One shared singleton map; ConcurrentHashMap allows access from several threads without
		// external locking and rejects null keys and values.
		return new ConcurrentHashMap<Integer, LicenseEntity>();
	}

	/**
	 * コネクションプールを生成。HTTPS通信は標準の証明書検証を行う。
	 * @param charset {@link CommonProperties#HTTP_DEFAULT_ELEMENT_CHARSET}
	 * 
	 * @return PoolingHttpClientConnectionManager
	 * @throws Exception
	 */
	private static PoolingHttpClientConnectionManager createConnManager(int maxTotal, int maxPerRoute, int timeoutSec, String charset) throws Exception {
		// The default SSL socket factory checks server certificates against the JVM's default
		// trust store and verifies the host name.
		SSLConnectionSocketFactory sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();

		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()//
				.register("http", PlainConnectionSocketFactory.getSocketFactory())//
				.register("https", sslConnectionSocketFactory)//
				.build();

		PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
		poolingHttpClientConnectionManager.setMaxTotal(maxTotal);
		poolingHttpClientConnectionManager.setDefaultMaxPerRoute(maxPerRoute);
		// This closes connections idle longer than timeoutSec only at this moment, when the pool
		// is still empty; it does not schedule repeated eviction.
		poolingHttpClientConnectionManager.closeIdleConnections(timeoutSec, TimeUnit.SECONDS);

		// Charset.forName throws on an unknown name, which fails bean creation; IGNORE drops
		// malformed or unmappable characters instead of raising an error.
		ConnectionConfig connectionConfig = ConnectionConfig.custom()//
				.setCharset(Charset.forName(charset))//
				.setMalformedInputAction(CodingErrorAction.IGNORE)//
				.setUnmappableInputAction(CodingErrorAction.IGNORE)//
				.build();
		poolingHttpClientConnectionManager.setDefaultConnectionConfig(connectionConfig);

		return poolingHttpClientConnectionManager;
	}

	/**
	 * HttpClientを生成する。
	 * 
	 * @param manager
	 *            コネクションプール
	 * @return HttpClient
	 */
	private HttpClient createHttpClient(HttpClientConnectionManager manager//
			, int connectTimeout//
			, int socketTimeout//
			, boolean followRedirects//
			, boolean useProxy) {
		// A shared connection manager means closing one client does not shut the pool, which every
		// prototype client built on it still uses; the retry handler with count 0 turns off
		// automatic retries.
		HttpClientBuilder builder = HttpClients.custom()//
				.setConnectionManager(manager)//
				.setConnectionManagerShared(true)//
				.disableCookieManagement()//
				.disableDefaultUserAgent()//
				.setRedirectStrategy(new AppConfig.RedirectStrategy())//
				.setDefaultRequestConfig(RequestConfig.custom()//
						.setConnectTimeout(connectTimeout)//
						.setSocketTimeout(socketTimeout)//
						.build())//
				.setUserAgent("Cybozu(R) Relay Client " + RemoteEnv.RELAY_CLIENT_VERSION)//
				.setRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
		// disableRedirectHandling overrides the custom strategy, so 3xx responses go back to the
		// caller unchanged.
		if (!followRedirects) {
			// リダイレクトしない
			builder.disableRedirectHandling();// 301,302redirectの不使用
		}
		// A proxy is set only when both the caller's flag and the relay configuration allow it.
		if (useProxy && relayClientConfig.useProxy()) {
			HttpHost proxy;
			// HttpHost rejects some host strings with an exception; the catch retries once with
			// all spaces removed, so "proxy .example" becomes "proxy.example", and a second
			// failure propagates out of createHttpClient.
			try {
				proxy = new HttpHost(relayClientConfig.getProxyHost(),
					relayClientConfig.getProxyPort());
			} catch (Exception e) {
				logger.error("invalid proxy host: \"" +
					relayClientConfig.getProxyHost() + "\"", e);
				// 空白を除去したproxy hostで再試行する
				String proxyHost = Strings.nullToEmpty(
					relayClientConfig.getProxyHost()).replaceAll(" ", "");
				logger.error("Fallback to " + proxyHost + ":" +
					relayClientConfig.getProxyPort());
				proxy = new HttpHost(proxyHost, relayClientConfig.getProxyPort());
				
			}
			builder.setProxy(proxy);
		}
		CloseableHttpClient apacheHttpClient = builder.build();
		// The wrapper receives the pool along with the Apache client.
		return new HttpClientImpl(apacheHttpClient, manager);

	}

	/**
	 * Worker用プールマネージャを返す。
	 * 
	 * @return プールマネージャ
	 * @throws Exception
	 */
	@Bean(name = CONNECTION_POOLING_FOR_WORKER)
	public PoolingHttpClientConnectionManager connManagerForWorker() throws Exception {
		// Worker pool, sized and timed by the WORKER_CLIENT_* properties.
		return createConnManager(//
				properties.WORKER_CLIENT_MAX_TOTAL_CONNECTIONS//
				, properties.WORKER_CLIENT_CONNECTIONS_PER_HOST//
				, properties.WORKER_CLIENT_IDLE_CONNECTION_TIMEOUT//
				, commonProperties.HTTP_DEFAULT_ELEMENT_CHARSET);
	}

	/**
	 * Worker用HttpClient用Beanを返す。
	 * 
	 * @param connectionManager
	 * @return HttpClient
	 */
	@Bean(name = HTTPCLIENT_FOR_WORKER)
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public HttpClient httpClientForWorker(@Qualifier(CONNECTION_POOLING_FOR_WORKER) HttpClientConnectionManager connectionManager) {
		// Worker client: no redirects and no proxy, with its own timeouts and pool.
		return createHttpClient(connectionManager, //
				properties.WORKER_CLIENT_CONNECTION_TIMEOUT_MILLIS,
				properties.WORKER_CLIENT_SOCKET_TIMEOUT_MILLIS,
				false, false);
	}

	/**
	 * API接続用プールマネージャBeanを返す。
	 * 
	 * @return プールマネージャ
	 * @throws Exception
	 */
	@Primary
	@Bean
	public PoolingHttpClientConnectionManager connManager() throws Exception {
		// Primary pool, injected wherever a connection manager is requested without a qualifier.
		return createConnManager(//
				properties.API_CLIENT_MAX_TOTAL_CONNECTIONS//
				, properties.API_CLIENT_CONNECTIONS_PER_HOST//
				, properties.API_CLIENT_CONNECTION_TIMEOUT_MILLIS//
				, commonProperties.HTTP_DEFAULT_ELEMENT_CHARSET);
	}

	/**
	 * API接続用HttpClient用Beanを返す。
	 * 
	 * @param connectionManager
	 * @return HttpClient
	 */
	@Bean
	@Primary
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public HttpClient httpClient(HttpClientConnectionManager connectionManager) {
		// Primary client: follows redirects and goes through the proxy when one is configured.
		return createHttpClient(connectionManager, //
				properties.API_CLIENT_CONNECTION_TIMEOUT_MILLIS,
				properties.API_CLIENT_SOCKET_TIMEOUT_MILLIS, true, true);
	}

	/**
	 * 製品接続用 HttpClient用Beanを返す。 Proxy を経由しない
	 * 
	 * @param connectionManager
	 * @return HttpClient
	 */
	@Bean(name = HTTPCLIENT_FOR_PRODUCT_ACCESS)
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public HttpClient httpClientForProductAccess(HttpClientConnectionManager connectionManager) {
		// Same pool and timeouts as the primary client, but never uses a proxy.
		return createHttpClient(connectionManager, //
				properties.API_CLIENT_CONNECTION_TIMEOUT_MILLIS,
				properties.API_CLIENT_SOCKET_TIMEOUT_MILLIS, true, false);
	}

	/**
	 * proxy 接続用 HttpClient用Beanを返す。 Proxy の経由のみ使用
	 * 
	 * @param connectionManager
	 * @return HttpClient
	 */
	@Bean(name = HTTPCLIENT_WITH_PROXY)
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public HttpClient httpClientWithProxy(HttpClientConnectionManager connectionManager) {
		// Goes through the proxy when one is configured, but with a fixed 5000 ms connect timeout
		// instead of the property value.
		return createHttpClient(connectionManager, //
				// Proxyは ConnectTimeout を変えておく
				5000,
				properties.API_CLIENT_SOCKET_TIMEOUT_MILLIS, true, true);
	}

	/**
	 * i18nパスの設定
	 * @return messageSource
	 */
	@Bean
	public MessageSource messageSource() {
		// Looks up i18n/messages*.properties on the classpath and reads them as UTF-8.
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();

		//リソースバンドルのベースファイル名指定
		messageSource.addBasenames("i18n/messages");
		//エンコード指定
		messageSource.setDefaultEncoding("UTF-8");

		return messageSource;
	}

	/**
	 * リレーサーバー要求処理のエンジンファクトリ。<br>
	 * <br>
	 * @param kunaiEngineResolver Bean
	 * @return EngineFactory
	 */
	@Bean
	public RelayClientEngineFactory relayClientEngineFactory(KUNAIEngineResolver kunaiEngineResolver) {
		RelayClientEngineFactory engineFactory = new RelayClientEngineFactory();
		// The factory receives this single engine resolver.
		engineFactory.addEngineResolver(kunaiEngineResolver);
		return engineFactory;
	}

	/**
	 * APIセッションBeanを返す。
	 * 
	 * @param client
	 * @return sessionBean
	 */
	@Bean
	@Primary
	@Scope(value = WebApplicationContext.SCOPE_SESSION)
	public APISessionStore apiSessionStore(@Autowired @Qualifier(HTTPCLIENT_FOR_PRODUCT_ACCESS) HttpClient client) {
		// One store per HTTP session, built on the product-access client that never uses a proxy.
		return new APISessionStore(client);
	}

	/**
	 * Worker用APIセッションBeanを返す。
	 * 
	 * @param client
	 * @return sessionBean
	 */
	@Bean(name = API_SESSION_STORE_FOR_WORKER)
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public APISessionStore apiSessionStoreForWorker(@Autowired @Qualifier(HTTPCLIENT_FOR_WORKER) HttpClient client) {
		// A new store for each injection, built on the worker client, so it does not depend on an
		// HTTP session.
		return new APISessionStore(client);
	}

	/**
	 * API WebClientBeanを返す。
	 * 
	 * @param sessionBean
	 * @param client
	 * @return APIClient
	 */
	@Bean
	@Primary
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public APIClient apiClient(APISessionStore sessionBean//
			, @Autowired @Qualifier(HTTPCLIENT_FOR_PRODUCT_ACCESS) HttpClient client) {
		// The unqualified session store resolves to the primary, session-scoped store, which is
		// paired with the product-access client.
		return new APIClientImpl(sessionBean, client);
	}

	/**
	 * API WebClientBeanを返す。
	 * 
	 * @param sessionBean
	 * @param client
	 * @return APIClient
	 */
	@Bean(name = API_CLIENT_FOR_WORKER)
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public APIClient apiClientForWorker(//
			@Autowired @Qualifier(API_SESSION_STORE_FOR_WORKER) APISessionStore sessionBean
			//
			, @Autowired @Qualifier(HTTPCLIENT_FOR_WORKER) HttpClient client) {
		// Pairs the worker store with the worker client, so both use the worker pool.
		return new APIClientImpl(sessionBean, client);
	}

	@Bean
	public TomcatServletWebServerFactory servletContainer() {
		TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
		// Adds Logback access logging for requests handled by the embedded Tomcat.
		tomcat.addContextValves(new LogbackValve());
		return tomcat;
	}

	private static class RedirectStrategy extends DefaultRedirectStrategy {

		private static final List<String> REDIRECT_METHODS = ImmutableList.of(
				"GET",
				"HEAD",
				"POST");

		// GET, HEAD, POST のみリダイレクトを許可する
		@Override
		protected boolean isRedirectable(String method) {
			// The method is upper-cased first, so "post" matches; PUT, DELETE and other methods
			// are not redirected, and their 3xx response is returned as is.
			return REDIRECT_METHODS.contains(method.toUpperCase());
		}
	}
}
