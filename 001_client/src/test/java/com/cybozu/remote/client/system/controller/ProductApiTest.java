/*
 * Drives the admin REST endpoints through MockMvc against a product HTTP server started by
 * ProductServerStub on a free port. addProduct registers that product once for the whole class and
 * logs the shared session into it, first by admin password and then by user login, so every test
 * reuses that session and productId. deleteUsers clears licences and product users 1 to 5 after
 * each test, and deleteProduct removes the product and stops the server at the end. Every request
 * goes through send, which attaches a session, an ADMIN user and a CSRF token. A few tests call
 * the API client, the link-path parser or WSDLParser directly instead.
 */
package com.cybozu.remote.client.system.controller;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.client.APIClient;
import com.cybozu.remote.client.api.client.Cookie;
import com.cybozu.remote.client.api.impl.AdminAuth;
import com.cybozu.remote.client.system.api.APIServerCreator;
import com.cybozu.remote.client.system.session.AdminSession;
import com.cybozu.remote.client.util.wsdl.WSDLParser;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PlanType;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import stubs.ProductServerStub;

/**
 * 製品の登録、製品へのログイン、製品ユーザ(一覧・追加・CSV)を製品スタンドインに対して試す。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProductApiTest extends SpringTestBase {

	/**
	 * Used only to fetch the APIClient bean inside a bound request in the cookie test.
	 */
	@Autowired
	private ApplicationContext context;

	/**
	 * Turns an access point into the API server object that AdminAuth is executed against,
	 * bypassing the REST layer.
	 */
	@Autowired
	private APIServerCreator apiServerCreator;

	/**
	 * Started once in addProduct and stopped in deleteProduct. Port 0 lets the OS pick a free
	 * port.
	 */
	private HttpServer productServer;
	private String accessPoint;
	/**
	 * Id the server returned when the product was added. Every product URL in this class is built
	 * with it.
	 */
	private long productId;
	/** 製品ログイン済みの管理者セッション */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Runs once because of the PER_CLASS lifecycle, which also lets it be non-static and fill
	 * instance fields.
	 */
	@BeforeAll
	void addProduct() throws Exception {
		// 他のテストの製品とパスが重ならないよう、アプリケーションパスだけ変えたデータに、ルートグループのユーザを足して起動する
		String data = new String(ProductServerStub.class.getResourceAsStream("/product-stub/data.properties")
				.readAllBytes(), StandardCharsets.UTF_8).replace("/cgi-bin/cbgrn/", "/cgi-bin/cbgrn710/")
				.replace("docroot=/cbgrn", "docroot=/cbgrn710") + "user.5=yamada,山田 三郎,root,yamada\n";
		// The altered text goes to a temporary file because ProductServerStub.start takes a file
		// path.
		Path dataFile = Files.createTempFile("product-stub", ".properties");
		Files.writeString(dataFile, data);
		productServer = ProductServerStub.start(0, dataFile);
		// The path repeats the /cgi-bin/cbgrn710/ prefix written into the data, so requests reach
		// the altered entries.
		accessPoint = "http://localhost:" + productServer.getAddress().getPort() + "/cgi-bin/cbgrn710/grn.cgi";

		String body = send(post("/api/products"), session, "{\"accessPoint\":\"" + accessPoint + "\"}")
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		// JsonPath returns an Integer or a Long depending on the size of the number, so the id is
		// read through Number.
		productId = ((Number) JsonPath.read(body, "$.id")).longValue();
		// Admin-password login comes first. The user login after it must leave no pending login
		// types, which the empty loginTypes check confirms.
		send(post("/api/products/{id}/login/adminPassword", productId), session, "{\"password\":\"adminpass\"}")
				.andExpect(status().isOk());
		send(post("/api/products/{id}/login/userLogin", productId), session,
				"{\"loginId\":\"admin\",\"password\":\"admin\"}").andExpect(jsonPath("$.loginTypes").isEmpty());
	}

	@AfterAll
	void deleteProduct() throws Exception {
		// Deletes through the same logged-in session while the server is still running.
		send(delete("/api/products/{id}", productId), session, null).andExpect(status().isOk());
		// stop(0) closes at once without waiting for open exchanges.
		productServer.stop(0);
	}

	@AfterEach
	void deleteUsers() throws Exception {
		// Licences go first, so the next test's REMOTE licence count starts from nothing.
		clearLicenses();
		// Ids that were never added are sent too, and the status is not checked, so this works
		// whatever the previous test added.
		send(delete("/api/products/{id}/users", productId), session, "{\"ids\":[\"1\",\"2\",\"3\",\"4\",\"5\"]}");
	}

	@Test
	void addedProductIsReadBack() throws Exception {
		// The stored access point gains /cbapi/index, so the entered URL is not kept as typed.
		send(get("/api/products/{id}", productId), session, null)
				.andExpect(jsonPath("$.name").value("Garoon 5.15.0 (stand-in)"))
				.andExpect(jsonPath("$.accessPoint").value(accessPoint + "/cbapi/index"))
				.andExpect(jsonPath("$.cybozuProduct").value(true));
	}

	@Test
	void productOnThePortalStaysThereWhenItsAccessPointChanges() throws Exception {
		// The portal is enabled, this product is put on it and given an alias, all on the shared
		// session.
		send(put("/api/portal"), session, "{\"enabled\":true}").andExpect(status().isOk());
		send(put("/api/portal/products"), session, "{\"ids\":[" + productId + "]}").andExpect(status().isOk());
		send(put("/api/portal/products/aliases"), session,
				"{\"products\":[{\"id\":" + productId + ",\"alias\":\"Groupware\"}]}").andExpect(status().isOk());

		// 新しいアクセスポイントにログインしてから更新する
		String moved = accessPoint.replace("localhost", "127.0.0.1");
		// A separate session holds the logins made against the moved address, and the update below
		// is sent with that session.
		MockHttpSession movedSession = new MockHttpSession();
		send(post("/api/products/{id}/login/adminPassword", productId), movedSession,
				"{\"password\":\"adminpass\",\"accessPoint\":\"" + moved + "\"}").andExpect(status().isOk());
		send(post("/api/products/{id}/login/userLogin", productId), movedSession,
				"{\"loginId\":\"admin\",\"password\":\"admin\",\"accessPoint\":\"" + moved + "\"}")
				.andExpect(jsonPath("$.loginTypes").isEmpty());
		send(put("/api/products/{id}", productId), movedSession, "{\"accessPoint\":\"" + moved + "\"}")
				.andExpect(status().isOk());
		// The field follows the product to its new address, because later tests build URLs from
		// it.
		accessPoint = moved;

		// Reading the portal back on the original session checks that the id and alias survived
		// the move.
		send(get("/api/portal"), session, null)
				.andExpect(jsonPath("$.contents.products[0].id").value(productId))
				.andExpect(jsonPath("$.contents.products[0].alias").value("Groupware"));
		// The portal is switched off again so later tests start from the default.
		send(put("/api/portal"), session, "{\"enabled\":false}").andExpect(status().isOk());
	}

	@Test
	void productLoginNeedsTheRightAdminPassword() throws Exception {
		MockHttpSession fresh = new MockHttpSession();
		// A fresh session starts with both login types pending, in this order.
		send(get("/api/products/{id}/login", productId), fresh, null)
				.andExpect(jsonPath("$.loginTypes", contains("USER_LOGIN", "ADMIN_PASSWORD")));
		// A wrong password gives 401 with FAIL_ADMIN_PASSWORD_LOGIN.
		send(post("/api/products/{id}/login/adminPassword", productId), fresh, "{\"password\":\"wrong\"}")
				.andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("FAIL_ADMIN_PASSWORD_LOGIN"));
		// The right password removes ADMIN_PASSWORD and leaves only USER_LOGIN.
		send(post("/api/products/{id}/login/adminPassword", productId), fresh, "{\"password\":\"adminpass\"}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.loginTypes", contains("USER_LOGIN")));

		// 製品ログインの状態はHTTPセッションに置かれるため、直列化できること
		Object adminSession = Collections.list(fresh.getAttributeNames()).stream().map(fresh::getAttribute)
				.filter(AdminSession.class::isInstance).findFirst().orElseThrow();
		// writeObject throws NotSerializableException if anything reachable from the session
		// object cannot be serialized, which fails the test.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(adminSession);
	}

	@Test
	void userListFiltersByGroupAndQuery() throws Exception {
		// Imports users 2, 3 and 4 by user id, with the header row skipped.
		importCsv("id\n2\n3\n4\n", "USER_ID").andExpect(status().isOk());

		// Group 1 holds exactly one of the three imported users.
		send(get("/api/products/{id}/users", productId).param("groupId", "1"), session, null)
				.andExpect(jsonPath("$.meta.total").value(1))
				.andExpect(jsonPath("$.users[0].name").value("佐藤 花子"));
		// With group all, the q text narrows the list to one user. That user's groupName is the
		// full path from the root, joined with " > ".
		send(get("/api/products/{id}/users", productId).param("groupId", "all").param("q", "鈴木"), session, null)
				.andExpect(jsonPath("$.meta.total").value(1))
				.andExpect(jsonPath("$.users[0].name").value("鈴木 一郎"))
				.andExpect(jsonPath("$.users[0].groupName").value("全体 > 営業部 > 東京営業所"));
	}

	@Test
	void addingUsersStopsAtTheRemoteLicenceCount() throws Exception {
		// A REMOTE licence for one user caps the product users at one.
		putLicense(LicenseType.REMOTE, PlanType.STANDARD, 1);
		// 追加できるのはグループのメンバー一覧で見たユーザだけ
		send(get("/api/products/{id}/groups/1/users", productId), session, null).andExpect(status().isOk());
		send(get("/api/products/{id}/groups/3/users", productId), session, null).andExpect(status().isOk());

		// The first add fills the single licence and answers count 1.
		send(post("/api/products/{id}/users", productId), session, "{\"ids\":[\"2\"]}")
				.andExpect(jsonPath("$.count").value(1));
		// The second add is refused with status 420 and CANNOT_ADD_USER.
		send(post("/api/products/{id}/users", productId), session, "{\"ids\":[\"3\"]}")
				.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("CANNOT_ADD_USER"));
		// The total stays at one, so the refused user was not stored.
		send(get("/api/products/{id}/users", productId).param("groupId", "all"), session, null)
				.andExpect(jsonPath("$.meta.total").value(1));
	}

	@Test
	void csvImportNamesTheLineOfAnUnknownUser() throws Exception {
		importCsv("login\nsato\nnobody\n", "LOGIN_ID")
				.andExpect(status().is(420))
				.andExpect(jsonPath("$.code").value("CSV_USER_NOT_FOUND"))
				.andExpect(jsonPath("$.value").value("3"));
	}

	@Test
	void userOfTheRootGroupShowsItsName() throws Exception {
		// User 5 was appended to the data in addProduct as a member of the root group.
		importCsv("id\n5\n", "USER_ID").andExpect(status().isOk());

		// A root-group user shows the root name alone, with no " > " path.
		send(get("/api/products/{id}/users", productId).param("groupId", "all"), session, null)
				.andExpect(jsonPath("$.users[0].groupName").value("全体"));
	}

	@Test
	void importedUsersAreExported() throws Exception {
		importCsv("login\nsato\nsuzuki\n", "LOGIN_ID").andExpect(status().isOk());

		// The export is served outside /api. With useHeaderRow=false only data rows come back.
		String csv = send(get("/products/{id}/-/users.csv", productId).param("locale", "en")
				.param("charset", "UTF_8").param("useHeaderRow", "false"), session, null)
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		// Each row holds id, login, name and group, all quoted, comma-separated and ending in \n.
		// User 3 carries only its own group name here, not the full path that the user list shows.
		assertEquals("\"2\",\"sato\",\"佐藤 花子\",\"営業部\"\n\"3\",\"suzuki\",\"鈴木 一郎\",\"東京営業所\"\n", csv);
	}

	@Test
	void aProductCookieAnsweredWithANewValueReplacesTheHeldOne() throws Exception {
		// 製品セッションから引き継いだCookieを持つAPIクライアントに、製品が同じ名前のCookieを新しい値で返す
		// (製品へのログインと同じく、管理画面のリクエストの中で呼ぶ)
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		try {
			APIClient apiClient = context.getBean(APIClient.class);
			// Seeds the held cookie with a known value so that a replacement can be detected.
			apiClient.addTransactionCookie(new Cookie("CBGRNSESSID", "old", null, "/", null, false));
			CybozuAPI api = new AdminAuth(apiServerCreator.create(accessPoint));
			// These are the AdminAuth login parameters for user 1.
			api.putParameter("uid", "1");
			api.putParameter("pwd", "admin");
			apiClient.execute(api);

			// The first held cookie with this name must no longer carry the seeded value.
			Cookie held = apiClient.getTransactionCookies().stream().filter(c -> "CBGRNSESSID".equals(c.getName()))
					.findFirst().orElseThrow();
			assertNotEquals("old", held.getValue());
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Test
	void urlPathsOfLinksLeaveOutTheirQuery() throws Exception {
		// The page holds one link with a query. The expected single path /app/list/ shows that the
		// query is dropped and a trailing slash is added.
		send(post("/api/products/thirdParty/parse"), session, "{\"accessPoint\":\"http://localhost:9184/app/\","
				+ "\"source\":\"<html><body><a href='/app/list?page=2'>next</a></body></html>\"}")
				.andExpect(status().isOk()).andExpect(jsonPath("$", contains("/app/list/")));
	}

	@Test
	void wsdlPortWithoutSoapAddressHasNoLocationPath() throws Exception {
		// The template is copied to a temporary file because the parser is given a file URI.
		Path wsdl = Files.createTempFile("service", ".wsdl");
		// ${soap} becomes the address of the existing port. A second port with no soap:address is
		// inserted before the closing service tag.
		Files.writeString(wsdl, new String(ProductServerStub.class.getResourceAsStream("/product-stub/service.wsdl")
				.readAllBytes(), StandardCharsets.UTF_8).replace("${soap}", "http://localhost/sync/api.csp")
				.replace("</service>", "<port name=\"HttpPort\" binding=\"tns:SyncBinding\"/></service>"));

		// The first service's location paths hold the existing port's path and null for the port
		// that has no address, in either order.
		assertThat(WSDLParser.getInstance().parse(wsdl.toUri().toString()).get(0).getLocationPathList(),
				containsInAnyOrder("/sync/api.csp", null));
	}

	/**
	 * Sends the CSV Base64-encoded inside JSON, as UTF_8 with the header row skipped. identityType
	 * tells whether the rows hold user ids or login names.
	 */
	private ResultActions importCsv(String csv, String identityType) throws Exception {
		return send(post("/api/products/{id}/users/import", productId), session,
				"{\"charset\":\"UTF_8\",\"skipHeaderRow\":true,\"csv\":\""
						+ Base64.getEncoder().encodeToString(csv.getBytes(StandardCharsets.UTF_8))
						+ "\",\"identityType\":\"" + identityType + "\"}");
	}

	/**
	 * Every request carries the given session, an ADMIN user and a CSRF token. A null json sends
	 * no body and no content type.
	 */
	private ResultActions send(MockHttpServletRequestBuilder request, MockHttpSession httpSession, String json)
			throws Exception {
		request.session(httpSession).with(user("admin").roles("ADMIN")).with(csrf());
		if (json != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(json);
		}
		return mockMvc.perform(request);
	}
}
