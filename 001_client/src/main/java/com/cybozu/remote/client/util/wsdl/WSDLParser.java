/*
 * Abstract entry point for turning a WSDL file into services; getInstance returns a new
 * WSDLParserImpl on every call.
 */
package com.cybozu.remote.client.util.wsdl;

import java.util.List;

import javax.wsdl.WSDLException;

public abstract class WSDLParser {
  public abstract List<WsdlService> parse(String fileName) throws WSDLException;

  public static WSDLParser getInstance() {
    return new WSDLParserImpl();
  }
}
