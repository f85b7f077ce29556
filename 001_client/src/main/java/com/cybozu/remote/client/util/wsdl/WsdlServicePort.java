package com.cybozu.remote.client.util.wsdl;

import com.google.common.base.Strings;

import java.net.URL;

public class WsdlServicePort {
  /** ポート名 */
  private String portName;

  /** バインディング名 */
  private String bindingName;

  /** ロケーション */
  private URL location;

  /**
   * コンストラクタです。
   * @param portName ポート名
   * @param bindingName バインディング名
   * @param location ロケーション。<code>http://www.example.com:80/path?query</code>などの完全を想定します。
   */
  public WsdlServicePort(String portName, String bindingName, URL location) {
    this.portName = portName;
    this.bindingName = bindingName;
    this.location = location;
  }

  /**
   * バインディング名を取得します。
   * @return バインディング名
   */
  public String getBindingName() {
    return bindingName;
  }

  /**
   * ポート名を取得します。
   * @return ポート名
   */
  public String getPortName() {
    return portName;
  }

  /**
   * ロケーションのパス&クエリを取得します。
   *
   * @return パス&クエリ。ロケーションがない場合はnull
   */
  public String getLocationPath() {
    // Without a location the result is null, not an empty string.
    if (location == null) {
      return null;
    }
    String query = location.getQuery();
    // A URL with no query and one ending in a bare "?" both return only the path, so "/path?"
    // becomes "/path" while "/path?query" keeps its query.
    if (Strings.isNullOrEmpty(query)) {
      return location.getPath();
    }
    return location.getPath() + "?" + location.getQuery();
  }
}
