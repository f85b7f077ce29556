/*
 * Declares storage access for portal product URL records, looked up by browser type, product URL
 * id or product id, and saved one at a time.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.PortalProductUrlEntity;
import com.cybozu.remote.client.db.entity.ProductUrlEntity;

import java.math.BigDecimal;
import java.util.List;

public interface PortalProductUrlLogic {

  List<PortalProductUrlEntity> getListByBrowserType(BigDecimal browserType);

  PortalProductUrlEntity getByProductUrlId(BigDecimal productUrlId);

  PortalProductUrlEntity getByProductId(BigDecimal productId);

  void save(PortalProductUrlEntity entity);

  /**
   * Unlike save, this takes a list of ProductUrlEntity rather than portal entities.
   */
  void update(List<ProductUrlEntity> productUrlList);
}
