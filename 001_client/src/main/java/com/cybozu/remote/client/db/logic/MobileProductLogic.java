/*
 * Declares mobile product storage: a count, user counts keyed by BigDecimal id, fetching and
 * saving one entity, and a delete that takes no argument.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileProductEntity;

import java.math.BigDecimal;
import java.util.Map;

public interface MobileProductLogic {

  int getCount();

  Map<BigDecimal, Integer> getUserCountOfEachProduct();

  MobileProductEntity getMobileProduct();

  void save(MobileProductEntity mobileProduct);

  void delete();
}
