/*
 * Reads a WSDL document with the WSDL4J reader and flattens it into a list of WsdlService objects,
 * one per service in the definition. Each service carries a WsdlServicePort for each of its ports.
 * parse loads the Definition, builds each service's port list, and takes each port's address from
 * its first SOAP 1.2 or SOAP 1.1 address extension. Nothing is kept between calls.
 */
package com.cybozu.remote.client.util.wsdl;

import com.cybozu.remote.client.util.URLUtil;
import com.ibm.wsdl.extensions.soap.SOAPConstants;
import com.ibm.wsdl.extensions.soap12.SOAP12Constants;
import com.ibm.wsdl.xml.WSDLReaderImpl;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

public class WSDLParserImpl extends WSDLParser {

  @Override
  public List<WsdlService> parse(String fileName) throws WSDLException {
    List<WsdlService> result = new ArrayList<>();
    Definition def = getDefinition(fileName);
    Map<QName, Service> services = def.getServices();
    for (Map.Entry<QName, Service> serviceEntry : services.entrySet()) {
      // Only the local part of the service QName is kept, so two services that differ only by
      // namespace produce entries with the same name.
      String serviceName = serviceEntry.getKey().getLocalPart();
      List<WsdlServicePort> servicePortList = getServicePortList(serviceEntry.getValue());
      result.add(new WsdlService(serviceName, servicePortList));
    }
    return result;
  }

  private List<WsdlServicePort> getServicePortList(Service service) {
    List<WsdlServicePort> servicePortsList = new ArrayList<>();
    Map<String, Port> portMap = service.getPorts();
    for (Port port : portMap.values()) {
      String portName = port.getName();
      // Like the service name, the binding is reduced to its local part.
      String bindingName = port.getBinding().getQName().getLocalPart();
      // Null when the port has no SOAP address element, and WsdlServicePort receives that null.
      URL location = getLocation(port);
      servicePortsList.add(new WsdlServicePort(portName, bindingName, location));
    }
    return servicePortsList;
  }

  /**
   * Walks the extensibility elements in order and returns the URL built from the first SOAP 1.2 or
   * SOAP 1.1 address with a location. Other element types are skipped, and the result is null if
   * none matches.
   */
  private URL getLocation(Port port) {
    List<?> elements = port.getExtensibilityElements();
    for (Object extensibilityElement : elements) {
      ExtensibilityElement element = (ExtensibilityElement) extensibilityElement;
      String locationUri = null;
      if (SOAP12Constants.Q_ELEM_SOAP_ADDRESS.equals(element.getElementType())) {
        SOAP12Address soapAddress = (SOAP12Address) element;
        locationUri = soapAddress.getLocationURI();
      } else if (SOAPConstants.Q_ELEM_SOAP_ADDRESS.equals(element.getElementType())) {
        SOAPAddress soapAddress = (SOAPAddress) element;
        locationUri = soapAddress.getLocationURI();
      }
      // An address element without a location URI does not end the scan, so a later address can
      // still supply the URL.
      if (locationUri != null) {
        return URLUtil.createURL(locationUri);
      }
    }
    return null;
  }

  private Definition getDefinition(String fileName) throws WSDLException {
    WSDLReader reader = new WSDLReaderImpl();
    // The argument is passed to readWSDL as the document URI. Read and parse failures reach the
    // caller as WSDLException.
    return reader.readWSDL(fileName);
  }
}
