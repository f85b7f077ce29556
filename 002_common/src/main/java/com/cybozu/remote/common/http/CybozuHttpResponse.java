/*
 * Holds one HTTP response: status, content type, charsets, headers, timing values and body, either
 * wrapping a live HttpClient response or standing alone for responses the engine builds itself.
 * getResponseBodyAsStream picks the body source: a stream set with setResponseStream first, then
 * buffered bytes, then the live entity's content. The entity stream is cached, so later calls
 * return that same stream. Headers are an ordered list searched without regard to case, and
 * getHeaderAsByteArray writes the status line and headers back out as raw bytes. releaseConnection
 * closes the wrapped response and drops it, so it belongs after the body has been read.
 */
package com.cybozu.remote.common.http;

import com.cybozu.remote.common.CommonProperties;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHeader;

/**
 * HttpClient が返す HTTP レスポンス. エンジンが生成するレスポンス (エラーページ等) にも使います.<br>
 * ボディはバッファ済みのバイト列 (responseBody), 差し替えたストリーム (responseStream),
 * HttpClient の生レスポンスのエンティティの順に参照します.
 */
public class CybozuHttpResponse {

    /**
     * Written as-is as the first line by getHeaderAsByteArray, which throws NullPointerException
     * if this is still null, because new StringBuilder(null) does.
     */
    private String statusLine;

    /**
     * Drives isRedirect and isStatusSuccess; the default 0 counts as neither.
     */
    private int statusCode;

    private String type;

    /**
     * Charset name passed to Charsets.toCharset in getResponseBodyAsString; when it is null,
     * commons-io falls back to the JVM default charset.
     */
    private String contentCharset;

    /**
     * Null means "use the configured default", which getHttpElementCharset resolves on each call.
     */
    private String httpElementCharset;

    /**
     * Buffered body; it wins over the live entity but loses to responseStream.
     */
    private byte[] responseBody;

    private boolean bodyBuffered;

    private CloseableHttpResponse response;

    /**
     * Either a replacement stream or the entity content cached on the first body read; once it is
     * set, every body read returns it.
     */
    private InputStream responseStream;

    /** Content-Length. 不明な場合は -1 */
    private long responseContentLength = -1;

    /**
     * Keeps insertion order and allows duplicate names; getHeaders hands out this live list, so a
     * caller's edits change the response.
     */
    private List<Header> headers = new ArrayList<>();

    private long requestSendTime;

    private long responseHeadersReadTime;

    private long responseTime;

    private boolean outputHeaderLog;

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * @return ステータスコードがリダイレクト (301, 302, 303, 307, 308) なら true
     */
    public boolean isRedirect() {
        // Only these five codes count; for example 304 Not Modified and 300 return false.
        return statusCode == 301 || statusCode == 302 || statusCode == 303
                || statusCode == 307 || statusCode == 308;
    }

    /**
     * @return ステータスコードが 2xx なら true
     */
    public boolean isStatusSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * @return Content-Type の MIME タイプ
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContentCharset() {
        return contentCharset;
    }

    public void setContentCharset(String contentCharset) {
        this.contentCharset = contentCharset;
    }

    /**
     * @return ステータス行とヘッダの文字コード. 未指定なら HttpClient の接続と同じデフォルト文字コード
     */
    public String getHttpElementCharset() {
        if (httpElementCharset == null) {
            // The bean is looked up on every call while no charset is set, so it needs the Spring
            // context to be available.
            return SpringUtil.getBean(CommonProperties.class).HTTP_DEFAULT_ELEMENT_CHARSET;
        }
        return httpElementCharset;
    }

    public void setHttpElementCharset(String httpElementCharset) {
        this.httpElementCharset = httpElementCharset;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public boolean isBodyBuffered() {
        return bodyBuffered;
    }

    public void setBodyBuffered(boolean bodyBuffered) {
        this.bodyBuffered = bodyBuffered;
    }

    public CloseableHttpResponse getResponse() {
        return response;
    }

    public void setResponse(CloseableHttpResponse response) {
        this.response = response;
    }

    /**
     * ボディとして読ませるストリームを差し替えます (コンテンツ置換など).
     */
    public void setResponseStream(InputStream responseStream) {
        this.responseStream = responseStream;
    }

    /**
     * @return レスポンスボディのストリーム. ボディが無い場合は空のストリーム
     */
    public InputStream getResponseBodyAsStream() {
        // The same object is returned each time, so a second reader continues where the first
        // stopped instead of starting over.
        if (responseStream != null) {
            return responseStream;
        }
        if (responseBody != null) {
            // A fresh stream on each call, so a buffered body can be read any number of times from
            // the start.
            return new ByteArrayInputStream(responseBody);
        }
        if (response != null && response.getEntity() != null) {
            try {
                // Cached so that later calls and getResponseBodyAsString share one entity stream,
                // which can only be consumed once.
                responseStream = response.getEntity().getContent();
                return responseStream;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Returns an empty stream rather than null, so callers can read without a null check.
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * @return レスポンスボディを contentCharset でデコードした文字列
     */
    public String getResponseBodyAsString() {
        try {
            // Reads the chosen stream to its end, so for an entity or replaced stream, a later
            // read gets nothing.
            return IOUtils.toString(getResponseBodyAsStream(), Charsets.toCharset(contentCharset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long getResponseContentLength() {
        return responseContentLength;
    }

    public void setResponseContentLength(long responseContentLength) {
        this.responseContentLength = responseContentLength;
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public void setHeaders(List<Header> headers) {
        // Copies the list, so later changes to the caller's list do not reach this response.
        this.headers = new ArrayList<>(headers);
    }

    /**
     * @param name ヘッダ名 (大文字小文字を区別しない)
     * @return 最初に一致したヘッダ. 無い場合は null
     */
    public Header getHeader(String name) {
        // Linear scan in insertion order; with two Set-Cookie headers, only the first is returned.
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                return header;
            }
        }
        return null;
    }

    public String getHeaderValue(String name) {
        Header header = getHeader(name);
        return header != null ? header.getValue() : null;
    }

    /**
     * 同名のヘッダをすべて取り除いてから設定します.
     */
    public void setHeader(String name, String value) {
        // Removes first so the name ends up exactly once; for example two Set-Cookie headers
        // become the single new one, added at the end of the list.
        removeHeader(name);
        headers.add(new BasicHeader(name, value));
    }

    public void removeHeader(String name) {
        headers.removeIf(header -> header.getName().equalsIgnoreCase(name));
    }

    /**
     * @return ステータス行とヘッダ (空行まで) を httpElementCharset でエンコードしたバイト列
     */
    public byte[] getHeaderAsByteArray() {
        // For example "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n"; the trailing empty
        // line ends the header block.
        StringBuilder builder = new StringBuilder(statusLine).append("\r\n");
        for (Header header : headers) {
            builder.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        builder.append("\r\n");
        return StringUtil.toByteArray(builder.toString(), getHttpElementCharset());
    }

    public long getRequestSendTime() {
        return requestSendTime;
    }

    public void setRequestSendTime(long requestSendTime) {
        this.requestSendTime = requestSendTime;
    }

    public long getResponseHeadersReadTime() {
        return responseHeadersReadTime;
    }

    public void setResponseHeadersReadTime(long responseHeadersReadTime) {
        this.responseHeadersReadTime = responseHeadersReadTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setOutputHeaderLog(boolean outputHeaderLog) {
        this.outputHeaderLog = outputHeaderLog;
    }

    /**
     * HttpClient の生レスポンスを閉じ, 接続をプールに返します.
     *
     * @return 解放する接続があった場合 true
     */
    public boolean releaseConnection() {
        if (response == null) {
            return false;
        }
        try {
            response.close();
            return true;
        } catch (IOException e) {
            // A failed close still reports false, and the finally block still drops the reference.
            return false;
        } finally {
            // Cleared in every case, so a second call returns false without closing again, and
            // body reads no longer reach the entity.
            response = null;
        }
    }
}
