/*
 * Tests the initial setup: importing a master certificate archive, refusing setup once it is done,
 * and the error answers of the init API. makeMasterCertificateArchive builds the archive as a user
 * would. It holds a PKCS12 key from keytool whose subject carries a remote ID, an Attention.txt in
 * windows-31j with the import password and magic word, and both files at the zip root. repack
 * rebuilds that archive under a folder or with another text encoding. The import writes files
 * under HOME and stores remote ID, certificate password and magic word in the config. keepSettings
 * and restoreSettings save and put back these files and settings around each test.
 */
package com.cybozu.remote.client.system.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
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

	/**
	 * Where the import places the certificate; the copy of the archive is named after the remote
	 * ID.
	 */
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
		// Removed before the test so the isFile checks after the import show the import wrote it.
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
		// Before the import, setup reports NOT_REGISTERED.
		mockMvc.perform(get("/api/import/status")).andExpect(jsonPath("$.status").value("NOT_REGISTERED"));

		assertTrue(certificateArchiveService.isValid(archive));
		certificateArchiveImporter.doImport(archive);

		assertTrue(USER_PFX.isFile());
		assertTrue(ARCHIVE_COPY.isFile());
		assertEquals("R1234567", relayClientConfig.getRemoteId());
		assertEquals("Secr3tPw", relayClientConfig.getCertificatePassword());
		// The magic word is the part after the slash in the Attention.txt line
		// "R1234567/abcd1234".
		assertEquals("abcd1234", relayClientConfig.getMagicWord());
		mockMvc.perform(get("/api/import/status")).andExpect(jsonPath("$.status").value("FINISHED"));
		// Once setup is FINISHED, the password step of initial setup is refused with
		// ALREADY_INITIALIZED.
		postJson("/api/init/password", "{\"password\":\"x\",\"passwordConfirm\":\"x\"}")
				.andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("ALREADY_INITIALIZED"));
	}

	@Test
	void anArchiveZippedWithItsFolderIsValid(@TempDir Path dir) throws Exception {
		// The entries move under R1234567/ with a directory entry, and Attention.txt stays in
		// windows-31j; validity must not depend on that folder.
		File archive = repack(makeMasterCertificateArchive(dir, "R1234567", "Secr3tPw"), "R1234567/",
				Charset.forName("windows-31j"));
		assertTrue(certificateArchiveService.isValid(archive));
	}

	@Test
	void aCertificateWhoseSubjectHoldsNoRemoteIdIsInvalid(@TempDir Path dir) throws Exception {
		// The subject holds localhost instead of R1234567, so the certificate does not match the
		// archive's remote ID.
		assertFalse(certificateArchiveService.isValid(
				makeMasterCertificateArchive(dir, "R1234567", "localhost", "Secr3tPw")));
	}

	@Test
	void anInvalidArchiveIsAFieldErrorAndARefusedTrialAnApiError(@TempDir Path dir) throws Exception {
		// Valid Base64 of text that is not a zip gives a field error on archive, not an API error.
		String notAZip = Base64.getEncoder().encodeToString("not a zip".getBytes());
		postJson("/api/init/import", "{\"archive\":\"" + notAZip + "\"}")
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.fields.archive").value("invalid_archive"));
		// Input that is not Base64 at all gives the same invalid_archive field error.
		postJson("/api/init/import", "{\"archive\":\"not base64!\"}")
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.fields.archive").value("invalid_archive"));
		// Attention.txt を UTF-8 で保存し直したアーカイブ
		File utf8 = repack(makeMasterCertificateArchive(dir, "R1234567", "Secr3tPw"), "", StandardCharsets.UTF_8);
		String utf8Archive = Base64.getEncoder().encodeToString(Files.readAllBytes(utf8.toPath()));
		postJson("/api/init/import", "{\"archive\":\"" + utf8Archive + "\"}")
				.andExpect(status().isBadRequest()).andExpect(jsonPath("$.fields.archive").value("invalid_archive"));
		// 設定の DownloadCertUrl (https://license.example/...) には届かない
		postJson("/api/init/trial", "{\"agree\":true}")
				.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("FAILED_TO_DOWNLOAD_CERTIFICATE"));
	}

	@Test
	void aProxyThatRefusesOrNeverAnswersCannotBeAccessedAndItsConnectionIsClosed() throws Exception {
		// 中継サーバへの CONNECT を断るプロキシ
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Runs the fake proxy on another thread, because the request below blocks until the
			// proxy has answered.
			CompletableFuture<Integer> afterAnswer = CompletableFuture.supplyAsync(() -> {
				try (Socket socket = proxy.accept()) {
					// Bounds each read to 10 seconds. A client that never closes makes read throw,
					// and the future fails instead of hanging.
					socket.setSoTimeout(10000);
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads up to the blank line that ends the CONNECT request headers.
					while (!in.readLine().isEmpty()) {
						// CONNECT の要求ヘッダを読み飛ばす
					}
					socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
					// Returns -1 only when the client closes its side after the 403, which is how
					// the test sees the connection was closed.
					return in.read();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			postJson("/api/init/proxy", proxySetting(proxy))
					.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("CANNOT_ACCESS_PROXY"));
			// Waits at most 20 seconds; a timeout or a failed read fails the test here.
			assertEquals(-1, afterAnswer.get(20, TimeUnit.SECONDS));
		}
		// 接続は受けるが何も答えないプロキシ: ソケットタイムアウト時間(SocketTimeoutSec 既定30秒)で諦める
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The 60-second limit is above the 30-second socket timeout, so the test fails only if
			// that timeout does not apply.
			assertTimeoutPreemptively(Duration.ofSeconds(60), () -> postJson("/api/init/proxy", proxySetting(proxy))
					.andExpect(status().is(420)).andExpect(jsonPath("$.code").value("CANNOT_ACCESS_PROXY")));
		}
	}

	private static String proxySetting(ServerSocket proxy) {
		// The port is sent as a JSON string, not a number.
		return "{\"useProxy\":true,\"host\":\"127.0.0.1\",\"port\":\"" + proxy.getLocalPort() + "\"}";
	}

	private ResultActions postJson(String path, String json) throws Exception {
		return mockMvc.perform(post(path).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(json));
	}

	/**
	 * 利用者と同じ手順でマスター証明書アーカイブを作る: keytool で自己署名の鍵、CP932 の Attention.txt、平らな zip。
	 */
	static File makeMasterCertificateArchive(Path dir, String remoteId, String password) throws Exception {
		// Uses the remote ID as the certificate's subject ID too, which gives a matching, valid
		// archive.
		return makeMasterCertificateArchive(dir, remoteId, remoteId, password);
	}

	/**
	 * 証明書の subject の RemoteID (certificateId) がファイル名などの remoteId と違うアーカイブを作る。
	 */
	static File makeMasterCertificateArchive(Path dir, String remoteId, String certificateId, String password)
			throws Exception {
		// The key store is named after the remote ID, and that name becomes its entry name in the
		// zip.
		File pfx = dir.resolve(remoteId + ".pfx").toFile();
		// Uses keytool from the running JDK. The escaped comma makes the CN value "relay,R1234567"
		// for remote ID R1234567, and the key and store share one password.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "relay", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=relay\\," + certificateId + ", O=Test", "-validity", "365", "-storetype", "PKCS12",
				"-keystore", pfx.getPath(), "-storepass", password, "-keypass", password)
				.redirectErrorStream(true).start();
		// Output is read before waitFor so the process cannot block on a full pipe; it also serves
		// as the failure message.
		String output = new String(keytool.getInputStream().readAllBytes());
		assertEquals(0, keytool.waitFor(), output);

		// Two CRLF lines, "import password" and "magic word", each with a full-width colon between
		// ideographic spaces. The second line's value is remoteId/abcd1234.
		String attention = "インポート用のパスワード\u3000：\u3000" + password + "\r\n合言葉\u3000：\u3000" + remoteId
				+ "/abcd1234\r\n";
		File zip = dir.resolve("archive.zip").toFile();
		// Both entries go to the zip root with no folder entry, which is what "flat" means here.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			put(out, "Attention.txt", attention.getBytes(Charset.forName("windows-31j")));
			put(out, pfx.getName(), Files.readAllBytes(pfx.toPath()));
		}
		return zip;
	}

	/**
	 * 利用者がアーカイブを作り直す: 中身をフォルダ(folder, 空ならなし)の下に置き、Attention.txt を charset で保存し直す。
	 */
	private static File repack(File archive, String folder, Charset charset) throws Exception {
		// Written next to the original, so both stay in the test's temporary directory.
		File repacked = new File(archive.getParentFile(), "repacked.zip");
		try (ZipFile in = new ZipFile(archive);
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(repacked.toPath()))) {
			// An empty folder means the entries stay at the root with no directory entry.
			if (!folder.isEmpty()) {
				put(out, folder, new byte[0]);
			}
			for (ZipEntry entry : Collections.list(in.entries())) {
				byte[] content = in.getInputStream(entry).readAllBytes();
				if (entry.getName().equals("Attention.txt")) {
					// Decodes with windows-31j, the encoding makeMasterCertificateArchive used,
					// and re-encodes in the target charset. With windows-31j itself, the bytes
					// stay the same.
					content = new String(content, Charset.forName("windows-31j")).getBytes(charset);
				}
				// Each entry name gets the folder prefix, for example R1234567/Attention.txt.
				put(out, folder + entry.getName(), content);
			}
		}
		return repacked;
	}

	private static void put(ZipOutputStream out, String name, byte[] content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		((OutputStream) out).write(content);
		out.closeEntry();
	}
}
