/*
 * Tests the mobile management REST API under a MOBILE license, and mobile-client requests taken
 * along the relay path. That path uses a ProductServerStub over HTTP and a worker thread that the
 * test feeds directly. Before each test a license is added and a worker is started whose output
 * chunks go into an in-memory queue. kunaiRequest builds a raw HTTP request inside a Chunk. kunai
 * runs that request through prepare, the worker queue and the response thread, then joins the
 * returned chunks. cleanUp stops the worker, restores the license so the product can be deleted
 * through the API, and empties the wipe event, device and SIM tables.
 */
package com.cybozu.remote.client.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.endsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.db.repository.MobileDeviceRemoteWipeEventRepository;
import com.cybozu.remote.client.db.repository.MobileDeviceRepository;
import com.cybozu.remote.client.db.repository.MobileSimRepository;
import com.cybozu.remote.client.mobile.exception.MobileException;
import com.cybozu.remote.client.relayclient.RelayClient;
import com.cybozu.remote.client.relayclient.ServerDispatcherThread;
import com.cybozu.remote.client.relayclient.ServerDispatcherWorkerThread;
import com.cybozu.remote.client.relayclient.UserResponseThread;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PlanType;
import com.cybozu.remote.protocol.Chunk;
import com.cybozu.remote.protocol.ChunkCommandType;
import com.cybozu.remote.protocol.TerminalType;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import stubs.ProductServerStub;

/**
 * モバイル管理API(MOBILE ライセンスの内側)と、リレー経由の KUNAI リクエストをワーカーと同じ経路
 * (RemoteRequest → RelayClientEngineFactory → エンジン → ServerDispatcherWorkerThread → UserResponseThread)で処理する。
 */
class MobileTest extends SpringTestBase {

	/**
	 * MS932 encodes the mobile identity header value and decodes the joined response text.
	 */
	private static final Charset MS932 = Charset.forName("MS932");
	/**
	 * Static, so request IDs stay distinct across every test in the class.
	 */
	private static final AtomicInteger REQUEST_NO = new AtomicInteger();
	/**
	 * The product server is started once for the whole class. accessPoint is its script URL, which
	 * tests register as the mobile product.
	 */
	private static HttpServer product;
	private static String accessPoint;

	@Autowired
	private ApplicationContext context;
	@Autowired
	private RelayClient relayClient;
	@Autowired
	private MobileDeviceRepository mobileDeviceRepository;
	@Autowired
	private MobileSimRepository mobileSimRepository;
	@Autowired
	private MobileDeviceRemoteWipeEventRepository wipeEventRepository;

	/**
	 * One session per test instance carries server-side login state from one API call to the next
	 * within a test.
	 */
	private final MockHttpSession session = new MockHttpSession();
	private final CapturingResponseThread responses = new CapturingResponseThread();
	private ServerDispatcherWorkerThread worker;

	/** ワーカーが書き戻すチャンクを受け取る(リレーサーバへの送信の代わり) */
	static class CapturingResponseThread extends UserResponseThread {
		/**
		 * The queue is unbounded, so adding a chunk never blocks the worker and the test polls at
		 * its own pace.
		 */
		final BlockingQueue<Chunk> chunks = new LinkedBlockingQueue<>();

		@Override
		public void offerChunk(Chunk chunk) {
			// Chunks are kept for the test instead of going to the parent class's handling.
			chunks.add(chunk);
		}
	}

	@BeforeAll
	static void startProduct() throws Exception {
		product = ProductServerStub.start(0);
		accessPoint = "http://localhost:" + product.getAddress().getPort() + "/cgi-bin/cbgrn/grn.cgi";
	}

	@AfterAll
	static void stopProduct() {
		product.stop(0);
	}

	@BeforeEach
	void startWorker() {
		// The engine and the API both need a MOBILE license. Some tests and cleanUp remove it, so
		// it is added again before every test.
		putLicense(LicenseType.MOBILE, PlanType.PREMIUM, 5);
		ServerDispatcherThread dispatcher = context.getBean(ServerDispatcherThread.class);
		dispatcher.setFinished(true);
		worker = context.getBean(ServerDispatcherWorkerThread.class);
		// 他のテストがリレーを止めていても、ワーカーがキューを読む状態(稼働中)にする
		relayClient.endWaiting(false);
		// The worker is wired to the relay client, the dispatcher and the capturing response
		// thread before it starts. It is made a daemon so that a worker which fails to stop cannot
		// keep the JVM alive.
		worker.setRelayClient(relayClient);
		worker.setServerDispatcherThread(dispatcher);
		worker.setUserResponseThread(responses);
		worker.setDaemon(true);
		worker.start();
	}

	@AfterEach
	void cleanUp() throws Exception {
		// The worker is asked to stop and given up to five seconds to finish before any tables are
		// cleared.
		worker.setDone(true);
		worker.join(5000);
		// The license is restored because a test may have cleared it, and the product delete call
		// below is expected to return 200.
		putLicense(LicenseType.MOBILE, PlanType.PREMIUM, 5);
		call(delete("/api/mobile/product")).andExpect(status().isOk());
		// Rows are removed directly through the repositories so the next test starts with no wipe
		// events, devices or SIMs.
		wipeEventRepository.deleteAll();
		mobileDeviceRepository.deleteAll();
		mobileSimRepository.deleteAll();
		clearLicenses();
	}

	@Test
	void withoutALicenceTheAdminApiAnswers403AndKunaiIsRefused() throws Exception {
		// With no license, both the JSON API and the CSV download return 403, and the API body
		// carries the code NO_MOBILE_LICENSE.
		clearLicenses();
		call(get("/api/mobile/devices")).andExpect(status().isForbidden())
				.andExpect(jsonPath("$.code").value("NO_MOBILE_LICENSE"));
		call(get("/mobile/-/devices.csv?locale=ja&charset=UTF_8&useHeaderRow=true")).andExpect(status().isForbidden());

		// On the relay path the license is checked in prepare, which throws a MobileException of
		// type LICENSE_NOT_REGISTRED.
		RemoteRequest request = kunaiRequest("connect", "guid-0", "09000000000", "");
		MobileException e = assertThrows(MobileException.class, () -> request.getRelayClientEngine().prepare());
		assertEquals(MobileException.Type.LICENSE_NOT_REGISTRED, e.getErrorType());
	}

	@Test
	void addsTheMobileProductAgainstTheStandInOnlyOnce() throws Exception {
		call(post("/api/mobile/product"), "{\"accessPoint\":\"" + accessPoint + "\"}").andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Garoon 5.15.0 (stand-in)"))
				.andExpect(jsonPath("$.kunaiAccessPath").value(endsWith("/cgi-bin/cbgrn/grn.cgi")));
		// Reading the product back shows the stored access point with /cbapi/index appended to the
		// URL that was posted.
		call(get("/api/mobile/product")).andExpect(jsonPath("$.accessPoint").value(accessPoint + "/cbapi/index"));

		// A second add is refused with status 420 and the code MOBILE_PRODUCT_ALREADY_EXISTS.
		call(post("/api/mobile/product"), "{\"accessPoint\":\"" + accessPoint + "\"}").andExpect(status().is(420))
				.andExpect(jsonPath("$.code").value("MOBILE_PRODUCT_ALREADY_EXISTS"));
	}

	@Test
	void simCsvImportStopsAtTheBadLineAndKeepsNothing() throws Exception {
		// The second line has an invalid phone number. The error value is that 1-based line
		// number, 2, and a total of 0 afterwards shows the valid first line was not kept either.
		call(post("/api/mobile/sims/import"), csv("09011110001,a@example.com,first\n090-bad,b@example.com,\n"))
				.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("INVALID_TEL"))
				.andExpect(jsonPath("$.value").value("2"));
		call(get("/api/mobile/sims")).andExpect(jsonPath("$.meta.total").value(0));

		// The same valid line on its own then imports, and a query on its remarks finds it.
		call(post("/api/mobile/sims/import"), csv("09011110001,a@example.com,first\n")).andExpect(status().isOk());
		call(get("/api/mobile/sims?q=first")).andExpect(jsonPath("$.sims[0].tel").value("09011110001"));
	}

	@Test
	void simCsvImportAppliesRowsForOneNumberInTurn() throws Exception {
		// Two rows for the same number are applied in order, leaving a single SIM with the second
		// row's remarks.
		call(post("/api/mobile/sims/import"), csv("09011110001,a@example.com,first\n09011110001,a@example.com,second\n"))
				.andExpect(status().isOk());
		call(get("/api/mobile/sims")).andExpect(jsonPath("$.meta.total").value(1))
				.andExpect(jsonPath("$.sims[0].remarks").value("second"));

		call(post("/api/mobile/sims/import"), csv("09011110001,,,1\n09011110001,b@example.com,again\n"))
				.andExpect(status().isOk());
		call(get("/api/mobile/sims")).andExpect(jsonPath("$.sims[*].mailAddress").value(contains("b@example.com")));
	}

	@Test
	void kunaiConnectRegistersDevicesListedByOrderAndQuery() throws Exception {
		// Both phone numbers were imported by addProductUsersAndSims, so both connect calls
		// register a device and the response body is OK.
		addProductUsersAndSims();
		assertEquals("OK", body(kunai("connect", "guid-sato", "09011110002", "modelName=Pixel&accountName=sato")));
		assertEquals("OK", body(kunai("connect", "guid-suzuki", "09011110003", "modelName=Xperia&accountName=suzuki")));
		// SIMが未登録の端末は登録されない(エラー 02003 はリレー接続へ直接書き戻すため、接続の無いここでは捨てられる)
		RemoteRequest stranger = kunaiRequest("connect", "guid-x", "09099999999", "accountName=sato");
		// prepare and execute are called here on the test thread, so nothing is queued for the
		// worker; execute returns null and the device count stays at 2.
		stranger.getRelayClientEngine().prepare();
		assertEquals(null, stranger.getRelayClientEngine().execute());
		assertEquals(2, mobileDeviceRepository.count());

		// Ordering by user ascending lists the two users' names in turn, descending reverses the
		// model names, q matches a model name, and an unknown order value is answered with 400.
		call(get("/api/mobile/devices?order=user&desc=false"))
				.andExpect(jsonPath("$.devices[*].userName").value(contains("佐藤 花子", "鈴木 一郎")))
				.andExpect(jsonPath("$.devices[*].platform").value(contains("android", "android")));
		call(get("/api/mobile/devices?order=user&desc=true"))
				.andExpect(jsonPath("$.devices[*].modelName").value(contains("Xperia", "Pixel")));
		call(get("/api/mobile/devices?q=Xperia")).andExpect(jsonPath("$.devices[*].tel").value(contains("09011110003")));
		call(get("/api/mobile/devices?order=bogus")).andExpect(status().isBadRequest());
	}

	@Test
	void wipeQueuedByTheApiIsDeliveredByTheSecurityAction() throws Exception {
		addProductUsersAndSims();
		assertEquals("OK", body(kunai("connect", "guid-sato", "09011110002", "modelName=Pixel&accountName=sato")));
		// 関連付け済みの端末の同期はプロダクトのSOAPに転送され、X-Cybozu-User が端末のユーザーと一致する
		String sync = kunai(null, "guid-sato", "09011110002", "<Username>sato</Username><Password>sato</Password>",
				"/cgi-bin/cbgrn/grn.cgi/cbpapi/sync/api.csp");
		// The header check lowercases the response so that the header name's case does not matter.
		// Passing null as the action left the action header out.
		assertTrue(sync.startsWith("HTTP/1.1 200") && sync.toLowerCase().contains("x-cybozu-user: 2"), sync);
		// Before any wipe is queued, the security action answers doRemoteWipeNow 0.
		assertTrue(kunai("security", "guid-sato", "09011110002", "").contains("doRemoteWipeNow>0<"));

		// The device ID is taken from the list API. The wipe is then queued through the API, and
		// the device shows waitWipe true.
		String id = JsonPath.read(call(get("/api/mobile/devices")).andReturn().getResponse().getContentAsString(),
				"$.devices[0].id").toString();
		call(put("/api/mobile/devices/" + id + "/wipe")).andExpect(status().isOk());
		call(get("/api/mobile/devices/" + id)).andExpect(jsonPath("$.waitWipe").value(true));

		// The next security action delivers the queued wipe as doRemoteWipeNow 1.
		assertTrue(kunai("security", "guid-sato", "09011110002", "").contains("doRemoteWipeNow>1<"));
		// 消去を伝えた端末はユーザーとの関連付けが外れ、次の同期では消去の指示はもう無い
		call(get("/api/mobile/devices")).andExpect(jsonPath("$.meta.total").value(0));
		assertTrue(kunai("security", "guid-sato", "09011110002", "").contains("doRemoteWipeNow>0<"));
	}

	/** 携帯プロダクトを登録し、佐藤と鈴木をモバイルユーザーにして、2人のSIMを登録する */
	private void addProductUsersAndSims() throws Exception {
		// The order matters: the product must exist before the two logins, the group's users are
		// listed before users 2 and 3 are added, and the imported numbers are the ones the connect
		// calls use.
		call(post("/api/mobile/product"), "{\"accessPoint\":\"" + accessPoint + "\"}").andExpect(status().isOk());
		call(post("/api/mobile/product/login/adminPassword"), "{\"password\":\"adminpass\",\"accessPoint\":\"\"}")
				.andExpect(status().isOk());
		call(post("/api/mobile/product/login/userLogin"), "{\"password\":\"admin\",\"accessPoint\":\"\",\"userId\":\"1\"}")
				.andExpect(jsonPath("$.loginTypes").isEmpty());
		call(get("/api/mobile/product/groups/root/users")).andExpect(status().isOk());
		call(post("/api/mobile/product/users"), "{\"ids\":[\"2\",\"3\"]}").andExpect(jsonPath("$.count").value(2));
		call(post("/api/mobile/sims/import"), csv("09011110002,sato@example.com,\n09011110003,suzuki@example.com,\n"))
				.andExpect(status().isOk());
	}

	private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
		// Every call carries the test session, an ADMIN user and a CSRF token, so it passes the
		// security filters and keeps session state between calls.
		return mockMvc.perform(request.session(session).with(user("admin").roles("ADMIN")).with(csrf()));
	}

	private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
		return call(request.contentType(MediaType.APPLICATION_JSON).content(json));
	}

	/**
	 * The import body holds the CSV text as UTF-8 bytes encoded in Base64, with no header row
	 * skipped.
	 */
	private static String csv(String lines) {
		return "{\"charset\":\"UTF_8\",\"skipHeaderRow\":false,\"csv\":\""
				+ Base64.getEncoder().encodeToString(lines.getBytes(UTF_8)) + "\"}";
	}

	private RemoteRequest kunaiRequest(String action, String guid, String tel, String body, String... path) {
		byte[] bytes = body.getBytes(UTF_8);
		// The identity value is guid and tel joined by a colon, for example "guid-0:09000000000",
		// encoded in MS932, then in Base64, then URL-encoded.
		String mobile = URLEncoder.encode(Base64.getEncoder().encodeToString((guid + ":" + tel).getBytes(MS932)), MS932);
		// The path defaults to / when none is given, the action header is added only when action
		// is not null, and Content-Length is the body's UTF-8 byte count.
		String head = "POST " + (path.length > 0 ? path[0] : "/") + " HTTP/1.1\r\nHost: localhost\r\n"
				+ "X-Cybozu-Mobile: " + mobile + "\r\n" + (action == null ? "" : "X-Cybozu-Mobile-Action: " + action + "\r\n")
				+ "X-Cybozu-Mobile-Version: 2.0.0\r\nUser-Agent: Cybozu Mobile KUNAI for Android 2.0.0\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + bytes.length + "\r\n\r\n";
		Chunk chunk = new Chunk();
		// The counter makes each request ID unique, and kunai relies on that to match the returned
		// chunks to their request.
		chunk.getHeader().setRequestId("/127.0.0.1:50000:" + REQUEST_NO.incrementAndGet());
		chunk.getHeader().setTerminalType(TerminalType.PC);
		chunk.getHeader().setCommandType(ChunkCommandType.NORMAL_CHUNK);
		// The chunk holds only the head. readHeaders must return 0 for it, and then the body is
		// written separately.
		chunk.setBody(head.getBytes(UTF_8));
		RemoteRequest request = new RemoteRequest(chunk.getHeader().getRequestId(), chunk);
		assertEquals(0, request.readHeaders());
		request.bodyWrite(bytes);
		return request;
	}

	/** ディスパッチャと同じく prepare してワーカーのキューに入れ、書き戻されたチャンクを最後まで集める */
	private String kunai(String action, String guid, String tel, String body, String... path) throws Exception {
		RemoteRequest request = kunaiRequest(action, guid, tel, body, path);
		// prepare runs on the test thread, as the dispatcher would run it. The request is then
		// queued for the worker started in startWorker.
		request.getRelayClientEngine().prepare();
		ServerDispatcherWorkerThread.offerRemoteRequest(request);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int no = 0;; no++) {
			// Each chunk must belong to this request and arrive numbered from 0 with no gap. If
			// nothing arrives within 10 seconds, poll returns null and the getHeader call fails
			// the test.
			Chunk chunk = responses.chunks.poll(10, TimeUnit.SECONDS);
			assertEquals(request.getRequestId(), chunk.getHeader().getRequestId());
			assertEquals(no, chunk.getHeader().getChunkNo());
			out.write(chunk.getBody());
			// The chunk with the last flag ends the response, and the joined bytes are decoded as
			// MS932.
			if (chunk.getHeader().isLastFlag()) {
				return out.toString(MS932);
			}
		}
	}

	private static String body(String response) {
		// Returns the text after the first blank line. If there is none, indexOf gives -1, so the
		// result starts at index 3.
		return response.substring(response.indexOf("\r\n\r\n") + 4);
	}
}
