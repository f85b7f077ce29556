package com.cybozu.remote.client.util.wsdl;

import java.util.ArrayList;
import java.util.List;

/**
 * WSDLに記載されたサービスのWrapperクラスです。
 *
 */
public class WsdlService {
  /** サービス名 */
  private String name;

  /** サービスポートのリスト */
  private List<WsdlServicePort>servicePorts;

  /**
   * コンストラクタです。
   * @param name サービス名
   * @param servicePorts サービスポートのリスト
   */
  public WsdlService(String name, List<WsdlServicePort>servicePorts) {
    this.name = name;
    this.servicePorts = servicePorts;
  }

  /**
   * サービス名を取得します。
   * @return サービス名
   */
  public String getName() {
    return name;
  }

  /**
   * WSDLに定義されたサービスポートのリストを取得します。
   * サービスポートは以下のような定義になっています。
   * <wsdl:service name="ktServices">
   *   <wsdl:port binding="tns:ktServicesSoapBinding" name="ktServices">
   *     <soap:address location="http://service.example/path/to/Service"/>
   *   </wsdl:port>
   * </wsdl:service>
   * @return サービスポートのリスト
   */
  public List<WsdlServicePort> getServicePorts() {
    return servicePorts;
  }

  /**
   * サービスポートから特定ロケーション（パス&クエリ）のリストを取得します。
   * @return ロケーションのリスト
   */
  public List<String> getLocationPathList() {
    List<String> locations = new ArrayList<>();
    for (WsdlServicePort p : servicePorts) {
      locations.add(p.getLocationPath());
    }
    return locations;
  }
}
