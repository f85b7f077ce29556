/*
 * Turns a RelayClientException into a complete raw HTTP response for the terminal. createBody
 * builds the HTML from the exception's localized diagnosis, reason and countermeasure.
 * createResponseHeader then takes that body to compute its length and carries the error code in a
 * header. Both use the terminal type's encoding, so the body must be encoded with that same
 * charset when it is sent.
 */
package com.cybozu.remote.client.common;

import com.cybozu.remote.client.relayclient.exception.RelayClientException;
import com.cybozu.remote.protocol.TerminalType;

import java.io.UnsupportedEncodingException;

import org.springframework.web.util.HtmlUtils;

/**
 * リレー中に発生した例外からユーザーに返すエラーページを作成する。<br>
 * メッセージは例外の診断・原因・対処(error.&lt;コード&gt;.diagnosis/reason/countermeasure)。
 */
public class ExceptionToErrorPageCreator {

	/**
	 * エラーページのHTMLを作成する。
	 *
	 * @param terminalType 端末種別(文字コードを決める)
	 * @param e 例外(ロケール設定済み)
	 * @return HTML
	 */
	public static String createBody(TerminalType terminalType, RelayClientException e) {
		// Escaped once and reused for both the title and the heading; reason and countermeasure
		// are escaped the same way where they are inserted.
		String diagnosis = HtmlUtils.htmlEscape(e.getDiagnosis());
		// Lines end in CRLF, and the charset in the meta tag comes from the terminal type, so it
		// matches the Content-Type header.
		return "<html>\r\n<head>\r\n"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + terminalType.getEncoding() + "\">\r\n"
				+ "<title>" + diagnosis + "</title>\r\n</head>\r\n<body>\r\n"
				+ "<h1>" + diagnosis + "</h1>\r\n"
				+ "<p>" + HtmlUtils.htmlEscape(e.getReason()) + "</p>\r\n"
				+ "<p>" + HtmlUtils.htmlEscape(e.getCountermeasure()) + "</p>\r\n"
				+ "<p>(" + e.getCode() + ")</p>\r\n"
				+ "</body>\r\n</html>\r\n";
	}

	/**
	 * エラーページのレスポンスヘッダ(空行まで)を作成する。エラーコードは X-Cybozu-Remote-Error ヘッダで返す。
	 *
	 * @param terminalType 端末種別
	 * @param body 返すHTML
	 * @param errorCode エラーコード
	 * @return レスポンスヘッダ
	 * @throws UnsupportedEncodingException
	 */
	public static String createResponseHeader(TerminalType terminalType, String body, String errorCode)
			throws UnsupportedEncodingException {
		// The status is always 200, so the error is reported only through the
		// X-Cybozu-Remote-Error header. Content-Length counts encoded bytes rather than
		// characters, so three Japanese characters in UTF-8 count as 9. An unknown encoding name
		// makes getBytes throw UnsupportedEncodingException. The closing blank line ends the
		// header block.
		return "HTTP/1.1 200 OK\r\n"
				+ "Content-Type: text/html; charset=" + terminalType.getEncoding() + "\r\n"
				+ "Content-Length: " + body.getBytes(terminalType.getEncoding()).length + "\r\n"
				+ "Cache-Control: no-cache\r\n"
				+ "Connection: close\r\n"
				+ "X-Cybozu-Remote-Error: " + errorCode + "\r\n"
				+ "\r\n";
	}
}
