/*
 * Spring component that reads the shared HTTP settings once, through constructor injection, and
 * exposes them as public final fields for the common HTTP code.
 */
package com.cybozu.remote.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

// 共通プロパティ(クライアントと同じキーで読み込む)
@Component
public class CommonProperties {

  // HttpClient側に渡すときのデフォルト文字コード
  public final String HTTP_DEFAULT_CONTENT_CHARSET;

  // HttpElement文字コード
  public final String HTTP_DEFAULT_ELEMENT_CHARSET;

  // HTTPリクエスト送信のリトライ上限回数
  public final int HTTP_REQUEST_RETRY_LIMIT;

  /**
   * Each value is read once at construction; when a key is absent the fallbacks are UTF-8, MS932
   * and 5.
   */
  public CommonProperties(
      @Value("${HttpDefaultCharset:UTF-8}") String httpDefaultContentCharset,
      @Value("${HttpElementCharset:MS932}") String httpDefaultElementCharset,
      @Value("${HttpClientRetryCount:5}") int httpRequestRetryLimit) {
    this.HTTP_DEFAULT_CONTENT_CHARSET = httpDefaultContentCharset;
    this.HTTP_DEFAULT_ELEMENT_CHARSET = httpDefaultElementCharset;
    this.HTTP_REQUEST_RETRY_LIMIT = httpRequestRetryLimit;
  }
}
