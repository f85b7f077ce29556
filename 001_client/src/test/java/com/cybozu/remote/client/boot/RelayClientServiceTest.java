/*
 * Starts the service through its real main method with the test home arguments, then inspects the
 * context that main registers in ApplicationContextHolder. Each test first saves the context that
 * was current. In finally it exits the context it started and restores the saved one, so later
 * Spring tests still find their own context.
 */
package com.cybozu.remote.client.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.relayclient.RelayClient;
import com.cybozu.remote.common.util.ApplicationContextHolder;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ApplicationContext;

class RelayClientServiceTest {

	@Test
	void mainStartsTheServiceAndTheAdminApiAnswers() throws Exception {
		// 他のテストのコンテキストは終了後に戻す
		ApplicationContext previous = ApplicationContextHolder.getCurrentApplicationContext();
		// テスト用ホーム(SpringTestBaseと同じ)で起動する
		RelayClientService.main(new String[] { "--AppDir=" + SpringTestBase.APP_DIR,
				"--RegistServiceName=" + SpringTestBase.SERVICE_NAME });
		try {
			// The port is read back from the running web server instead of being assumed, because
			// main chooses it at startup.
			int port = ((WebServerApplicationContext) ApplicationContextHolder.getCurrentApplicationContext())
					.getWebServer().getPort();
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/env")).build(),
					HttpResponse.BodyHandlers.ofString());
			// 未ログインのAPI呼び出しは401
			assertEquals(401, response.statusCode());
		} finally {
			// Order matters here: exit shuts down the context that main started, and only then is
			// the holder pointed back at the earlier context.
			ApplicationContextHolder.exit();
			new ApplicationContextHolder().setApplicationContext(previous);
		}
	}

	@Test
	void mainDoesNotStartTheRelayWhenTheTempRepositoryIsMissing() throws Exception {
		ApplicationContext previous = ApplicationContextHolder.getCurrentApplicationContext();
		// A temp repository path that does not exist makes initialization fail. The test expects
		// the context to come up anyway, but without a server dispatcher thread.
		RelayClientService.main(new String[] { "--AppDir=" + SpringTestBase.APP_DIR,
				"--RegistServiceName=" + SpringTestBase.SERVICE_NAME,
				"--TempFileRepositoryPath=" + new File(SpringTestBase.HOME, "no-such-folder").getPath() });
		try {
			// 初期化に失敗したのでリレーのスレッドは作られない
			RelayClient relayClient = ApplicationContextHolder.getCurrentApplicationContext().getBean(RelayClient.class);
			assertNull(relayClient.getServerDispatcherThread());
		} finally {
			ApplicationContextHolder.exit();
			new ApplicationContextHolder().setApplicationContext(previous);
		}
	}
}
