/*
 * Exercises the certificate HTTP API end to end through MockMvc against a licence server stub
 * started once on a fixed port for the whole class. Before each test, the remote ID is set to
 * R7654321 and a CERTIFICATE licence is added. After each test, every certificate row is deleted,
 * the remote ID is restored and the licences are cleared. Every request goes through call, which
 * sends it as an ADMIN user with a CSRF token, so responses reflect the licence gate and the API
 * rather than login. importCsv wraps CSV text built by row into the JSON body the import endpoint
 * takes.
 */
package com.cybozu.remote.client.system;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.db.logic.ProductLogic;
import com.cybozu.remote.client.db.repository.CertificateRepository;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PlanType;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import stubs.LicenseServerStub;

/**
 * 個人証明書(CERTIFICATE ライセンスの内側)の一覧・更新・削除、ライセンスサーバの拒否、CSV の取り込みと書き出し。
 */
class CertificateTest extends SpringTestBase {

	/** テスト用 config/application.properties の IssuePersonalCertUrl, DownloadCertUrl のポート */
	private static final int LICENSE_SERVER_PORT = 9561;
	private static HttpServer licenseServer;

	@Autowired
	private RelayClientConfig relayClientConfig;
	@Autowired
	private CertificateRepository certificateRepository;
	@Autowired
	private ProductLogic productLogic;

	private String savedRemoteId;

	@BeforeAll
	static void startLicenseServer() throws Exception {
		licenseServer = LicenseServerStub.start(LICENSE_SERVER_PORT);
	}

	@AfterAll
	static void stopLicenseServer() {
		licenseServer.stop(0);
	}

	@BeforeEach
	void setUp() {
		savedRemoteId = relayClientConfig.getRemoteId();
		// Each test runs with this fixed remote ID, and cleanUp puts the saved one back.
		relayClientConfig.updateRemoteId("R7654321");
		putLicense(LicenseType.CERTIFICATE, PlanType.PREMIUM, 10);
	}

	@AfterEach
	void cleanUp() {
		// Empties the table so the zero counts and the empty /all listings asserted in the tests
		// start from nothing.
		certificateRepository.deleteAll();
		relayClientConfig.updateRemoteId(savedRemoteId);
		clearLicenses();
	}

	@Test
	void listsUpdatesAndDeletesPersonalCertificatesBehindTheGate() throws Exception {
		// Drops the licence setUp added, so the first request shows the gate answering 403 with
		// NO_CERTIFICATE_LICENSE.
		clearLicenses();
		call(get("/api/certificates")).andExpect(status().isForbidden())
				.andExpect(jsonPath("$.code").value("NO_CERTIFICATE_LICENSE"));
		putLicense(LicenseType.CERTIFICATE, PlanType.PREMIUM, 10);
		// Blank UUIDs make all three rows new; two rows use dashes and one uses slashes in the
		// date, and both forms are accepted.
		importCsv(false, row("", "alice", "alice01", "1", "2027-1-31", "team-x") + row("", "bob", "bob01", "0", "2027/2/1", "team-x")
				+ row("", "carol", "carol01", "1", "2027-3-1", "other")).andExpect(status().isOk());

		// q=team-x keeps alice and bob, and descending name order puts bob first. Bob's status
		// column 0 comes back as isInvalid true, and alice's 1 as false.
		call(get("/api/certificates?q=team-x&order=name&desc=true"))
				.andExpect(jsonPath("$.meta.total").value(2))
				.andExpect(jsonPath("$.certificates[*].name").value(contains("bob", "alice")))
				.andExpect(jsonPath("$.certificates[*].isInvalid").value(contains(true, false)));
		// Ascending by name gives alice, bob, carol, so ids.get(0) is alice and the other two are
		// bob and carol.
		List<Integer> ids = JsonPath.read(call(get("/api/certificates?order=name&desc=false")).andReturn().getResponse()
				.getContentAsString(), "$.certificates[*].id");

		// The date is sent as 2028-01-02 and read back in the same zero-padded form.
		call(put("/api/certificates/" + ids.get(0)),
				"{\"name\":\"alice2\",\"expiredAt\":\"2028-01-02\",\"remarks\":\"moved\",\"productIds\":[]}")
				.andExpect(jsonPath("$.name").value("alice2")).andExpect(jsonPath("$.expiredAt").value("2028-01-02"));
		// Validity is changed through its own status endpoint, not through the update body.
		call(put("/api/certificates/" + ids.get(0) + "/status"), "{\"isInvalid\":true}").andExpect(status().isOk());
		// friendlyName was not part of the update body, yet the value from the import is still
		// there.
		call(get("/api/certificates/" + ids.get(0))).andExpect(jsonPath("$.remarks").value("moved"))
				.andExpect(jsonPath("$.isInvalid").value(true)).andExpect(jsonPath("$.friendlyName").value("alice01"));

		call(delete("/api/certificates/" + ids.get(0))).andExpect(status().isOk());
		call(get("/api/certificates/" + ids.get(0))).andExpect(status().isNotFound());
		// Bulk delete takes the remaining ids in a JSON array, after which /all returns an empty
		// array.
		call(delete("/api/certificates"), "{\"ids\":[" + ids.get(1) + "," + ids.get(2) + "]}").andExpect(status().isOk());
		call(get("/api/certificates/all")).andExpect(jsonPath("$").isEmpty());
	}

	@Test
	void theLicenceServersRefusalAnswers420AndIssuesNothing() throws Exception {
		// Creating a certificate asks the stub licence server to issue it. Its refusal answers 420
		// with FAILED_TO_DOWNLOAD_CERTIFICATE, and the zero count shows nothing was stored.
		call(post("/api/certificates"), "{\"name\":\"dave\",\"friendlyName\":\"dave01\",\"expiredAt\":\"2027-01-01\","
				+ "\"remarks\":\"\",\"productIds\":[]}").andExpect(status().is(420))
				.andExpect(jsonPath("$.code").value("FAILED_TO_DOWNLOAD_CERTIFICATE"));
		assertEquals(0, certificateRepository.count());

		// CSVで作った未発行の証明書も、発行を断られれば未発行のまま残る
		importCsv(false, row("", "erin", "erin01", "1", "2027-1-1", "")).andExpect(status().isOk());
		// erin is the only row, because cleanUp emptied the table before this test.
		long id = certificateRepository.findAll().get(0).getCertificateId().longValue();
		call(post("/api/certificates/" + id + "/issue")).andExpect(status().is(420))
				.andExpect(jsonPath("$.code").value("FAILED_TO_DOWNLOAD_CERTIFICATE"));
		call(get("/api/certificates/" + id)).andExpect(jsonPath("$.issued").value(false));
		// An unissued certificate has no .pfx to download, so the download path answers 404.
		call(get("/certificates/" + id + "/-/erin01.pfx")).andExpect(status().isNotFound());
	}

	@Test
	void csvImportStopsAtABadLineAndTheExportReadsBack() throws Exception {
		importCsv(false, row("", "frank", "frank01", "1", "2027-1-1", "") + row("", "grace", "grace01", "1", "not-a-date", ""))
				.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("INVALID_EXPIRE_DATE"))
				.andExpect(jsonPath("$.value").value("2"));
		// A UUID that matches no stored certificate stops the import with
		// CERTIFICATE_ID_NOT_FOUND.
		importCsv(false, row("no-such-uuid", "x", "", "1", "2027-1-1", "")).andExpect(status().is(420))
				.andExpect(jsonPath("$.code").value("CERTIFICATE_ID_NOT_FOUND"));
		assertEquals(0, certificateRepository.count());

		// row always quotes the remarks field, so the comma stays inside one column.
		importCsv(false, row("", "frank", "frank01", "1", "2027-1-1", "memo, with comma")).andExpect(status().isOk());
		// The export is requested as UTF-8 with a header row, so the reimport below sets
		// skipHeaderRow to true.
		String exported = call(get("/certificates/-/certificates.csv?charset=UTF_8&useHeaderRow=true&locale=en"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(UTF_8);
		// 書き出したCSVを(名前だけ変えて)取り込むと、同じ証明書が更新される
		importCsv(true, exported.replace("\"frank\"", "\"frank2\"")).andExpect(status().isOk());
		// A single row named frank2 shows an update, not an insert; the quoted comma and the
		// normalised date survive the round trip.
		call(get("/api/certificates/all")).andExpect(jsonPath("$[*].name").value(contains("frank2")))
				.andExpect(jsonPath("$[0].remarks").value("memo, with comma"))
				.andExpect(jsonPath("$[0].expiredAt").value("2027-01-01"));
	}

	/** CSVの1行。登録済みの製品の数だけ、有効期限とメモの間に空の製品列を入れる */
	private String row(String uuid, String name, String friendlyName, String status, String expiredAt, String remarks) {
		// One empty column is added per registered product. With two products, row("", "a", "a1",
		// "1", "2027-1-1", "m") gives ,a,a1,1,2027-1-1,,,"m" followed by a newline, so three
		// commas sit between the date and the remarks.
		return String.join(",", uuid, name, friendlyName, status, expiredAt) + ",".repeat(productLogic.getAll().size())
				+ ",\"" + remarks + "\"\n";
	}

	private ResultActions importCsv(boolean skipHeaderRow, String csv) throws Exception {
		// The CSV is Base64-encoded, so its quotes and newlines need no JSON escaping in the
		// request body.
		return call(post("/api/certificates/import"), "{\"charset\":\"UTF_8\",\"skipHeaderRow\":" + skipHeaderRow
				+ ",\"csv\":\"" + Base64.getEncoder().encodeToString(csv.getBytes(UTF_8)) + "\"}");
	}

	private ResultActions call(MockHttpServletRequestBuilder request) throws Exception {
		// Each request carries an ADMIN user and a CSRF token, so the writes are not refused
		// before they reach the controller.
		return mockMvc.perform(request.with(user("admin").roles("ADMIN")).with(csrf()));
	}

	private ResultActions call(MockHttpServletRequestBuilder request, String json) throws Exception {
		// Sends the JSON body with an application/json content type.
		return call(request.contentType(MediaType.APPLICATION_JSON).content(json));
	}
}
