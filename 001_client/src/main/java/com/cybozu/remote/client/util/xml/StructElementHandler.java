/*
 * Builds an insertion-ordered map from the <member> children of a <struct>, handing each one to
 * MemberElementHandler. That handler may recurse back here for nested structs. The caller must
 * already have consumed the <struct> start tag, or, as WoodstoxXMLParserImpl does, start from the
 * beginning of the document.
 */
package com.cybozu.remote.client.util.xml;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * &lt;struct&gt;要素を解析するクラスです。
 */
class StructElementHandler {
  /** QName "struct". */
  private static final QName STRUCT = new QName("struct");

  /** QName "member". */
  private static final QName MEMBER = new QName("member");

  /**
   * 現在位置の要素（struct）を解析します。事前に呼び出し元がstruct要素の開始要素を読み込んでおく必要があります。
   *
   * @param xmlEventReader XMLEventReader
   * @return struct要素
   * @throws XMLStreamException XMLの解析に失敗した場合
   */
  static Map<String, Object> handle(XMLEventReader xmlEventReader) throws XMLStreamException {
    // LinkedHashMap keeps members in document order.
    Map<String, Object> propMap = new LinkedHashMap<String, Object>();
    while (xmlEventReader.hasNext()) {
      // 次のイベントを取得
      XMLEvent event = xmlEventReader.nextEvent();

      // Structの終了要素なら抜ける
      if (event.isEndElement()
          && event.asEndElement().getName().equals(STRUCT)) {
        // Nested structs consume their own </struct>, so the first one seen at this level ends
        // this struct.
        return propMap;
      }

      if (!event.isStartElement()) {
        // 開始要素でないなら処理しない
        continue;
      }
      if (!event.asStartElement().getName().equals(MEMBER)) {
        // member要素でないなら処理しない
        continue;
      }
      // The same map instance is returned, and reassigning it keeps the reference explicit.
      propMap = MemberElementHandler.handle(xmlEventReader, propMap);
    }
    // The input ended without </struct>, and the members collected so far are returned.
    return propMap;
  }
}
