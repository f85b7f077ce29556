package com.cybozu.remote.client.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.common.util.ApplicationContextHolder;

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
			int port = ((WebServerApplicationContext) ApplicationContextHolder.getCurrentApplicationContext())
					.getWebServer().getPort();
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/env")).build(),
					HttpResponse.BodyHandlers.ofString());
			// 未ログインのAPI呼び出しは401
			assertEquals(401, response.statusCode());
		} finally {
			ApplicationContextHolder.exit();
			new ApplicationContextHolder().setApplicationContext(previous);
		}
	}
}
