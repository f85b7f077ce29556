/*
 * Parses a response stream into a map of struct members using a Woodstox event reader. DTDs and
 * external entities are disabled, and only element start and end events are passed on. The first
 * top-level struct, together with any nested arrays and structs, becomes the result.
 */
package com.cybozu.remote.client.util.xml;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.InputStream;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * ドキュメントを取得
 *
 */
public class WoodstoxXMLParserImpl extends XMLParser {
  /**
   * XMLのパース処理を行います。
   */
  @Override
  public Map<String, Object> parseXML(InputStream in, String charsetName)
      throws XMLStreamException {
    XMLEventReader xmlEventReader = null;
    try {
      xmlEventReader = createEventReader(in, charsetName);
      // The reader is fresh, so StructElementHandler skips everything until a <member> start and
      // returns at the first </struct> it sees at its own level.
      return StructElementHandler.handle(xmlEventReader);
    } finally {
      if (xmlEventReader != null) {
        // Closing the StAX reader does not close the InputStream, which stays the caller's to
        // close.
        xmlEventReader.close();
      }
    }
  }

  /**
   * xmlEventReaderの作成
   */
  private XMLEventReader createEventReader(InputStream inputStream, String charsetName)
      throws XMLStreamException {
    XMLInputFactory inputFactory = new WstxInputFactory();

    // DTDを使用しない
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    // 外部エンティティを使用しない
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

    XMLEventReader reader = inputFactory.createXMLEventReader(inputStream, charsetName);
    // 開始要素と終了要素のみを通す
    reader = inputFactory.createFilteredReader(reader, event -> event.isStartElement() || event.isEndElement());

    return reader;
  }
}
