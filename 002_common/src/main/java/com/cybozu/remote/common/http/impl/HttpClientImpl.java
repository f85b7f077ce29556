/*
 * Turns a CybozuHttpRequest into an Apache HttpClient request, sends it with a retry loop on I/O
 * errors, and turns the raw reply into a CybozuHttpResponse. Calls pass from execute(url) or
 * execute(request) into execute(request, doBuffer), which calls createHttpRequest, then
 * executeInternal, then createResponse, which uses createCybozuHttpResponse. The client and
 * connection manager come from the constructor, the default response charset comes from the
 * autowired CommonProperties, and the retry limit is looked up from the Spring context on each
 * call. A buffered response is read into memory and its connection is closed here; an unbuffered
 * one stays open for the caller to close.
 */
package com.cybozu.remote.common.http.impl;

import com.cybozu.remote.common.CommonProperties;
import com.cybozu.remote.common.exception.IllegalUrlEncodeRequestException;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * HttpClient に HTTP リクエストを投げるクラスです. HttpClient が生成した生レスポンスを CybozuHttpResponse へ変換
 * し, 返却します.<br>
 * このクラスでは生の HttpClient を利用しているため, レスポンスによっては InputStream を Close する必要があります.
 * ステータスコードのみ取得する用途で doBuffer=false を指定して実行した場合には, <br>
 * <code><pre>
 * CybozuHttpResponse res = client.execute(request, false);
 * int statusCode = res.getStatusCode();
 * InputStream respStream = res.getResponse().getEntity().getContent();
 * try {
 *     // do something with the response stream
 * } finally {
 *     IOUtils.closeQuietly(respStream); // InputStreamの解放は利用者の責任
 * }
 * </pre></code>
 * のように, 利用者が Close するようにして下さい.
 */
public class HttpClientImpl implements HttpClient {
    /**
     * The logger is keyed on the HttpClient interface, not on this class, so log settings for that
     * interface control this output.
     */
    private Logger logger = LoggerFactory.getLogger(HttpClient.class);

    private CloseableHttpClient client;

    /**
     * Used only on the retry path, for pool statistics and closeExpiredConnections; any manager
     * type is accepted, but the cleanup runs only for a PoolingHttpClientConnectionManager.
     */
    private HttpClientConnectionManager connectionManager;

    /**
     * Request body content type used when the request carries no Content-Type header;
     * createHttpRequest pairs it with the request's charset.
     */
    private static final String DEFAULT_MIME_TYPE = ContentType.APPLICATION_FORM_URLENCODED
            .getMimeType();

    /**
     * Set by Spring injection, not by the constructor; createCybozuHttpResponse reads the default
     * charset from it for every response that has an entity, so it must be injected before such a
     * response is converted.
     */
    @Autowired
    private CommonProperties commonProperties;

    /**
     * Constructor.
     *
     * @param client CloseableHttpClient instance
     * @param connectionManager HttpClientConnectionManager instance
     */
    public HttpClientImpl(final CloseableHttpClient client,
            final HttpClientConnectionManager connectionManager) {
        this.client = client;
        this.connectionManager = connectionManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CybozuHttpResponse execute(final String url) {
        // A URL-only call is always a buffered GET that follows redirects.
        CybozuHttpRequest request = new CybozuHttpRequest(url);
        request.setMethodName("GET");
        request.setFollowRedirects(true);

        return execute(request);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CybozuHttpResponse execute(final CybozuHttpRequest request) {
        // Buffering by default means the body is read in full and the connection is closed before
        // returning.
        return execute(request, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CybozuHttpResponse execute(final CybozuHttpRequest request, final boolean doBuffer) {
        try {
            // Conversion runs outside the retry loop, so a bad URL fails once with
            // IllegalUrlEncodeRequestException and is never retried.
            HttpUriRequest convertedRequest = createHttpRequest(request);
            logger.trace("execute HTTP request");

            long requestSendTime, responseHeadersReadTime;
            CloseableHttpResponse originalResponse = null;
            try {
                // Read from the Spring context on each call, not from the autowired field.
                int retryLimit = SpringUtil.getBean(CommonProperties.class).HTTP_REQUEST_RETRY_LIMIT;
                // The counter rises only on IOException; the loop ends by break on success or by
                // rethrow. With a limit of 3, failures one and two retry and the third throws; but
                // if the third is a ConnectionPoolTimeoutException on a pooling manager, the pool
                // is cleaned and one more attempt is made, which throws if it fails. A limit of 0
                // throws on the first failure.
                for (int count = 0;;) {
                    try {
                        // Taken on each attempt, so the recorded times belong to the attempt that
                        // succeeded.
                        requestSendTime = System.currentTimeMillis();
                        originalResponse = executeInternal(convertedRequest);

                        // Get HTTP status and headers at the moment
                        responseHeadersReadTime = System.currentTimeMillis();
                        break;
                    } catch (IOException e) {
                        logger.warn("IO error at:" + request.getRequestUrl());
                        // A body that is not repeatable, such as an InputStreamEntity built from
                        // the caller's stream, cannot be sent again once consumed, so the error is
                        // rethrown without retry.
                        if (convertedRequest instanceof HttpEntityEnclosingRequest
                                && !((HttpEntityEnclosingRequest) convertedRequest).getEntity()
                                        .isRepeatable()) {
                            throw e;
                        } else {
                            logger.warn(e.getMessage());
                            ++count;

                            // ConnectionPoolTimeoutExceptionがリトライ上限回数に達した場合に、ConnectionのリークのおそれがあるのでcloseExpiredConnectionsを行う。
                            // 通信成功時は、closeExpiredConnectionsがここまで実行されない。
                            if (this.connectionManager instanceof PoolingHttpClientConnectionManager
                                    && count == retryLimit && e instanceof ConnectionPoolTimeoutException) {
                                PoolingHttpClientConnectionManager connectionManager = (PoolingHttpClientConnectionManager) this.connectionManager;
                                // Statistics are read for the route to the request's target host,
                                // so the before and after counts refer to that host.
                                HttpRoute targetRoute = new HttpRoute(URIUtils.extractHost(convertedRequest.getURI()));
                                PoolStats beforeStats = connectionManager.getStats(targetRoute);
                                // Leased plus available counts every pooled connection, idle or in
                                // use.
                                logger.warn("The number of connections which is currently being used: " + (connectionManager.getTotalStats().getLeased() + connectionManager.getTotalStats().getAvailable()));
                                logger.warn("The number of connections per host which is currently being used: " + (beforeStats.getLeased() + beforeStats.getAvailable()));

                                this.connectionManager.closeExpiredConnections();

                                PoolStats afterStats = connectionManager.getStats(targetRoute);
                                logger.warn("The number of connections after closeExpiredConnections() which is currently being used: " + (connectionManager.getTotalStats().getLeased() + connectionManager.getTotalStats().getAvailable()));
                                logger.warn("The number of connections per host after closeExpiredConnections() which is currently being used: " + (afterStats.getLeased() + afterStats.getAvailable()));
                            } else if (count >= retryLimit) {
                                throw e;
                            }
                        }
                    }
                }
            } finally {
                // Runs on success and on failure, so request headers are traced even when every
                // attempt fails.
                if (logger.isTraceEnabled() && request.outputHeaderLog()) {
                    for (Header requestHeader : convertedRequest.getAllHeaders()) {
                        logger.trace("Request Header#" + requestHeader.getName()
                                + ": " + requestHeader.getValue());
                    }
                }
            }

            // createResponse either buffers and closes or hands the open response on, depending on
            // doBuffer.
            CybozuHttpResponse response = createResponse(originalResponse,
                                                         doBuffer,
                                                         request.outputHeaderLog());
            response.setRequestSendTime(requestSendTime);
            response.setResponseHeadersReadTime(responseHeadersReadTime);
            // Time until the status and headers arrived; for example a send at 1000 ms and headers
            // at 1250 ms give 250 ms.
            response.setResponseTime(responseHeadersReadTime - requestSendTime);
            return response;
        } catch (IllegalUrlEncodeRequestException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure, including a final IOException and Content-Type parse errors, is
            // logged with method and URL and wrapped in a RuntimeException.
            logger.warn(e.getMessage());
            logger.warn(request.getMethodName() + " " + request.getRequestUrl());
            throw new RuntimeException(e);
        }
    }

    /**
     * HttpClient が生成した生レスポンスを CybozuHttpResponse へ変換します.
     *
     * @param originalResponse
     *            HttpClient 生成レスポンス
     * @param doBuffer
     *            バッファするなら true
     * @return HttpClient で得られた生レスポンスを変換した CybozuHttpResponse
     * @throws ParseException
     *             Content-Type ヘッダのパースに失敗した場合
     * @throws IOException
     *             レスポンスボディ読み込み時に I/O エラーが発生した場合
     */
    @VisibleForTesting
    CybozuHttpResponse createResponse(final CloseableHttpResponse originalResponse,
                                      final boolean doBuffer,
                                      final boolean outputHeaderLog) throws IOException {
        // Status, body and charset are set first; headers are added afterward, all of them,
        // whether or not trace logging is on.
        CybozuHttpResponse response = createCybozuHttpResponse(originalResponse, doBuffer);

        logger.trace("[StatusLine:" + response.getStatusLine() + "],[buffered:" + doBuffer
                + "],[ContentCharset:" + response.getContentCharset() + "]");

        for (Header h : originalResponse.getAllHeaders()) {
            if (logger.isTraceEnabled() && outputHeaderLog) {
                logger.trace("Response Header#" + h.getName() + ": " + h.getValue());
            }

            response.addHeader(h);
        }

        return response;
    }

    /**
     * HttpClientの生レスポンスを元にCybozuHttpResponseを作成し、返却します.
     *
     * @param originalResponse
     *            HttpClient 生成レスポンス
     * @param doBuffer
     *            バッファするなら true
     * @return HttpClient で得られた生レスポンスを変換した CybozuHttpResponse
     * @throws ParseException
     *             Content-Type ヘッダのパースに失敗した場合
     * @throws IOException
     *             レスポンスボディ読み込み時に I/O エラーが発生した場合
     */
    private CybozuHttpResponse createCybozuHttpResponse(
            final CloseableHttpResponse originalResponse, final boolean doBuffer) throws IOException {
        CybozuHttpResponse response = new CybozuHttpResponse();

        StatusLine statusLine = originalResponse.getStatusLine();
        // Builds a line such as "HTTP/1.1 200 OK" from protocol version, code and reason phrase.
        response.setStatusLine(statusLine.getProtocolVersion().toString()
                + " " + statusLine.getStatusCode()
                + " " + statusLine.getReasonPhrase());
        response.setStatusCode(originalResponse.getStatusLine().getStatusCode());

        HttpEntity entity = originalResponse.getEntity();
        // With no entity there is no body to read, so the response counts as buffered, the
        // connection is closed at once, and the raw response is still attached.
        if (entity == null) {
            response.setBodyBuffered(true);

            // レスポンスボディの受信を完了させ、該当接続をコネクションプールに戻すためにcloseしておく
            originalResponse.close();

            response.setResponse(originalResponse);
            return response;
        }

        // HttpEntity reports a negative length when the size is unknown, and that value is stored
        // unchanged.
        response.setResponseContentLength(entity.getContentLength());

        ContentType contentType;
        try {
            // Returns null when there is no Content-Type header; a malformed one throws a runtime
            // exception, so the response is closed first to free the connection.
            contentType = ContentType.get(entity);
        } catch (RuntimeException e) {
            // 解釈できない Content-Type でも該当接続をコネクションプールに戻すためにcloseしておく
            originalResponse.close();
            throw e;
        }
        if (contentType != null) {
            response.setType(contentType.getMimeType());
        }

        // The default is set first and replaced only by an explicit charset; "text/html;
        // charset=Shift_JIS" gives Shift_JIS, while "application/json" keeps the default.
        response.setContentCharset(commonProperties.HTTP_DEFAULT_CONTENT_CHARSET);
        if (contentType != null && contentType.getCharset() != null) {
            response.setContentCharset(contentType.getCharset().name());
        }
        logger.trace(response.getContentCharset());

        response.setBodyBuffered(doBuffer);

        // Buffered mode copies the whole body into memory and closes in finally, even if reading
        // fails; unbuffered mode leaves the stream open and the caller must close it.
        if (doBuffer) {
            try {
                response.setResponseBody(IOUtils.toByteArray(originalResponse.getEntity().getContent()));
            } finally {
                originalResponse.close();
            }
        } else {
            response.setResponse(originalResponse);
        }

        logger.trace("[StatusLine:" + response.getStatusLine() + "],[buffered:" + doBuffer
                + "],[ContentCharset:" + response.getContentCharset() + "]"
                + ",[HttpElementCharset:" + response.getHttpElementCharset() + "]");

        return response;
    }

    @VisibleForTesting
    CloseableHttpResponse executeInternal(final HttpUriRequest request) throws IOException,
            ClientProtocolException {
        // Kept as a separate method so tests can replace the network call.
        return client.execute(request);
    }

    /**
     * CybozuHttpRequest から HttpUriRequest を生成します.
     *
     * @param request
     *            CybozuHttpRequest
     * @return HttpClient が実行可能な HttpUriRequest
     */
    @VisibleForTesting
    HttpUriRequest createHttpRequest(final CybozuHttpRequest request) {
        String methodName = request.getMethodName();
        logger.trace(methodName + " " + request.getRequestUrl());

        // 文字コードを正しく設定するため Content-Type ヘッダを設定する
        // Content-Type ヘッダの指定が無い場合のデフォルト値を先に作っておく
        ContentType contentType = ContentType.create(DEFAULT_MIME_TYPE, request.getContentCharset());

        // The method name is upper-cased, so "post" and "POST" build the same request.
        RequestBuilder builder = RequestBuilder.create(methodName.toUpperCase());

        try {
            // RequestBuilder throws IllegalArgumentException for a string that is not a valid URI.
            builder.setUri(request.getRequestUrl());
        } catch (IllegalArgumentException e) {
            // Uriに設定できないURLは IllegalUrlEncodeRequestException として通知する
            throw new IllegalUrlEncodeRequestException(e);
        }

        // Every header is copied with setHeader, which replaces an earlier header of the same
        // name; a Content-Type value such as "application/json; charset=UTF-8" also becomes the
        // body's content type.
        for (String headerName : request.getHeaderNamesSet()) {
            if (HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(headerName)) {
                // Content-Type ヘッダが指定されているなら ContentType を生成(上書き)
                contentType = ContentType.parse(request.getHeaderValue(headerName));
            }
            builder.setHeader(headerName, request.getHeaderValue(headerName));
        }

        // リクエストボディがあればセットする
        if (request.getInputStream() != null) {
            // A stream body is sent with the declared length and is not repeatable, so I/O errors
            // are not retried. Without a stream, POST and PUT always get a byte array entity, even
            // an empty one, and other methods get one only when the string body is non-empty.
            InputStreamEntity entity = new InputStreamEntity(
                    request.getInputStream(),
                    request.getContentLength(),
                    contentType);
            builder.setEntity(entity);
        } else if (HttpPost.METHOD_NAME.equalsIgnoreCase(request.getMethodName())
                || HttpPut.METHOD_NAME.equalsIgnoreCase(request.getMethodName())
                || !Strings.isNullOrEmpty(request.getRequestBody())) {

            // Body の byte[] である bytes を設定しておく.
            builder.setEntity(EntityBuilder.create().setContentType(contentType)
                    .setBinary(request.getByteArrayRequestBody()).build());
        }

        // Without an entity, for example a plain GET, the built request carries no body.
        return builder.build();
    }
}
