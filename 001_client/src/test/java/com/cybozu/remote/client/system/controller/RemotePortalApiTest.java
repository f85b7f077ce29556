/*
 * Tests portal settings, logo upload and third-party product registration through MockMvc against
 * a small site that startSite serves on 127.0.0.1. The server under test fetches from that site
 * when it parses paths and logo URLs. The site answers every path with PAGE, except paths ending
 * in .png, which get a 1x1 PNG. Settings changed by the tests stay in place between tests and are
 * reset only in stopSite, together with licences. send adds an ADMIN user and a CSRF token but no
 * session.
 */
package com.cybozu.remote.client.system.controller;

import static org.hamcrest.Matchers.contains;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PlanType;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.awt.image.BufferedImage;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * リモートポータルの設定と外部製品(普通のWebサイト)の登録を、テストが立てるWebサイトに対して試す。
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RemotePortalApiTest extends SpringTestBase {

	/**
	 * Holds a same-site link, an image, a link to another host and a root link. The parse test
	 * expects paths only from the first two, each cut to its directory.
	 */
	private static final String PAGE = "<html><body><a href=\"/site710/app/index.html\">app</a>"
			+ "<img src=\"/static710/img/a.png\"><a href=\"http://other.example/x/\">x</a><a href=\"/\">top</a></body></html>";

	/**
	 * Started once per class and stopped in stopSite.
	 */
	private HttpServer site;
	/**
	 * Origin of the site including its port. Every URL the server should fetch is built on it.
	 */
	private String base;

	@BeforeAll
	void startSite() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encoded once and reused for every .png request.
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
		// Binds only to loopback. Port 0 picks a free port, and backlog 0 takes the system
		// default.
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png.toByteArray()
					: PAGE.getBytes(StandardCharsets.UTF_8);
			// The declared length equals the body length, so the client reads exactly those bytes.
			// close then ends the exchange.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		base = "http://127.0.0.1:" + site.getAddress().getPort();
	}

	@AfterAll
	void stopSite() throws Exception {
		// 他のテストのために既定の設定に戻す
		send(put("/api/portal"), "{\"enabled\":false}");
		// An empty message resets the portal message.
		send(put("/api/portal/message"), "{\"message\":\"\"}");
		send(put("/api/portal/logo"), "{}");
		// Removes the licences that the third-party test added.
		clearLicenses();
		site.stop(0);
	}

	@Test
	void portalSettingsAreStoredAndReadBack() throws Exception {
		// The stored message comes back trimmed, "  Welcome  " becoming "Welcome". A logo given by
		// URL is also its own preview URL.
		send(put("/api/portal"), "{\"enabled\":true}").andExpect(status().isOk());
		send(put("/api/portal/message"), "{\"message\":\"  Welcome  \"}").andExpect(status().isOk());
		send(put("/api/portal/logo"), "{\"url\":\"" + base + "/logo.png\"}").andExpect(status().isOk());

		send(get("/api/portal"), null)
				.andExpect(jsonPath("$.enabled").value(true))
				.andExpect(jsonPath("$.contents.message").value("Welcome"))
				.andExpect(jsonPath("$.contents.logo.url").value(base + "/logo.png"))
				.andExpect(jsonPath("$.contents.logo.previewUrl").value(base + "/logo.png"));
	}

	@Test
	void uploadedLogoIsServedAtItsPreviewUrlAndAFileThatIsNoImageIsRefused() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 2x2, so this file differs from the 1x1 image the site serves.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// 実際のサービスでは data/ はデータベースと共にある(テストのDBはメモリ上)
		new File(RemoteEnv.getLogoDir()).getParentFile().mkdirs();
		send(put("/api/portal"), "{\"enabled\":true}").andExpect(status().isOk());
		send(put("/api/portal/logo"), "{\"file\":{\"name\":\"upload.png\",\"body\":\""
				+ Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}}").andExpect(status().isOk());
		// The preview URL comes from the stored settings. It is then requested without the admin
		// user and must return exactly the uploaded bytes.
		String previewUrl = JsonPath.read(send(get("/api/portal"), null).andReturn().getResponse().getContentAsString(),
				"$.contents.logo.previewUrl");
		mockMvc.perform(get(previewUrl)).andExpect(status().isOk()).andExpect(content().bytes(png.toByteArray()));
		// deleteFile removes the upload before the invalid cases are sent.
		send(put("/api/portal/logo"), "{\"deleteFile\":true}").andExpect(status().isOk());

		// Text that is not an image is refused with unsupported_image_extension even though the
		// name ends in .png.
		String body = Base64.getEncoder().encodeToString("not an image".getBytes(StandardCharsets.UTF_8));
		send(put("/api/portal/logo"), "{\"file\":{\"name\":\"logo.png\",\"body\":\"" + body + "\"}}")
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.fields.file").value("unsupported_image_extension"));
		// A body that is not Base64 gets the same field code.
		send(put("/api/portal/logo"), "{\"file\":{\"name\":\"logo.png\",\"body\":\"not base64!\"}}")
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.fields.file").value("unsupported_image_extension"));
	}

	@Test
	void bothFieldErrorsOfOneAliasAreAnswered() throws Exception {
		// One entry missing its id and with a 1001-character alias gets both errors under
		// products[0]. Validation does not stop at the first failure, and the length limit is
		// 1000.
		send(put("/api/portal/products/aliases"), "{\"products\":[{\"alias\":\"" + "a".repeat(1001) + "\"}]}")
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.fields['products[0]'].id").value("required"))
				.andExpect(jsonPath("$.fields['products[0]'].alias").value("length_over_1000"));
	}

	@Test
	void thirdPartyProductNeedsItsLicence() throws Exception {
		String add = "{\"accessPoint\":\"" + base + "/site710/index.html\",\"name\":\"Site\",\"usePaths\":true,"
				+ "\"paths\":[\"/site710/\"]}";
		// Cleared first so the refusal does not depend on licences left by other tests.
		clearLicenses();
		// Without licences, adding is refused with 420 NO_THIRD_PARTY_LICENSE.
		send(post("/api/products/thirdParty"), add)
				.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("NO_THIRD_PARTY_LICENSE"));

		// 外部製品ライセンスはREMOTEライセンスと合わせて有効になる
		putLicense(LicenseType.REMOTE, PlanType.STANDARD, 1);
		putLicense(LicenseType.THIRDPARTY, PlanType.STANDARD, 1);
		// With both licences the product is added and marked as not a cybozuProduct.
		String product = send(post("/api/products/thirdParty"), add)
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.name").value("Site"))
				.andExpect(jsonPath("$.cybozuProduct").value(false))
				.andReturn().getResponse().getContentAsString();
		// Deleted again so the product does not remain for later tests.
		send(delete("/api/products/{id}", ((Number) JsonPath.read(product, "$.id")).longValue()), null)
				.andExpect(status().isOk());
	}

	@Test
	void pathsAreProposedFromThePage() throws Exception {
		// The given paths stay first, followed by the directories of same-host links and images on
		// the fetched page.
		send(post("/api/products/thirdParty/parse"),
				"{\"accessPoint\":\"" + base + "/site710/index.html\",\"paths\":[\"/extra/\"]}")
				.andExpect(jsonPath("$", contains("/extra/", "/site710/app/", "/static710/img/")));
	}

	/**
	 * Attaches no session, so each request runs without any product login state, unlike the helper
	 * with the same name in ProductApiTest.
	 */
	private ResultActions send(MockHttpServletRequestBuilder request, String json) throws Exception {
		request.with(user("admin").roles("ADMIN")).with(csrf());
		if (json != null) {
			request.contentType(MediaType.APPLICATION_JSON).content(json);
		}
		return mockMvc.perform(request);
	}
}
