package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileSimEntity;

import java.math.BigDecimal;
import java.util.List;

public interface MobileSimLogic {

  void insert(MobileSimEntity mobileSim);

  void update(MobileSimEntity mobileSim);

  MobileSimEntity getByTel(String tel);

  List<MobileSimEntity> search(String word);

  /**
   * ID条件のSIM/携帯電話クエリ結果を返却する。
   * 
   * @param id SIM/携帯電話ID
   * @return 該当インスタンス or null
   */
  MobileSimEntity getById(BigDecimal id);

  /**
   * SIM/携帯電話削除時に呼び出す。
   * 
   * @param id SIM/携帯電話ID
   */
  void delete(BigDecimal id);

  List<MobileSimEntity> getAll();
}
