/*
 * Reads one <member> of a struct and stores its <name> text as the key in the caller's map. The
 * value is either plain text or, for other names, the result of ArrayElementHandler,
 * StructElementHandler or the child element's text. Each call stops after storing one entry, and
 * the remaining end tags are left for StructElementHandler. The same map is returned, so a
 * repeated name overwrites the earlier value.
 */
package com.cybozu.remote.client.util.xml;

import com.cybozu.remote.common.constant.CybozuApiResponseMemberName;
import com.cybozu.remote.common.constant.LicenseApiResponseMemberName;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * &lt;member&gt;要素を解析するクラスです。
 */
public class MemberElementHandler {
  /**
   * QName "name".
   */
  private static final QName NAME = new QName("name");

  /**
   * QName "value".
   */
  private static final QName VALUE = new QName("value");

  /**
   * QName "array".
   */
  private static final QName ARRAY = new QName("array");

  /**
   * QName "struct".
   */
  private static final QName STRUCT = new QName("struct");

  /**
   * 現在位置の要素（member）を解析します。事前に呼び出し元がmember要素の開始要素を読み込んでおく必要があります。
   *
   * @param xmlEventReader XMLEventReader
   * @param propMap 解析結果を格納するマップ
   * @return 解析結果を格納したマップ
   * @throws XMLStreamException XMLの解析に失敗した場合
   */
  static Map<String, Object> handle(XMLEventReader xmlEventReader, Map<String, Object> propMap)
      throws XMLStreamException {
    while (xmlEventReader.hasNext()) {
      XMLEvent event = xmlEventReader.nextEvent();

      if (!event.isStartElement()) {
        // 開始要素でないなら処理しない
        continue;
      }
      if (!event.asStartElement().getName().equals(NAME)) {
        // name要素でないなら処理しない
        continue;
      }
      // Reads the key and consumes </name>. The next event is expected to be <value>.
      String nameText = xmlEventReader.getElementText();
      // 次のイベントを取得
      event = xmlEventReader.nextEvent();

      // CybozuApi・LicenseApiのメンバー名ならvalueのテキストをそのままputする
      if (LicenseApiResponseMemberName.keyOf(nameText) != null
          || CybozuApiResponseMemberName.keyOf(nameText) != null) {
        String value = null;
        try {
          value = xmlEventReader.getElementText();
          propMap.put(nameText, value);
        } catch (XMLStreamException e) {
          // 失敗した場合は次の要素のテキストを取得する
          value = xmlEventReader.getElementText();
          propMap.put(nameText, value);
        }
        break;
      }

      // When the event after </name> is not <value>, the loop goes back to scanning for another
      // <name> start.
      if (!event.isStartElement()) {
        // 開始要素でないなら処理しない
        continue;
      }
      if (!event.asStartElement().getName().equals(VALUE)) {
        // value要素でないなら処理しない
        continue;
      }

      // value要素内の文字列を取得
      XMLEvent peekEvent = xmlEventReader.peek();
      String data = null;
      if (peekEvent.isCharacters()) {
        Characters characters = peekEvent.asCharacters();
        data = characters.getData();
      }

      // Example: for <name>id</name><value><string>7</string></value> with an unknown name, this
      // event is <string>. The else branch then stores "7" under "id".
      event = xmlEventReader.nextEvent();

      if (event.isStartElement()) {
        // 開始要素なら要素名を見る
        if (ARRAY.equals(event.asStartElement().getName())) {
          // 現在位置がarray要素ならmapに追加
          propMap.put(nameText, ArrayElementHandler.handle(xmlEventReader));
        } else if (STRUCT.equals(event.asStartElement().getName())) {
          // 現在位置がstruct要素ならmapに追加
          propMap.put(nameText, StructElementHandler.handle(xmlEventReader));
        } else {
          // それ以外の要素ならtextとしてmapに追加
          propMap.put(nameText, xmlEventReader.getElementText());
        }
        break;
      }

      // An empty <value></value> ends here and stores data, which is null unless a text event
      // preceded the end tag.
      if (event.isEndElement()) {
        if (event.asEndElement().getName().equals(VALUE)) {
          // value要素が閉じた場合は取得済みの文字列を追加
          propMap.put(nameText, data);
          break;
        }
      }
    }
    return propMap;
  }
}
