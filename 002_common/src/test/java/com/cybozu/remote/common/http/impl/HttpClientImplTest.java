/*
 * Runs the real HttpClientImpl, obtained from a small Spring test context, against a JDK
 * HttpServer bound to a free loopback port. The server is started once before all tests and
 * stopped after them, and its base URL is kept in a static field shared by both tests. One context
 * answers with a fixed UTF-8 body and headers. Another echoes the request body back, along with
 * the request's method and Content-Type as response headers, so a test can check on the response
 * side exactly what the client sent.
 */
package com.cybozu.remote.common.http.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.cybozu.remote.common.CommonProperties;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.ApplicationContextHolder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * HttpClientImpl をローカルの HTTP サーバーに対して実行する.
 */
@SpringJUnitConfig(HttpClientImplTest.Config.class)
class HttpClientImplTest {

    /**
     * Test context: the two imported beans plus an HttpClientImpl, which the test autowires
     * through the HttpClient interface.
     */
    @Configuration
    @Import({ CommonProperties.class, ApplicationContextHolder.class })
    static class Config {
        @Bean
        PoolingHttpClientConnectionManager connectionManager() {
            // A connection pool with default settings, declared as a bean so it can be injected
            // into the client factory method below.
            return new PoolingHttpClientConnectionManager();
        }

        @Bean
        HttpClientImpl httpClient(PoolingHttpClientConnectionManager manager) {
            // The same pool instance is given both to the Apache client and to HttpClientImpl.
            return new HttpClientImpl(HttpClients.custom().setConnectionManager(manager).build(), manager);
        }
    }

    private static HttpServer server;

    private static String baseUrl;

    @Autowired
    private HttpClient httpClient;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default, so
        // parallel runs do not clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            byte[] body = "こんにちは".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            exchange.getResponseHeaders().add("X-Test", "1");
            // A fixed length of 15 bytes (five hiragana, three UTF-8 bytes each) rather than
            // chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Echoes the body unchanged, so the test can compare the client's encoded bytes exactly.
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("X-Request-Method", exchange.getRequestMethod());
            exchange.getResponseHeaders().add("X-Request-Content-Type",
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Built from the bound address because the port is only known after binding.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getIsBufferedAndDecodedWithTheResponseCharset() {
        CybozuHttpResponse response = httpClient.execute(baseUrl + "/hello");

        assertThat(response.isStatusSuccess()).isTrue();
        assertThat(response.getType()).isEqualTo("text/plain");
        assertThat(response.getContentCharset()).isEqualTo("UTF-8");
        assertThat(response.getResponseBodyAsString()).isEqualTo("こんにちは");
        // The header was added as X-Test, so this lowercase lookup passing shows the lookup
        // ignores case.
        assertThat(response.getHeaderValue("x-test")).isEqualTo("1");
        String head = new String(response.getHeaderAsByteArray(), StandardCharsets.US_ASCII);
        // The JDK server normalizes header names to an uppercase first letter followed by
        // lowercase, so X-Test goes out on the wire as X-test. The raw head must be the status
        // line, then the header lines, then an empty line.
        assertThat(head).startsWith("HTTP/1.1 200 OK\r\n").contains("X-test: 1\r\n").endsWith("\r\n\r\n");
    }

    @Test
    void postSendsTheBodyInTheContentCharset() {
        CybozuHttpRequest request = new CybozuHttpRequest(baseUrl + "/echo");
        request.setMethodName("POST");
        request.setContentCharset("MS932");
        request.setRequestBody("name=テスト");

        CybozuHttpResponse response = httpClient.execute(request);

        assertThat(response.getStatusCode()).isEqualTo(200);
        assertThat(response.getHeaderValue("X-Request-Method")).isEqualTo("POST");
        // The test never sets a Content-Type, so this checks the client's own default for a
        // request with a body.
        assertThat(response.getHeaderValue("X-Request-Content-Type")).startsWith("application/x-www-form-urlencoded");
        // "テスト" takes 2 bytes per character in MS932 and 3 in UTF-8, so matching the MS932 bytes
        // proves the body was encoded with the content charset.
        assertThat(response.getResponseBody()).isEqualTo("name=テスト".getBytes(Charset.forName("MS932")));
        // The echo response declares no charset, so UTF-8 here is the value the client reports
        // when the response has none.
        assertThat(response.getContentCharset()).isEqualTo("UTF-8");
    }
}
