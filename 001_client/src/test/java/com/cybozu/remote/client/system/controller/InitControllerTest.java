package com.cybozu.remote.client.system.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.archive.CertificateArchiveImporter;
import com.cybozu.remote.client.system.service.CertificateArchiveService;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/**
 * 初期設定API: マスター証明書アーカイブのインポート、設定済みでの拒否、エラーの応答。
 */
class InitControllerTest extends SpringTestBase {

	private static final File USER_PFX = new File(HOME, "conf/user.pfx");
	private static final File ARCHIVE_COPY = new File(HOME, "conf/R1234567.zip");

	@Autowired
	private RelayClientConfig relayClientConfig;
	@Autowired
	private CertificateArchiveService certificateArchiveService;
	@Autowired
	private CertificateArchiveImporter certificateArchiveImporter;

	private String remoteId;
	private String certificatePassword;
	private String magicWord;

	@BeforeEach
	void keepSettings() {
		USER_PFX.delete();
		remoteId = relayClientConfig.getRemoteId();
		certificatePassword = relayClientConfig.getCertificatePassword();
		magicWord = relayClientConfig.getMagicWord();
	}

	@AfterEach
	void restoreSettings() {
		// 未設定の状態に戻す(他のテストクラスも同じホームを使う)
		USER_PFX.delete();
		ARCHIVE_COPY.delete();
		relayClientConfig.updateRemoteId(remoteId);
		relayClientConfig.updateCertificatePassword(certificatePassword);
		relayClientConfig.updateMagicWord(magicWord);
	}

	@Test
	void anArchiveMadeByTheUserIsImportedAndSetupIsThenClosed(@TempDir Path dir) throws Exception {
		File archive = makeMasterCertificateArchive(dir, "R1234567", "Secr3tPw");
		mockMvc.perform(get("/api/import/status")).andExpect(jsonPath("$.status").value("NOT_REGISTERED"));

		assertTrue(certificateArchiveService.isValid(archive));
		certificateArchiveImporter.doImport(archive);

		assertTrue(USER_PFX.isFile());
		assertTrue(ARCHIVE_COPY.isFile());
		assertEquals("R1234567", relayClientConfig.getRemoteId());
		assertEquals("Secr3tPw", relayClientConfig.getCertificatePassword());
		assertEquals("abcd1234", relayClientConfig.getMagicWord());
		mockMvc.perform(get("/api/import/status")).andExpect(jsonPath("$.status").value("FINISHED"));
		postJson("/api/init/password", "{\"password\":\"x\",\"passwordConfirm\":\"x\"}")
				.andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ALREADY_INITIALIZED"));
	}

	@Test
	void anInvalidArchiveIsAFieldErrorAndARefusedTrialAnApiError() throws Exception {
		String notAZip = Base64.getEncoder().encodeToString("not a zip".getBytes());
		postJson("/api/init/import", "{\"archive\":\"" + notAZip + "\"}")
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.fields.archive").value("invalid_archive"));
		// 設定の DownloadCertUrl (https://license.example/...) には届かない
		postJson("/api/init/trial", "{\"agree\":true}")
				.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("FAILED_TO_DOWNLOAD_CERTIFICATE"));
	}

	private ResultActions postJson(String path, String json) throws Exception {
		return mockMvc.perform(post(path).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(json));
	}

	/**
	 * 利用者と同じ手順でマスター証明書アーカイブを作る: keytool で自己署名の鍵、CP932 の Attention.txt、平らな zip。
	 */
	static File makeMasterCertificateArchive(Path dir, String remoteId, String password) throws Exception {
		File pfx = dir.resolve(remoteId + ".pfx").toFile();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=relay\\," + remoteId + ", O=Test", "-validity", "365", "-storetype", "PKCS12",
				"-keystore", pfx.getPath(), "-storepass", password, "-keypass", password)
				.redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		assertEquals(0, keytool.waitFor(), output);

		String attention = "インポート用のパスワード\u3000：\u3000" + password + "\r\n合言葉\u3000：\u3000" + remoteId
				+ "/abcd1234\r\n";
		File zip = dir.resolve("archive.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			put(out, "Attention.txt", attention.getBytes(Charset.forName("windows-31j")));
			put(out, pfx.getName(), Files.readAllBytes(pfx.toPath()));
		}
		return zip;
	}

	private static void put(ZipOutputStream out, String name, byte[] content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		((OutputStream) out).write(content);
		out.closeEntry();
	}
}
