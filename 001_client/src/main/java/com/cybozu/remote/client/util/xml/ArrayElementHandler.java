/*
 * Collects the items of an <array> element into a list, reading events until the matching
 * </array>. Each <value> item becomes a map through StructElementHandler, a nested list through a
 * recursive call, or a String. For example,
 * <array><data><value><string>a</string></value><value><struct>…</struct></value></data></array>
 * gives ["a", {…}], and <data> is skipped because it is not <value>.
 */
package com.cybozu.remote.client.util.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * &lt;array&gt;要素を解析するクラスです。
 */
class ArrayElementHandler {

  /**
   * QName "array".
   */
  private static final QName ARRAY = new QName("array");

  /**
   * QName "struct".
   */
  private static final QName STRUCT = new QName("struct");

  /**
   * QName "value".
   */
  private static final QName VALUE = new QName("value");

  /**
   * 現在位置の要素（配列）を解析します。事前に呼び出し元が配列の開始要素を読み込んでおく必要があります。
   *
   * @param xmlEventReader XMLEventReader
   * @return 配列の要素
   * @throws XMLStreamException XMLの解析に失敗した場合
   */
  static List<?> handle(XMLEventReader xmlEventReader) throws XMLStreamException {
    List<Object> result = new ArrayList<Object>();

    while (xmlEventReader.hasNext()) {
      String data = null;
      XMLEvent peekEvent;
      // 次のイベントを取得
      XMLEvent event = xmlEventReader.nextEvent();

      // 配列の終了要素なら抜ける
      if (event.isEndElement()
          && event.asEndElement().getName().equals(ARRAY)) {
        // Nested arrays and structs consume their own end tags, so only this array's </array>
        // arrives here.
        return result;
      }

      // value要素の開始でないなら処理しない
      if (!(event.isStartElement()
          && event.asStartElement().getName().equals(VALUE))) {
        continue;
      }

      // value要素内の文字列を取得
      peekEvent = xmlEventReader.peek();
      // data is set only when a text event directly follows <value>. A reader that passes only
      // element events leaves it null.
      if (peekEvent.isCharacters()) {
        Characters characters = peekEvent.asCharacters();
        data = characters.getData();
      }

      event = xmlEventReader.nextEvent();
      if (event.isStartElement()) {
        // 開始要素なら要素名を見る
        if (event.asStartElement().getName().equals(STRUCT)) {
          // 現在位置がstruct要素ならstructをリストに追加
          result.add(StructElementHandler.handle(xmlEventReader));
          continue;
        } else if (event.asStartElement().getName().equals(ARRAY)) {
          result.add(handle(xmlEventReader));
        } else {
          // Typed children such as <string> or <int> are read as text, which also consumes their
          // end tag, so every scalar is stored as a String.
          result.add(xmlEventReader.getElementText());
        }
        continue;
      }
      // テキストノードの場合
      result.add(data);
    }
    // The input ended before </array>, and the items read so far are returned.
    return result;
  }

}
