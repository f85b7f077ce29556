/*
 * Declares storage access for license records: persisting one, removing every record, fetching one
 * record for a license type, and listing all records.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.common.constant.LicenseType;

import java.util.List;

public interface LicenseLogic {

  /**
   * 永続化。
   */
  void update(LicenseEntity entity);

  /**
   * 全件削除
   */
  void deleteAll();

  /**
   * クエリ実行。
   */
  LicenseEntity getByLicenseType(LicenseType licenseType);

  /**
   * クエリ実行。
   */
  List<LicenseEntity> findAll();
}
