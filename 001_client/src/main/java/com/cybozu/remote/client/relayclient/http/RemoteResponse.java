/*
 * Buffers a servlet response in memory so that the caller can build a raw HTTP message from it
 * afterwards. Headers go into an HttpClient HeaderGroup and the body into one
 * ByteArrayOutputStream, which is shared by every stream and writer handed out. getHeaderString or
 * getHeaderStringForCellular render the headers, filling in Content-Length from the buffered body
 * when no length was set, and getByteArray returns the body. setContentType also chooses the
 * charset used by getWriter. Many servlet methods are no-ops or return null, 0 or false; status
 * starts at 200.
 */
package com.cybozu.remote.client.relayclient.http;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;

public class RemoteResponse implements HttpServletResponse {

	private String message;
	/**
	 * The charset getWriter uses; it is changed by setContentType and setCharacterEncoding.
	 */
	private String encoding = "UTF-8";
	private HeaderGroup headers = new HeaderGroup();
	/**
	 * -1 means no length is known yet; the header-string methods then take it from the buffered
	 * body size.
	 */
	private int contentLength = -1;
	private int status = 200;
	private ByteArrayOutputStream bos;

	public RemoteResponse() {
		bos = new ByteArrayOutputStream();
	}

	/**
	 * Fixing the length at 0 stops the header-string methods from recomputing it from whatever the
	 * body buffer holds.
	 */
	public void notFound() {
		setStatus(404);
		setContentType("text/html");
		setContentLength(0);
		setHeader("Connection", "close");
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	@Override
	public void addCookie(Cookie cookie) {
	}

	@Override
	public void addHeader(String key, String value) {
		// addHeader appends even when the name exists, while updateHeader replaces the first
		// header with the same name, compared case-insensitively, or appends it if there is none.
		this.headers.addHeader(new BasicHeader(key, value));
	}

	@Override
	public void setHeader(String key, String value) {
		this.headers.updateHeader(new BasicHeader(key, value));
	}

	@Override
	public void addDateHeader(String name, long date) {

	}

	@Override
	public void addIntHeader(String name, int value) {

	}

	@Override
	public String encodeRedirectURL(String url) {
		return null;
	}

	public String encodeRedirectUrl(String url) {
		return null;
	}

	@Override
	public String encodeURL(String url) {
		return null;
	}

	public String encodeUrl(String url) {
		return null;
	}

	@Override
	public void sendRedirect(String redirectUrl) throws IOException {
		// Only the Location header is set; the status stays as it was, 200 unless changed.
		setHeader("Location", redirectUrl);
	}

	@Override
	public void setDateHeader(String name, long date) {

	}

	@Override
	public void setIntHeader(String name, int value) {

	}

	@Override
	public void setContentLength(int len) {
		// Only the first non-negative length sticks: setContentLength(10) then
		// setContentLength(20) keeps 10, while a negative length leaves it unset for a later call.
		if (this.contentLength < 0) { // 2度目以降の登録は無視
			this.contentLength = len;
			if (len >= 0) {
				setHeader("Content-Length", ""+len);
			}
		}
	}

	// 何もしない
	@Override
	public void setContentLengthLong(long len) {
	}

	public int getContentLength() {
		return this.contentLength;
	}

	@Override
	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatus(int status, String message) {
		// The message argument is not stored.
		this.status = status;
	}

	@Override
	public int getBufferSize() {
		return 0;
	}

	public int getStatus() {
		return this.status;
	}

	/**
	 * ステータスコードをセットする
	 */
	@Override
	public void sendError(int status, String errorMessage) throws IOException {
		this.status = status;
	}

	/**
	 * ステータスコードをセットする
	 */
	@Override
	public void sendError(int status) throws IOException {
		this.status = status;
	}

	@Override
	public void flushBuffer() throws IOException {

	}

	@Override
	public Locale getLocale() {
		return null;
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	@Override
	public void reset() {

	}

	@Override
	public void resetBuffer() {

	}

	@Override
	public void setBufferSize(int size) {

	}

	@Override
	public void setLocale(Locale locale) {

	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// Each call wraps the same buffer in a new stream, so each stream's byte counter covers
		// only its own writes.
		return new RemoteOutputStream(this.bos);
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		// A new writer is built on each call with the current charset; its text reaches the buffer
		// only once the writer is flushed or closed, so do that before the body or headers are
		// read.
		return new PrintWriter(new OutputStreamWriter(this.bos, this.encoding));
	}

	@Override
	public void setContentType(String type) {
		// ヘッダに設定し、Content-Typeに応じて文字コードも切り替える
		if(type != null) {
			// Because header names match case-insensitively, this replaces any existing
			// Content-Type header.
			setHeader("CONTENT-TYPE", type);
		}
		if(type != null) {
			// The match is case-sensitive: "text/html; charset=Shift_JIS" selects MS932, but
			// "charset=shift_jis" falls through to UTF-8.
			if (type.contains("Shift_JIS") || type.contains("windows-31j")) { // どちらもMS932
				this.encoding = "MS932";
			} else if (type.contains("ISO-2022-JP")) {
				this.encoding = "ISO2022JP";
			} else if (type.contains("EUC-JP")) {
				this.encoding = "EUC_JP";
			} else { // それ以外はUTF-8
				this.encoding = "UTF-8";
			}
		}
	}

	@Override
	public boolean containsHeader(String key) {
		return this.headers.containsHeader(key);
	}

	@Override
	public String getHeader(String key) {
			Header header = this.headers.getFirstHeader(key);
			return header == null ? null : header.getValue();
	}

	@Override
	public Collection<String> getHeaders(String name) {
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		return null;
	}


	public String getHeaderString() {
		if (this.contentLength < 0) {
			// With no length set, the body size is used; 5 bytes written gives "Content-Length:
			// 5".
			byte[] b = this.bos.toByteArray(); //httpレスポンスボディ部分のバイト配列が生成される
			this.contentLength = b.length;     //バイト長をセットする
			if (this.contentLength >= 0) {     //ヘッダにも長さをセットする
				setHeader("Content-Length", ""+this.contentLength);
			}
		}

		StringBuffer sb = new StringBuffer();
		Header[] h = this.headers.getAllHeaders();
		for (int i = 0; i < h.length; i++) {
			// Each header is rendered as "Name: value" plus CRLF, and a blank CRLF line ends the
			// block.
			sb.append(h[i].getName() + ": " + h[i].getValue() + "\r\n");
		}
		sb.append("\r\n");
		return sb.toString();
	}

	public String getHeaderStringForCellular() {
		if (this.contentLength < 0) {
			byte[] b = this.bos.toByteArray();
			this.contentLength = b.length;
		}

		// Unlike getHeaderString, this always rewrites Content-Length from the stored length,
		// overriding a value put there later through setHeader.
		if (this.contentLength >= 0) {
			setHeader("Content-Length", ""+this.contentLength);
		}

		StringBuffer sb = new StringBuffer();
		Header[] h = this.headers.getAllHeaders();
		for (int i = 0; i < h.length; i++) {
			sb.append(h[i].getName() + ": " + h[i].getValue() + "\r\n");
		}
		sb.append("\r\n");
		return sb.toString();
	}

	public byte[] getByteArray() {

		try {
			// Closing a ByteArrayOutputStream has no effect on its contents, so the bytes are
			// still returned below.
			this.bos.close();
		} catch (Exception ex) {
			return null;
		}
		return this.bos.toByteArray();
	}

	class RemoteOutputStream extends ServletOutputStream {
		private OutputStream os;
		/**
		 * Counts only bytes that pass through write(int) on this stream instance.
		 */
		private int length;
		public RemoteOutputStream(OutputStream os) {
			this.os = os;

		}
		@Override
		public void write(int i) throws IOException {
			length++;
			this.os.write(i);
		}

		public int getLength() {
			return length;
		}

		@Override
		public boolean isReady() {
			// Always reports not ready, and the write listener below is ignored.
			return false;
		}

		@Override
		public void setWriteListener(WriteListener writeListener) {

		}
	}

	@Override
	public void setCharacterEncoding(String encoding) {
		// Overrides the charset chosen by setContentType without touching the Content-Type header.
		this.encoding = encoding;
	}

	@Override
	public String getCharacterEncoding() {
		return this.encoding;
	}

	@Override
	public String getContentType() {
		// The content type is kept only as a header, so read it with getHeader instead.
		return null;
	}
}
