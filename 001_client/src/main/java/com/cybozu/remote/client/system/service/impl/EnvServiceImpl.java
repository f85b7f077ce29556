/*
 * Builds a localized plain-text report of the client environment, its licenses and the connected
 * products. buildEnvInfo creates a fresh ClientEnv and fills one StringBuilder in a fixed order:
 * general environment, then the remote service section, then the mobile service section. Each line
 * is a label from the resource bundle, followed by a value and a CRLF, written through the two
 * append helpers. The remote and mobile sections are skipped entirely when the matching license is
 * absent. Trailing line breaks are stripped at the end, so the blank lines each section adds never
 * show at the end of the report.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.ResourceBundleContainer;
import com.cybozu.remote.client.env.ClientEnv;
import com.cybozu.remote.client.env.ClientEnvCreator;
import com.cybozu.remote.client.env.MobileProduct;
import com.cybozu.remote.client.env.Product;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.constant.Locale;
import com.cybozu.remote.client.system.dto.LicenseDto;
import com.cybozu.remote.client.system.service.EnvService;
import com.cybozu.remote.client.system.service.LicenseService;
import com.cybozu.remote.common.constant.PlanType;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnvServiceImpl implements EnvService {

    /**
     * Every report line ends with this CRLF, and removeEndOfLineBreak trims only repeats of this
     * exact sequence, so changing it also changes what gets trimmed.
     */
    public static final String LINE_BREAK = "\r\n";
    /**
     * Written both above and below each service heading to frame it.
     */
    private static final String HR = "===================================================";

    @Autowired
    private ResourceBundleContainer resourceBundleContainer;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private RelayClientConfig relayClientConfig;

    @Autowired
    private ClientEnvCreator clientEnvCreator;

    @Override
    public String buildEnvInfo(Locale locale) {

        // A new ClientEnv is created on every call, so each report reflects current values rather
        // than a cached snapshot.
        ClientEnv clientEnv = clientEnvCreator.create();
        StringBuilder result = new StringBuilder();
        // The locale is converted once to java.util.Locale; the same value drives both the message
        // lookups and the date pattern chosen in formatDate.
        appendEnvironmentInfo(clientEnv, result, locale.getStandardLocale());
        appendRemoteServiceInfo(clientEnv, result, locale.getStandardLocale());
        appendMobileServiceInfo(clientEnv.getMobileProduct(), result, locale.getStandardLocale());

        return removeEndOfLineBreak(result.toString());
    }

    /**
     * Groups of lines are separated by single blank lines. The use-proxy flag comes from
     * clientEnv, while the proxy host and port come from relayClientConfig, so the two can
     * disagree.
     */
    private void appendEnvironmentInfo(ClientEnv clientEnv, StringBuilder result, java.util.Locale locale) {
        append(resourceBundleContainer.getMessage("env.relay_client_version", locale), RemoteEnv.RELAY_CLIENT_VERSION, result);
        append(resourceBundleContainer.getMessage("env.install_dir", locale), RemoteEnv.getProjectHome(), result);
        append(resourceBundleContainer.getMessage("env.os", locale), clientEnv.getOs().getName(), result);
        result.append(LINE_BREAK);
        append(resourceBundleContainer.getMessage("env.proxy", locale), resourceBundleContainer.getMessage(clientEnv.isUseProxy() ? "env.proxy.use" : "env.proxy.no_use", locale), result);
        append(resourceBundleContainer.getMessage("env.proxy.host", locale), Strings.nullToEmpty(relayClientConfig.getProxyHost()), result);
        // A null host or port becomes an empty value rather than the text "null".
        append(resourceBundleContainer.getMessage("env.proxy.port", locale), relayClientConfig.getProxyPort() != null ? String.valueOf(relayClientConfig.getProxyPort()) : "", result);
        result.append(LINE_BREAK);
        append(resourceBundleContainer.getMessage("env.remote_id", locale), Strings.nullToEmpty(clientEnv.getRemoteId()), result);
        result.append(LINE_BREAK);
        // The expiry instant is turned into a date in the JVM default time zone, so the day shown
        // depends on that zone. For example, an instant at 23:30 UTC shows as the next day in a
        // UTC+9 zone.
        append(resourceBundleContainer.getMessage("env.remote_expire", locale), clientEnv.getCertificateExpire() != null ? formatDate(LocalDateTime.ofInstant(clientEnv.getCertificateExpire().toInstant(), ZoneId.systemDefault()).toLocalDate(), locale) : "", result);
        result.append(LINE_BREAK);
        result.append(LINE_BREAK);
    }

    /**
     * The remote license is looked up here and again inside appendLicenseInfo, which relies on the
     * second lookup also returning non-null.
     */
    private void appendRemoteServiceInfo(ClientEnv clientEnv, StringBuilder result, java.util.Locale locale) {
        if (licenseService.getRemoteLicense() == null) {
            return;
        }
        append(HR, result);
        append(resourceBundleContainer.getMessage("env.service_name.remote", locale), result);
        append(HR, result);
        appendLicenseInfo(result, locale);
        result.append(LINE_BREAK);
        // One block per product, in the order getProducts returns them.
        for (Product product : clientEnv.getProducts()) {
            appendProductInfo(product, result, locale);
        }
        result.append(LINE_BREAK);
    }

    /**
     * Only PlanType.TRIAL is labelled trial; every other plan type, including null, is labelled
     * purchased. A date line is left out when its date is null, rather than printed empty.
     */
    private void appendLicenseInfo(StringBuilder result, java.util.Locale locale) {
        LicenseDto remoteLicense = licenseService.getRemoteLicense();
        PlanType remotePlanType = remoteLicense.getPlanType();
        append(resourceBundleContainer.getMessage("env.plan_name", locale), resourceBundleContainer.getMessage(remotePlanType == PlanType.TRIAL ? "env.plan_type.trial" : "env.plan_type.purchased", locale), result);
        append(resourceBundleContainer.getMessage("env.user_num", locale), String.valueOf(remoteLicense.getLicenseNum()), result);
        if (remoteLicense.getStartDate() != null) {
            append(resourceBundleContainer.getMessage("env.start_date", locale), formatDate(remoteLicense.getStartDate(), locale), result);
        }
        if (remoteLicense.getExpireDate() != null) {
            append(resourceBundleContainer.getMessage("env.expire_date", locale), formatDate(remoteLicense.getExpireDate(), locale), result);
        }

        // The certificate subsection follows a blank line and appears only when a certificate
        // license exists. A trial certificate gets the trial label in parentheses after its
        // heading.
        LicenseDto certificateLicense = licenseService.getCertificateLicense();
        if (certificateLicense != null) {
            result.append(LINE_BREAK);
            PlanType certificatePlanType = certificateLicense.getPlanType();
            String plan = "";
            if (PlanType.TRIAL == certificatePlanType) {
                plan = "(" + resourceBundleContainer.getMessage("env.plan_type.trial", locale) + ")";
            }
            append(resourceBundleContainer.getMessage("env.service_name.certificate", locale) + plan, result);
            if (certificateLicense.getStartDate() != null) {
                append(resourceBundleContainer.getMessage("env.start_date", locale), formatDate(certificateLicense.getStartDate(), locale), result);
            }
            if (certificateLicense.getExpireDate() != null) {
                append(resourceBundleContainer.getMessage("env.expire_date", locale), formatDate(certificateLicense.getExpireDate(), locale), result);
            }
        }
    }

    /**
     * The heading is the name and version in 【】, with null parts shown as empty. API URL and
     * version go straight into string concatenation, so a null value prints as "null". Lists are
     * comma-joined; for example, locales [ja, en] give "ja,en".
     */
    private void appendProductInfo(Product product, StringBuilder result, java.util.Locale locale) {
        append("【" + Strings.nullToEmpty(product.getName()) + " " + Strings.nullToEmpty(product.getVersion()) + "】", result);
        append(resourceBundleContainer.getMessage("env.api_url", locale), product.getApiUrl(), result);
        append(resourceBundleContainer.getMessage("env.api_version", locale), product.getApiVersion(), result);
        // Paths are listed only for products that are not third party, one " - " line each.
        if (!product.isThirdParty()) {
            for (String path: product.getPaths()) {
                append(" - " + path, result);
            }
        }
        result.append(LINE_BREAK);
        append(resourceBundleContainer.getMessage("env.charset", locale), product.getCharset(), result);
        append(resourceBundleContainer.getMessage("env.current_locale", locale), product.getCurrentLocale(), result);
        append(resourceBundleContainer.getMessage("env.locale_list", locale), Joiner.on(",").join(product.getLocales()), result);
        append(resourceBundleContainer.getMessage("env.doc_root", locale), Joiner.on(",").join(product.getDocumentRoots()), result);
        append(resourceBundleContainer.getMessage("env.extension_list", locale), Joiner.on(",").join(product.getExtensions()), result);
        append(resourceBundleContainer.getMessage("env.user_count", locale), String.valueOf(product.getUserCount()), result);
        result.append(LINE_BREAK);
    }

    /**
     * License lines are written whenever a mobile license exists. The product block is added only
     * when the mobile product is present and has a non-empty name. Unlike desktop products, every
     * nullable string here goes through nullToEmpty.
     */
    private void appendMobileServiceInfo(MobileProduct mobileProduct, StringBuilder result, java.util.Locale locale) {
        LicenseDto mobileLicense = licenseService.getMobileLicense();
        if (mobileLicense == null) {
            return;
        }
        append(HR, result);
        append(resourceBundleContainer.getMessage("env.service_name.mobile", locale), result);
        append(HR, result);
        append(resourceBundleContainer.getMessage("env.user_num", locale), String.valueOf(mobileLicense.getLicenseNum()), result);
        if (mobileLicense.getStartDate() != null) {
            append(resourceBundleContainer.getMessage("env.start_date", locale), formatDate(mobileLicense.getStartDate(), locale), result);
        }
        if (mobileLicense.getExpireDate() != null) {
            append(resourceBundleContainer.getMessage("env.expire_date", locale), formatDate(mobileLicense.getExpireDate(), locale), result);
        }
        result.append(LINE_BREAK);
        // Returning early leaves a single line break after the license lines; any trailing breaks
        // are trimmed later in buildEnvInfo.
        if (mobileProduct == null || Strings.isNullOrEmpty(mobileProduct.getName())) {
            return;
        }
        append("【" + mobileProduct.getName() + " " + Strings.nullToEmpty(mobileProduct.getVersion()) + "】", result);
        append(resourceBundleContainer.getMessage("env.api_url", locale), Strings.nullToEmpty(mobileProduct.getApiUrl()), result);
        append(resourceBundleContainer.getMessage("env.api_version", locale), Strings.nullToEmpty(mobileProduct.getApiVersion()), result);
        result.append(LINE_BREAK);
        append(resourceBundleContainer.getMessage("env.charset", locale), Strings.nullToEmpty(mobileProduct.getCharset()), result);
        append(resourceBundleContainer.getMessage("env.current_locale", locale), Strings.nullToEmpty(mobileProduct.getCurrentLocale()), result);
        append(resourceBundleContainer.getMessage("env.locale_list", locale), Joiner.on(",").join(mobileProduct.getLocales()), result);
        append(resourceBundleContainer.getMessage("env.user_count", locale), String.valueOf(mobileProduct.getUserCount()), result);
        result.append(LINE_BREAK);
        result.append(LINE_BREAK);
    }

    /**
     * The pattern is read from the bundle for the given locale on each call, so each locale can
     * format dates differently. A null date gives an empty string.
     */
    private String formatDate(LocalDate target, java.util.Locale locale) {
        if (target == null) {
            return "";
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(resourceBundleContainer.getMessage("env.date_format", locale));
        return target.format(formatter);
    }

    /**
     * Strips every trailing CRLF, not just one; for example "a\r\n\r\n" becomes "a". A lone "\n"
     * or "\r" at the end is left in place, and null or empty input returns "".
     */
    private String removeEndOfLineBreak(String result) {
        if (Strings.isNullOrEmpty(result)) {
            return "";
        }
        while (result.endsWith(LINE_BREAK)) {
            result = result.substring(0, result.length() - LINE_BREAK.length());
        }
        return result;
    }

    /**
     * Formats a labelled line as "label: value".
     */
    private void append(String name, String value, StringBuilder result) {
        append(name + ": " + value, result);
    }

    private void append(String str, StringBuilder result) {
        result.append(str).append(LINE_BREAK);
    }

}
