/*
 * Decides whether licenses have expired, decides whether third-party integration is usable, and
 * writes a license set as an XML-RPC methodResponse string. The expiry checks nest: the collection
 * check asks each license in turn, and a yearly license defers to the date check, which keeps the
 * whole expire day valid. isUsableThirdParty finds the REMOTE and THIRDPARTY licenses with
 * getLicenseTypeOf and calls the date check on them directly. The *_KEY constants are the member
 * names used in the XML struct. Request is a small adapter that reads headers from an arbitrary
 * request object.
 */
package com.cybozu.remote.common.license;

import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PaymentType;
import com.cybozu.remote.common.constant.PlanType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ライセンス関連ユーティリティクラス. <br>
 */
public class LicenseUtil {
    private static Logger log = LoggerFactory.getLogger(LicenseUtil.class);

    public final static String REMOTE_ID_KEY       = "remote_id";
    public final static String MAGIC_WORD_KEY      = "magic_word";
    public final static String LICENSE_LIST_KEY    = "license_list";
    public final static String LICENSE_TYPE_ID_KEY = "license_type_id";
    public final static String PAYMENT_TYPE_ID_KEY = "payment_type_id";
    public final static String PLAN_ID_KEY         = "plan_id";
    public final static String LICENSE_NUM_KEY     = "license_num";
    public final static String START_DATE_KEY      = "start_date";
    public final static String EXPIRE_DATE_KEY     = "expire_date";

    /**
     * Writes dates as a four-digit year followed by a two-digit month and a two-digit day, with no
     * separators, for the start_date and expire_date members.
     */
    public final static DateFormat LICENSE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    /**
     * 引数で渡された複数のライセンスがすべて失効しているかをチェックします
     *
     * @param licenses
     *            ライセンスコレクション
     * @return ライセンスコレクションがすべて失効している場合 true
     */
    public static boolean isExpired(Collection<? extends ILicense> licenses) {
        // Stops at the first license still in force. An empty collection never enters the loop, so
        // it counts as all expired and returns true.
        for (ILicense license : licenses) {
            if (!isExpired(license)) {
                return false;
            }
        }
        return true;
    }

    /**
     * ライセンスが失効しているかをチェックします.
     *
     * @param license
     *            ライセンス
     * @return 失効している場合 true
     */
    public static boolean isExpired(ILicense license) {
        // A missing license counts as expired, and the invalid flag overrides any date.
        if (license == null) {
            return true;
        }

        if (license.getInvalidFlg()) {
            return true;
        }

        // Only YEARLY payment carries date-based expiry. A license with any other payment type is
        // never expired unless it is flagged invalid.
        PaymentType paymentType = PaymentType.find(license.getPaymentTypeId());
        if (PaymentType.YEARLY == paymentType) {
            Date expireDate = license.getExpireDate();

            if (expireDate == null) {
                // 契約開始だが、失効日が未指定。
                return false;
            }

            return isExpired(expireDate);
        }

        return false;
    }

    /**
     * ライセンス失効日を比較し、現在の日時が失効日を経過しているかをチェックします.
     *
     * @param expireDate
     *            失効日
     * @return 失効日を経過している場合 true
     */
    public static boolean isExpired(Date expireDate) {
        // 失効日の日満了の 23:59:59 までは利用可能とするため、失効日に 日満了 の時刻をセットし、比較する
        Calendar expireCal = Calendar.getInstance();
        // The calendar uses the default time zone, and the date part is kept while the time is
        // moved to 23:59:59. For example, at noon on the expire day the limit is still ahead, so
        // the result is false. Just after midnight on the next day the limit has passed, so the
        // result is true.
        expireCal.setTime(expireDate);
        expireCal.set(Calendar.HOUR_OF_DAY, 23);
        expireCal.set(Calendar.MINUTE, 59);
        expireCal.set(Calendar.SECOND, 59);

        // The comparison is strict, so the license counts as expired only once the current time is
        // later than that limit.
        return expireCal.getTimeInMillis() < System.currentTimeMillis();
    }

    /**
     * リモートIDとライセンスコレクションを受け、使用権ライセンス情報を返します
     *
     * @param remoteId リモートID
     * @param magicWord マジックワード
     * @param licenses ライセンスコレクション
     * @return XMLパッケージデータのシリアライズ
     */
    public static String serialize(String remoteId, String magicWord, Collection<? extends ILicense> licenses) {
        // Null or empty input yields an empty string, not an XML document with an empty array.
        if (licenses == null || licenses.isEmpty()) {
            return "";
        }

        String charset = "UTF-8";
        StringBuffer buf = new StringBuffer();

        // The charset appears only in the XML declaration. The caller must encode the returned
        // String as UTF-8 for the declaration to hold.
        buf.append("<?xml version=\"1.0\" encoding=\"" + charset + "\"?>");
        buf.append("<methodResponse>");
        buf.append("<params>");
        buf.append(  "<param>");
        buf.append(    "<value>");
        buf.append(      "<struct>");
        buf.append(        "<member>");
        buf.append(         "<name>" + REMOTE_ID_KEY + "</name>");
        // The remote id and magic word are escaped with XML 1.0 rules so that characters such as <
        // or & do not break the markup. The numeric fields below are written without escaping.
        buf.append(         "<value><string>" + StringEscapeUtils.escapeXml10(remoteId) + "</string></value>");
        buf.append(        "</member>");
        buf.append(        "<member>");
        buf.append(            "<name>" + MAGIC_WORD_KEY + "</name>");
        buf.append(            "<value><string>" + StringEscapeUtils.escapeXml10(magicWord) + "</string></value>");
        buf.append(        "</member>");
        buf.append(        "<member>");
        buf.append(          "<name>" + LICENSE_LIST_KEY + "</name>");
        buf.append(          "<value>");
        buf.append(            "<array>");
        buf.append(              "<data>");

        // Each license becomes one struct inside the array, in the collection's iteration order.
        for (ILicense license : licenses) {
            try {
                buf.append(              "<value>");
                buf.append(                "<struct>");
                buf.append(                  "<member>");
                buf.append(                    "<name>" + LICENSE_TYPE_ID_KEY + "</name>");
                buf.append(                    "<value><int>" + license.getLicenseTypeId() + "</int></value>");
                buf.append(                  "</member>");
                buf.append(                  "<member>");
                buf.append(                    "<name>" + PAYMENT_TYPE_ID_KEY + "</name>");
                buf.append(                    "<value><int>" + license.getPaymentTypeId() + "</int></value>");
                buf.append(                  "</member>");
                buf.append(                  "<member>");
                buf.append(                    "<name>" + PLAN_ID_KEY + "</name>");
                buf.append(                    "<value><int>" + license.getPlanId() + "</int></value>");
                buf.append(                  "</member>");
                buf.append(                  "<member>");
                buf.append(                    "<name>" + LICENSE_NUM_KEY + "</name>");
                // The license number is a BigDecimal and is written through its string form.
                buf.append(                    "<value><int>" + license.getLicenseNum() + "</int></value>");
                buf.append(                  "</member>");

                // start_date and expire_date are left out when null, so readers of this XML must
                // treat both members as optional.
                java.sql.Date startDate = license.getStartDate();
                if (startDate != null) {
                    buf.append(            "<member>");
                    buf.append(              "<name>" + START_DATE_KEY + "</name>");
                    buf.append(              "<value><string>" + LICENSE_DATE_FORMAT.format(startDate) + "</string></value>");
                    buf.append(            "</member>");
                }

                java.sql.Date expireDate = license.getExpireDate();
                if (expireDate != null) {
                    buf.append(            "<member>");
                    buf.append(              "<name>" + EXPIRE_DATE_KEY + "</name>");
                    buf.append(              "<value><string>" + LICENSE_DATE_FORMAT.format(expireDate) + "</string></value>");
                    buf.append(            "</member>");
                }

                buf.append(                "</struct>");
                buf.append(              "</value>");
            } catch (Exception e) {
                log.warn("error in serializing license of " + license.getRemoteId()
                                + " type=" + license.getLicenseTypeId(), e);
            }
        }

        buf.append(              "</data>");
        buf.append(            "</array>");
        buf.append(          "</value>");
        buf.append(        "</member>");
        buf.append(      "</struct>");
        buf.append(    "</value>");
        buf.append(  "</param>");
        buf.append("</params>");
        buf.append("</methodResponse>");

        return buf.toString();
    }

    /**
     * サードパーティ連携が利用可能かどうかを取得します<br>
     * REMOTE ライセンスが有効で, プレミアムプランであるか THIRDPARTY ライセンスが有効な場合に true。ライセンスが未指定の場合は false
     *
     * @param lics
     *            ライセンスコレクション
     * @return 利用可能なら true
     */
    public static boolean isUsableThirdParty(Collection<? extends ILicense> lics) {
        // Missing input means not usable.
        if (lics == null) {
            return false;
        }

        // REMOTEライセンスの状態で判断
        ILicense remoteLicense = getLicenseTypeOf(lics, LicenseType.REMOTE);
        if (remoteLicense == null) {
            return false;
        }

        // Only the REMOTE license's expire date is checked here, using the day-end comparison. Its
        // invalid flag and payment type are not considered.
        if (isExpired(remoteLicense.getExpireDate())) {
            return false;
        }

        // An unexpired REMOTE license on the premium plan is enough, and THIRDPARTY is not
        // consulted.
        PlanType planType = PlanType.find(remoteLicense.getPlanId());

        // プレミアムライセンスである場合は常に true
        if (PlanType.PREMIUM.equals(planType)) {
            return true;
        }

        // THIRDPARTYライセンスの状態で判断
        ILicense thirdPartyLicense = getLicenseTypeOf(lics, LicenseType.THIRDPARTY);
        // On any other plan, a THIRDPARTY license must exist, and its expire date must not have
        // passed.
        if (thirdPartyLicense == null) {
            return false;
        }

        if (isExpired(thirdPartyLicense.getExpireDate())) {
            return false;
        }

        return true;
    }

    /**
     * Returns the first license whose type id maps to the requested type, in iteration order. Any
     * later license of the same type is ignored.
     */
    private static ILicense getLicenseTypeOf(
            Collection<? extends ILicense> licenses,
            LicenseType licenseType) {
        if (licenses == null || licenseType == null) {
            return null;
        }

        for (ILicense license : licenses) {
            if (licenseType.equals(LicenseType.find(license.getLicenseTypeId()))) {
                return license;
            }
        }

        return null;
    }

    /**
     * Wraps a request object of any type. getHeader(key) passes the stored object to the
     * subclass's getHeader(requestObj, key), so each subclass supplies the header lookup for its
     * own request type.
     */
    public static abstract class Request<T> {
        T obj;
        public Request(T requestObj) {
            obj = requestObj;
        }
        public String getHeader(String key) {
            return getHeader(obj, key);
        }

        public abstract String getHeader(T requestObj, String key);
    }
}
