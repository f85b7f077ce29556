/*
 * Describes one outgoing HTTP request as a mutable bean that HttpClient reads: the URL, method,
 * charsets, a body given as either a string or a stream with an optional length, the redirect and
 * header-logging flags, and the headers. Headers are stored case-insensitively, so setting
 * Content-Type and then content-type leaves one entry holding the later value. Only
 * getByteArrayRequestBody touches the Spring context, to look up the default charset when none was
 * set.
 */
package com.cybozu.remote.common.http;

import com.cybozu.remote.common.CommonProperties;
import com.cybozu.remote.common.util.SpringUtil;
import com.cybozu.remote.common.util.StringUtil;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * HttpClient に渡す HTTP リクエスト.<br>
 * ボディは文字列 (requestBody) かストリーム (inputStream) のどちらかで指定します.
 */
public class CybozuHttpRequest {

    private String requestUrl;

    private String methodName;

    private String contentCharset;

    private String httpElementCharset;

    private String requestBody;

    private InputStream inputStream;

    /**
     * Defaults to -1, which keeps an unset length distinct from an explicit 0.
     */
    private long contentLength = -1;

    private boolean followRedirects;

    private boolean outputHeaderLog;

    /** ヘッダ名は大文字小文字を区別しない */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public CybozuHttpRequest(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getContentCharset() {
        return contentCharset;
    }

    public void setContentCharset(String contentCharset) {
        this.contentCharset = contentCharset;
    }

    public void setHttpElementCharset(String httpElementCharset) {
        this.httpElementCharset = httpElementCharset;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * リクエストボディを contentCharset (未指定ならデフォルト文字コード) でエンコードして返します.
     *
     * @return リクエストボディのバイト列. ボディが無い場合は空配列
     */
    public byte[] getByteArrayRequestBody() {
        // Falls back to CommonProperties only when contentCharset is null, and only then needs a
        // running Spring context; LicenseAPIClient always sets UTF-8.
        String charset = contentCharset != null ? contentCharset
                : SpringUtil.getBean(CommonProperties.class).HTTP_DEFAULT_CONTENT_CHARSET;
        return StringUtil.toByteArray(requestBody, charset);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public boolean outputHeaderLog() {
        return outputHeaderLog;
    }

    public void setOutputHeaderLog(boolean outputHeaderLog) {
        this.outputHeaderLog = outputHeaderLog;
    }

    /**
     * ヘッダを設定します. 同名のヘッダがあれば置き換えます.
     */
    public void addHeader(String name, String value) {
        // For example, addHeader("Accept","a") followed by addHeader("ACCEPT","b") leaves one
        // entry whose key keeps the first spelling and whose value is b.
        headers.put(name, value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    /**
     * Returns the TreeMap's live key view, which iterates in case-insensitive alphabetical order.
     */
    public Set<String> getHeaderNamesSet() {
        return headers.keySet();
    }

    public String getHeaderValue(String name) {
        return headers.get(name);
    }
}
