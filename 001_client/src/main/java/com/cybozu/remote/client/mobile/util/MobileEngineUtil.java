/*
 * Static helpers for the mobile engine's HTTP exchange, all using MS932 as the text encoding.
 * decodeXHeaderValue reverses the URL and Base64 encoding of a header value. Each response builder
 * starts from createSimpleResponse (status 200, Connection: Close) and then adds a content type
 * and body.
 */
package com.cybozu.remote.client.mobile.util;

import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.client.util.URLUtil;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;

import org.apache.http.message.BasicHeader;

public class MobileEngineUtil {
	/**
	 * X-別名ヘッダの値をURLデコード、Base64デコード(MS932)して元に戻します。
	 * 
	 * @param xHeaderValue X-別名ヘッダの文字列(エンコード後のもの)
	 * @return デコード後の文字列
	 * @throws UnsupportedEncodingException
	 */
	public static String decodeXHeaderValue(String xHeaderValue) throws UnsupportedEncodingException {
		String decodeValue = StringUtil.urlDecode(xHeaderValue, "MS932");
		// Line feeds are removed because Guava's Base64 decoder throws IllegalArgumentException on
		// characters outside its alphabet; only \n is stripped, so \r would still fail.
		decodeValue = decodeValue.replaceAll("\n", "");
		// The decoded bytes are read as MS932, the same charset used for the URL decoding.
		decodeValue = new String(BaseEncoding.base64().decode(decodeValue), "MS932");
		return decodeValue;
	}

	/**
	 * リクエストURLのパスを返します。
	 *
	 * @param remoteRequest
	 * @return リクエストパス
	 */
	public static String getRequestPath(RemoteRequest remoteRequest) {
		// Only the path is kept, so the host and query string of the request URL are dropped.
		return URLUtil.createURL(remoteRequest.getRemoteRequestURL()).getPath();
	}
	
	/**
	 * "Content-Type: text/plain"のプレーンテキストのレスポンスを生成します。
	 * 
	 * @param plainTextBody プレーンテキストのResponeBody
	 * @return プレーンテキストの CybozuHttpResponse
	 */
	public static CybozuHttpResponse createPlainTextResponse(String plainTextBody) {
		CybozuHttpResponse response = createSimpleResponse();
		// The declared charset matches the MS932 encoding used for the body bytes on the next
		// line.
		response.addHeader(new BasicHeader("Content-Type", "text/plain; charset=MS932"));
		response.setResponseBody(com.cybozu.remote.common.util.StringUtil.toByteArray(plainTextBody, "MS932"));
		return response;
	}

	/**
	 * ステータス 200、CharsetにMS932、Connection:Closeを設定した レスポンスを作成します。
	 * 
	 * @return レスポンス
	 */
	public static CybozuHttpResponse createSimpleResponse() {
		CybozuHttpResponse cybozuResponse = new CybozuHttpResponse();
		cybozuResponse.setStatusLine("HTTP/1.1 200 OK");
		cybozuResponse.setContentCharset("MS932");
		cybozuResponse.addHeader(new BasicHeader("Connection", "Close"));
		return cybozuResponse;
	}

	/**
	 * マルチパートボディーを持つ レスポンスを作成します。
	 * 
	 * @param boundary ボディーのバウンダリ
	 * @param body ボディーの文字列
	 * @return ボディーを持つレスポンス
	 */
	public static CybozuHttpResponse createMultipartResponse(String boundary, String body) {
		CybozuHttpResponse httpResponse = createSimpleResponse();
		// The boundary is put in quotes inside the header, and the caller's body must use the same
		// boundary string.
		httpResponse.addHeader(new BasicHeader("Content-Type", "multipart/form-data; boundary=\"" + boundary
																+ "\""));
		// When body is null, no response body is set and only the headers go out.
		if (body != null) {
			httpResponse.setResponseBody(com.cybozu.remote.common.util.StringUtil.toByteArray(body, "MS932"));
		}
		return httpResponse;
	}
}
