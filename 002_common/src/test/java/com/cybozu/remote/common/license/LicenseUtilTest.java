/*
 * Checks the expiry and third-party rules of LicenseUtil, and lookup through LicenseManager, using
 * a record that implements ILicense. Its type, plan and payment come from enums, while the
 * remaining getters return fixed values. The dates are taken once from the local clock, as today
 * and as the day before. LicenseManager is static, so its test initializes it before filling it.
 */
package com.cybozu.remote.common.license;

import static org.assertj.core.api.Assertions.assertThat;

import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PaymentType;
import com.cybozu.remote.common.constant.PlanType;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseUtilTest {

    private static final Date TODAY = Date.valueOf(LocalDate.now());
    private static final Date YESTERDAY = Date.valueOf(LocalDate.now().minusDays(1));

    /**
     * Every instance shares remote id 1234567, so lookups by that id see all registered licenses.
     */
    record License(LicenseType type, PlanType plan, PaymentType payment, Date expireDate, boolean invalid)
            implements ILicense {
        public Date getExpireDate() { return expireDate; }
        public boolean getInvalidFlg() { return invalid; }
        public Long getLicenseId() { return 1L; }
        public int getRemoteId() { return 1234567; }
        public int getLicenseTypeId() { return type.getId(); }
        public int getPaymentTypeId() { return payment.getId(); }
        public int getPlanId() { return plan.getId(); }
        public BigDecimal getLicenseNum() { return BigDecimal.TEN; }
        public Date getStartDate() { return YESTERDAY; }
    }

    /**
     * A yearly remote license that is not flagged invalid, with a chosen plan and expiry date.
     */
    private static License remote(PlanType plan, Date expireDate) {
        return new License(LicenseType.REMOTE, plan, PaymentType.YEARLY, expireDate, false);
    }

    private static License thirdParty(Date expireDate) {
        return new License(LicenseType.THIRDPARTY, PlanType.STANDARD, PaymentType.YEARLY, expireDate, false);
    }

    @Test
    void yearlyLicenseIsValidUntilTheEndOfItsExpireDate() {
        // An expiry date of today still counts as valid, so a license expires only after its date
        // has passed. A null expiry date never expires.
        assertThat(LicenseUtil.isExpired(remote(PlanType.STANDARD, TODAY))).isFalse();
        assertThat(LicenseUtil.isExpired(remote(PlanType.STANDARD, YESTERDAY))).isTrue();
        assertThat(LicenseUtil.isExpired(remote(PlanType.STANDARD, null))).isFalse();
        // A null license counts as expired. The invalid flag expires a license even when its date
        // is today.
        assertThat(LicenseUtil.isExpired((ILicense) null)).isTrue();
        assertThat(LicenseUtil.isExpired(
                new License(LicenseType.REMOTE, PlanType.STANDARD, PaymentType.YEARLY, TODAY, true))).isTrue();
        // A perpetual license ignores a past expiry date.
        assertThat(LicenseUtil.isExpired(
                new License(LicenseType.REMOTE, PlanType.STANDARD, PaymentType.PERPETUAL, YESTERDAY, false))).isFalse();
        // In the list form, one unexpired license is enough, even when the remote license has
        // expired.
        assertThat(LicenseUtil.isExpired(List.of(remote(PlanType.STANDARD, YESTERDAY), thirdParty(TODAY)))).isFalse();
    }

    @Test
    void thirdPartyNeedsValidRemoteAndPremiumOrThirdPartyLicense() {
        // Premium alone allows third-party use. Standard needs an unexpired third-party license as
        // well. A third-party license without a remote license is not enough, and a null list
        // gives false.
        assertThat(LicenseUtil.isUsableThirdParty(List.of(remote(PlanType.PREMIUM, TODAY)))).isTrue();
        assertThat(LicenseUtil.isUsableThirdParty(List.of(remote(PlanType.STANDARD, TODAY)))).isFalse();
        assertThat(LicenseUtil.isUsableThirdParty(List.of(remote(PlanType.STANDARD, TODAY), thirdParty(TODAY)))).isTrue();
        assertThat(LicenseUtil.isUsableThirdParty(List.of(remote(PlanType.STANDARD, TODAY), thirdParty(YESTERDAY)))).isFalse();
        assertThat(LicenseUtil.isUsableThirdParty(List.of(remote(PlanType.PREMIUM, YESTERDAY)))).isFalse();
        assertThat(LicenseUtil.isUsableThirdParty(List.of(thirdParty(TODAY)))).isFalse();
        assertThat(LicenseUtil.isUsableThirdParty(null)).isFalse();
    }

    @Test
    void managerLooksUpLicensesByRemoteIdInLicenseTypeOrder() {
        // The manager state is static, so the test sets it up before registering licenses.
        LicenseManager.initialize(4);
        License thirdParty = thirdParty(TODAY);
        License remote = remote(PlanType.STANDARD, TODAY);
        LicenseManager.putAll(List.of(thirdParty, remote));

        // A typed lookup takes the id with an R prefix. A type that was never registered gives
        // null.
        assertThat(LicenseManager.lookup("R1234567", LicenseType.REMOTE)).isSameAs(remote);
        assertThat(LicenseManager.lookup("R1234567", LicenseType.MOBILE)).isNull();
        // The bare id returns every license, with REMOTE ahead of THIRDPARTY even though they were
        // put in the opposite order.
        assertThat(LicenseManager.lookup("1234567")).containsExactly(remote, thirdParty);
    }
}
