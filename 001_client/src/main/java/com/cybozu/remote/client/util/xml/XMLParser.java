package com.cybozu.remote.client.util.xml;

import java.io.InputStream;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * XMLのパース処理を行います。
 *
 */
public abstract class XMLParser {

  /**
   * XMLのパース処理を行います。
   *
   * @param inputStreamXML InputStream
   * @param charsetName 文字コード
   * @return Map
   * @throws XMLStreamException 解析に失敗した場合
   */
  public abstract Map<String, Object> parseXML(InputStream inputStreamXML, String charsetName)
      throws XMLStreamException;

  /**
   * インスタンスを取得します。
   *
   * @return パーサーライブラリの実装インスタンス
   */
  public static XMLParser getInstance() {
    // Woodstoxを使ったパーサーライブラリ
    return new WoodstoxXMLParserImpl();
  }
}
