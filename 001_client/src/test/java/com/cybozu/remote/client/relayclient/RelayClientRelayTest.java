/*
 * Runs the relay client end to end against RelayServerStub on the configured ServerPort, with a
 * local HttpServer acting as the product. One test instance serves the whole class, and @Order
 * fixes the order of the tests. startRelay prepares the temp file repository, the chunk buffer
 * size, a newly generated PKCS12 client key, the product with its URL binding and a license, and
 * then starts the client. The tests send real HTTP requests to the stub's user port and check the
 * answers, the logs and the repository. stopRelay undoes the setup, and the last test stops the
 * relay with a server command.
 */
package com.cybozu.remote.client.relayclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;
import com.cybozu.remote.client.db.entity.UrlEntity;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.logic.ProductUrlLogic;
import com.cybozu.remote.client.db.logic.UrlLogic;
import com.cybozu.remote.client.relayclient.protocol.ChunkStreamFactory;
import com.cybozu.remote.client.relayclient.protocol.TempFileRepositoryManager;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PlanType;
import com.cybozu.remote.protocol.ChunkCommandType;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import stubs.ProductServerStub;
import stubs.RelayServerStub;

/**
 * リレーサーバーのスタンドイン(stubs.RelayServerStub、テスト設定の ServerPort)に接続し、
 * ユーザーのリクエストをローカルのHTTPサーバ(製品)へ中継する。スタンドインはライセンスを渡さない。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RelayClientRelayTest extends SpringTestBase {

	/**
	 * These are the keystore password and the files under the test home: the keystore generated in
	 * startRelay, the client trust file deleted in stopRelay, and the temp file repository folder.
	 */
	private static final String PFX_PASSWORD = "Secr3tPw";
	private static final File USER_PFX = new File(HOME, "conf/user.pfx");
	private static final File CLIENT_TRUST = new File(HOME, "conf/clientTrust");
	private static final File REPOSITORY = new File(HOME, "temp/file");
	/**
	 * These loggers are cast to Logback loggers so tests can attach ListAppenders and read what
	 * the access log and the relay code write.
	 */
	private static final Logger ACCESS_LOG = (Logger) LoggerFactory.getLogger("accessLog");
	private static final Logger RELAY_LOG = (Logger) LoggerFactory.getLogger("com.cybozu.remote.client.relayclient");

	@Autowired
	private RelayClient relayClient;
	@Autowired
	private RelayClientConfig relayClientConfig;
	@Autowired
	private ProductLogic productLogic;
	@Autowired
	private UrlLogic urlLogic;
	@Autowired
	private ProductUrlLogic productUrlLogic;
	/**
	 * This is the pool through which worker threads reach the product. One test compares its
	 * leased count before and after a failing request.
	 */
	@Autowired
	@Qualifier("connectionPoolForWorker")
	private PoolingHttpClientConnectionManager workerPool;
	@Value("${ServerPort}")
	private int serverPort;

	private RelayServerStub relay;
	private HttpServer product;
	private ProductEntity productEntity;
	private String oldPassword;
	/**
	 * The relay log is collected for the whole class. The HTTP client is pinned to HTTP/1.1 for
	 * every user request.
	 */
	private final ListAppender<ILoggingEvent> relayLog = new ListAppender<>();
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	void startRelay() throws Exception {
		// RelayClientService.init() の代わり(停止時にリポジトリを空にするので最初に): 16KiB を超えるボディはテンポラリーファイルへ
		REPOSITORY.getParentFile().mkdirs();
		// Leftover files from earlier runs are collected before anything relays, so later checks
		// on an empty repository hold.
		TempFileRepositoryManager.initialize(REPOSITORY.getParent(), 0);
		TempFileRepositoryManager.garbageFileCollect();
		ChunkStreamFactory.setChunkBufferSize(16 * 1024);
		relay = RelayServerStub.start(serverPort, 0, CLIENT_TRUST.getParentFile());
		// Any old keystore is removed first because keytool refuses an alias that already exists.
		// The new RSA key pair uses one password for store and key, keytool's output is discarded,
		// and exit code 0 is required.
		USER_PFX.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "relay", "-keyalg", "RSA", "-dname", "CN=relay\\,R1234567, O=Test", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", USER_PFX.getPath(), "-storepass", PFX_PASSWORD,
				"-keypass", PFX_PASSWORD).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		// The configured certificate password is saved for stopRelay and replaced with the
		// keystore's password.
		oldPassword = relayClientConfig.getCertificatePassword();
		relayClientConfig.updateCertificatePassword(PFX_PASSWORD);

		// 製品: GET は固定の本文、POST は受け取ったボディをそのまま返す
		product = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler covers every path under /relaytest/: GET returns fixed text, any other
		// method echoes the request body, and the length is sent from the body size.
		product.createContext("/relaytest/", exchange -> {
			byte[] body = "GET".equals(exchange.getRequestMethod()) ? "product top".getBytes()
					: exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		product.start();
		productEntity = new ProductEntity();
		productEntity.setProductType(ProductType.CYBOZU_PRODUCT.getId());
		productEntity.setProductName("relay test product");
		// The product is reached on the port the HttpServer chose, and its pages are decoded as
		// UTF-8.
		productEntity.setApiHost("http://127.0.0.1:" + product.getAddress().getPort());
		productEntity.setCharset("UTF-8");
		productLogic.save(productEntity);
		// The application URL /relaytest/ is bound to the product for PC browsers, so user
		// requests under that path go to it.
		UrlEntity url = new UrlEntity();
		url.setUrlTypeId(UrlEntity.APPLICATION);
		url.setPath("/relaytest/");
		urlLogic.insert(url);
		ProductUrlEntity productUrl = new ProductUrlEntity();
		productUrl.setBrowserType(ProductUrlEntity.PC);
		productUrl.setProductEntity(productEntity);
		productUrl.setUrlEntity(url);
		productUrlLogic.insert(productUrl);

		// テスト自身が入れたライセンスは、接続時のリレーサーバーのライセンス応答で置き換えられる
		putLicense(LicenseType.REMOTE, PlanType.STANDARD, 10);
		// リレーのスレッドが追記する間も読めるように
		relayLog.list = new CopyOnWriteArrayList<>();
		// The appender is started and attached before relayClient.start, so it captures log events
		// from the first connection attempt.
		relayLog.start();
		RELAY_LOG.addAppender(relayLog);
		relayClient.start();
	}

	@AfterAll
	void stopRelay() throws Exception {
		// The client is stopped before the stub it talks to. The product's URL bindings are
		// deleted before the product itself, and the trust store system properties are cleared
		// along with the key files.
		relayClient.stop();
		relay.stop();
		RELAY_LOG.detachAppender(relayLog);
		product.stop(0);
		ChunkStreamFactory.setChunkBufferSize(0);
		productUrlLogic.deleteByProductId(productEntity.getProductId());
		productLogic.delete(productEntity.getProductId());
		relayClientConfig.updateCertificatePassword(oldPassword);
		USER_PFX.delete();
		CLIENT_TRUST.delete();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		clearLicenses();
	}

	@Test
	@Order(1)
	void connectsGetsTheLicenceAnswerAndSendsHeartbeats() throws Exception {
		// The test waits up to 60 seconds for the connect command to reach the stub, then up to
		// about 20 seconds for isConnected.
		assertTrue(relay.awaitReceived(ChunkCommandType.CLIENT_REQUEST_CONNECT, 1, 60_000));
		assertTrue(awaitConnected());
		mockMvc.perform(get("/api/connectionStatus").with(user("admin").roles("ADMIN")))
				.andExpect(content().json("{\"connected\":true}"));
		// ライセンスは渡されない: 応答は例外なく読まれ、入れてあったライセンスも消える
		assertFalse(licenseMap.containsKey(LicenseType.REMOTE.getId()));
		assertTrue(licenseLogic.findAll().isEmpty());
		// No relay log event may carry an exception. On failure the message supplier prints the
		// collected events.
		assertTrue(relayLog.list.stream().noneMatch(event -> event.getThrowableProxy() != null), () -> relayLog.list.toString());
		// TimeOutSec(5秒)の間何も受信しなければハートビート
		assertTrue(relay.awaitReceived(ChunkCommandType.CLIENT_REQUEST_HEARTBEAT, 1, 20_000));
		assertTrue(relayClient.isConnected());
	}

	@Test
	@Order(2)
	void withoutLicenceAUserGetsTheErrorPage() throws Exception {
		// The connect answer removed the licenses, so this request gets the error code C110001E
		// both in the header and in the page.
		HttpResponse<String> response = send(HttpRequest.newBuilder(userUri("/relaytest/without-licence")));
		assertEquals("C110001E", response.headers().firstValue("X-Cybozu-Remote-Error").orElse(null));
		assertTrue(response.body().contains("(C110001E)"));
	}

	@Test
	@Order(3)
	void withALicenceGetAndPostsReachTheProductAndEachIsLoggedOnce() throws Exception {
		// The connect answer removed the licenses, so one is added for this test.
		putLicense(LicenseType.REMOTE, PlanType.STANDARD, 10);
		ListAppender<ILoggingEvent> accessLog = new ListAppender<>();
		// アクセスログのスレッドが追記する間も読めるように
		accessLog.list = new CopyOnWriteArrayList<>();
		accessLog.start();
		ACCESS_LOG.addAppender(accessLog);
		try {
			HttpResponse<String> top = send(HttpRequest.newBuilder(userUri("/relaytest/top")));
			assertEquals(200, top.statusCode());
			assertEquals("product top", top.body());

			// A watch service on the repository folder reports each temp file as it is created.
			try (WatchService repository = FileSystems.getDefault().newWatchService()) {
				REPOSITORY.toPath().register(repository, StandardWatchEventKinds.ENTRY_CREATE);
				// ChunkBufferSize(16KiB)以下のボディはメモリ上で組み立てる
				HttpResponse<String> small = send(HttpRequest.newBuilder(userUri("/relaytest/post"))
						.POST(HttpRequest.BodyPublishers.ofString("a=1&b=2")));
				assertEquals("a=1&b=2", small.body());
				// The 7-byte body created no file, so an immediate poll returns null.
				assertNull(repository.poll());

				// 超えるボディはテンポラリーファイル経由で製品へ送られ、その後削除される
				byte[] body = new byte[100_000];
				// 100,000 bytes is larger than the 16 KiB buffer. The fixed seed makes the body
				// the same on every run.
				new Random(6).nextBytes(body);
				HttpResponse<byte[]> echo = http.send(HttpRequest.newBuilder(userUri("/relaytest/post"))
						.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
				assertEquals(200, echo.statusCode());
				assertArrayEquals(body, echo.body());
				// A file must appear within 5 seconds, and the folder must be empty again within
				// about 5 seconds (50 × 100 ms).
				assertNotNull(repository.poll(5, TimeUnit.SECONDS));
				for (int i = 0; i < 50 && REPOSITORY.list().length > 0; i++) {
					Thread.sleep(100);
				}
				assertEquals(0, REPOSITORY.list().length);
			}
			// 終了したリクエストはそれぞれ1回だけアクセスログに出る
			// (前のテストのリクエストの行が遅れて出ることがあるため、このテストのURLの行だけを数える)
			Supplier<List<String>> lines = () -> accessLog.list.stream().map(ILoggingEvent::getFormattedMessage)
					.filter(line -> line.matches(".*/relaytest/(top|post),.*")).toList();
			// Only lines for /relaytest/top or /relaytest/post followed by a comma are counted.
			// The test waits for three such lines, then 300 ms more so that a late duplicate would
			// show.
			for (int i = 0; i < 50 && lines.get().size() < 3; i++) {
				Thread.sleep(100);
			}
			Thread.sleep(300);
			// Three distinct first fields and exactly three lines mean that each of the three
			// requests was logged once.
			assertEquals(3, lines.get().stream().map(line -> line.split(",")[0]).distinct().count());
			assertEquals(3, lines.get().size());
		} finally {
			ACCESS_LOG.detachAppender(accessLog);
			clearLicenses();
		}
	}

	@Test
	@Order(4)
	void withALicenceTheRelayServesThePortalItsImagesAndTheServiceLoginPage() throws Exception {
		putLicense(LicenseType.REMOTE, PlanType.STANDARD, 10);
		// The portal settings are saved so finally can restore them.
		HttpServer garoon = ProductServerStub.start(0);
		boolean usePortal = relayClientConfig.usePortal();
		String message = relayClientConfig.getMessage();
		// id stays null if the product add throws, so finally deletes only a product that was
		// actually created.
		Object id = null;
		try {
			// The stub product is registered through the admin API, and its id is read from the
			// JSON answer.
			id = JsonPath.read(admin(post("/api/products"), "{\"accessPoint\":\"http://localhost:"
					+ garoon.getAddress().getPort() + "/cgi-bin/cbgrn/grn.cgi\"}"), "$.id");
			// Through the admin API the portal is enabled with a message, the product is listed on
			// it, and the product is given an alias.
			admin(put("/api/portal"), "{\"enabled\":true}");
			admin(put("/api/portal/message"), "{\"message\":\"Hello portal users\"}");
			admin(put("/api/portal/products"), "{\"ids\":[" + id + "]}");
			admin(put("/api/portal/products/aliases"), "{\"products\":[{\"id\":" + id + ",\"alias\":\"My Garoon\"}]}");

			// The portal page at / must show the message, the alias and the product path.
			HttpResponse<String> portal = send(HttpRequest.newBuilder(userUri("/")));
			assertEquals(200, portal.statusCode());
			assertTrue(portal.body().contains("Hello portal users") && portal.body().contains("My Garoon")
					&& portal.body().contains("/cgi-bin/cbgrn/grn.cgi"), portal.body());

			// ロゴのファイルが無ければ既定のロゴ、favicon はクラスパスから(Content-Type は付けず、ブラウザが判別する)
			for (String[] image : new String[][] { { "/favicon.ico", "images/favicon.ico" },
					{ "/REMOTE_SERVICE_RESERVED/logo/remote_logo_white260x30.gif", "images/remote_logo_white260x30.gif" } }) {
				HttpResponse<byte[]> answer = http.send(HttpRequest.newBuilder(userUri(image[0])).build(),
						HttpResponse.BodyHandlers.ofByteArray());
				assertEquals(200, answer.statusCode());
				// The answer must match the classpath image byte for byte.
				assertArrayEquals(new ClassPathResource(image[1]).getContentAsByteArray(), answer.body());
			}

			// 製品がセッション無しに X-CybozuLogin を返すとサービスのログイン画面(グループとユーザーを選ぶ)
			HttpResponse<String> login = send(HttpRequest.newBuilder(userUri("/cgi-bin/cbgrn/grn.cgi")));
			assertEquals(200, login.statusCode());
			assertTrue(login.body().contains("<form method=\"post\" action=\"/REMOTE_SERVICE_RESERVED/")
					&& login.body().contains("name=\"password\"") && login.body().contains("佐藤 花子"), login.body());
		} finally {
			relayClientConfig.updateUsingPortal(usePortal);
			relayClientConfig.updateMessage(message);
			if (id != null) {
				admin(delete("/api/products/" + id), null);
			}
			garoon.stop(0);
			clearLicenses();
		}
	}

	@Test
	@Order(5)
	void aProductAnswerWithAnUnknownCharsetGivesTheErrorPageAndReturnsTheConnection() throws Exception {
		putLicense(LicenseType.REMOTE, PlanType.STANDARD, 10);
		// The product page declares a charset name that Java cannot resolve.
		product.createContext("/relaytest/charset", exchange -> {
			byte[] body = "product page".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=no-such-charset");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// This is the leased count before the request. An equal count afterwards means the failing
		// request gave its connection back.
		int leased = workerPool.getTotalStats().getLeased();
		try {
			HttpResponse<String> response = send(HttpRequest.newBuilder(userUri("/relaytest/charset")));
			assertTrue(response.headers().firstValue("X-Cybozu-Remote-Error").isPresent(), response.body());
			// 製品への接続はコネクションプールに戻っている
			assertEquals(leased, workerPool.getTotalStats().getLeased());
		} finally {
			// Removing the context returns the shared product server to its startup handlers for
			// later tests.
			product.removeContext("/relaytest/charset");
			clearLicenses();
		}
	}

	@Test
	@Order(6)
	void servingTheUploadedLogoLeavesNoFileOpen() throws Exception {
		putLicense(LicenseType.REMOTE, PlanType.STANDARD, 10);
		boolean usePortal = relayClientConfig.usePortal();
		// The classpath logo is copied into the logo folder under a test name, replacing any
		// earlier copy.
		Path logo = Paths.get(RemoteEnv.getLogoDir(), "relaytest.gif");
		Files.createDirectories(logo.getParent());
		Files.copy(new ClassPathResource("images/remote_logo_white260x30.gif").getInputStream(), logo,
				StandardCopyOption.REPLACE_EXISTING);
		try {
			relayClientConfig.updateUsingPortal(true);
			// The logo is requested three times, so a file handle left open on each request would
			// show.
			for (int i = 0; i < 3; i++) {
				HttpResponse<byte[]> answer = http.send(HttpRequest.newBuilder(
						userUri("/REMOTE_SERVICE_RESERVED/logo/relaytest.gif")).build(), HttpResponse.BodyHandlers.ofByteArray());
				assertEquals(200, answer.statusCode());
				assertArrayEquals(Files.readAllBytes(logo), answer.body());
			}
			// このJVMが開いているファイルにロゴは残らない
			try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
				// Lists this process's open file descriptors through the Linux /proc/self/fd
				// folder and counts those that link to the logo. Entries that cannot be read count
				// as not matching.
				assertEquals(0, fds.filter(fd -> {
					try {
						return Files.readSymbolicLink(fd).equals(logo.toAbsolutePath());
					} catch (IOException e) {
						return false;
					}
				}).count());
			}
		} finally {
			// Restores the portal setting, deletes the copied logo and clears the licenses, so
			// later tests start from the earlier state.
			relayClientConfig.updateUsingPortal(usePortal);
			Files.delete(logo);
			clearLicenses();
		}
	}

	@Test
	@Order(99)
	void stopClientCommandStopsTheRelay() throws Exception {
		// This test has the highest order so that it runs last: once the stop command arrives, the
		// relay no longer serves requests.
		relay.command(ChunkCommandType.SERVER_REQUEST_STOPCLIENT, null);
		// Polls for up to about 10 seconds (100 × 100 ms) for the client to enter its waiting end
		// state.
		for (int i = 0; i < 100 && !relayClient.isEndWaiting(); i++) {
			Thread.sleep(100);
		}
		assertTrue(relayClient.isEndWaiting());
	}

	private boolean awaitConnected() throws InterruptedException {
		// Polls every 100 ms up to 200 times, about 20 seconds, and returns the final state, which
		// is false on timeout.
		for (int i = 0; i < 200 && !relayClient.isConnected(); i++) {
			Thread.sleep(100);
		}
		return relayClient.isConnected();
	}

	private URI userUri(String path) {
		// User requests go to the stub's user port and reach the product only through the relay
		// client.
		return URI.create("http://localhost:" + relay.getUserPort() + path);
	}

	private String admin(MockHttpServletRequestBuilder request, String json) throws Exception {
		// Every admin call carries an ADMIN user and a CSRF token.
		request.with(user("admin").roles("ADMIN")).with(csrf());
		// A JSON body is set only when json is not null, as for the delete in finally.
		if (json != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(json);
		}
		// Returns the body text without checking the status, so a failed call shows up in the
		// assertion that follows.
		return mockMvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
