/*
 * Read-only view of one license record: remote id, license type, payment type and plan ids,
 * quantity, start and expire dates, and an invalid flag.
 */
package com.cybozu.remote.common.license;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * ライセンスインターフェース:
 */
public interface ILicense {

    Long getLicenseId();

    int getRemoteId();

    int getLicenseTypeId();

    int getPaymentTypeId();

    int getPlanId();

    BigDecimal getLicenseNum();

    Date getStartDate();

    Date getExpireDate();

    boolean getInvalidFlg();
}
