/*
 * Requests trial and personal certificates from the license server by posting form-encoded
 * parameters and reading named members from the XML-RPC style reply. Both public methods go
 * through post(), which builds the request, fetches a proxy-aware HttpClient bean on every call,
 * and rejects non-2xx statuses and fault replies before returning the parsed member map.
 * getMember() then pulls each required value and turns a missing, non-string or empty one into an
 * IOException. The target URLs come from the injected properties, and the remote ID and magic word
 * come from the relay client config.
 */
package com.cybozu.remote.client.system.license;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.RemoteEnv;
import com.cybozu.remote.client.config.AppConfig;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.dto.PersonalCertificateResponseDto;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.client.util.xml.XMLParser;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.http.HttpClient;
import com.cybozu.remote.common.util.SpringUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ライセンスサーバーに試用証明書・個人証明書の発行を依頼するクライアントです.<br>
 * <ul>
 * <li>リクエスト: 設定値 DownloadCertUrl(試用) / IssuePersonalCertUrl(個人)へ,
 * application/x-www-form-urlencoded(UTF-8)のPOST. プロキシの設定に従います.</li>
 * <li>レスポンス: XML-RPC形式(methodResponse/params/param/value/struct)の各メンバーの値.</li>
 * <li>2xx以外のステータス, fault, 必要なメンバーの欠落はすべて例外とします.</li>
 * </ul>
 */
@Component
public class LicenseAPIClient {

    /**
     * Source of the two target URLs, DOWNLOAD_CERT_URL and ISSUE_PERSONAL_CERT_URL.
     */
    @Autowired
    private RelayClientProperties properties;

    /**
     * Supplies the remote ID and magic word that identify this service when a personal certificate
     * is requested.
     */
    @Autowired
    private RelayClientConfig relayClientConfig;

    /**
     * 試用の証明書アーカイブを発行します.
     * <p>送信: client_id / 受信: archive(Base64エンコードされた証明書アーカイブ)</p>
     *
     * @return 発行された証明書アーカイブ
     * @throws IOException        通信の失敗, 発行を拒否された場合
     * @throws XMLStreamException レスポンスの解析に失敗した場合
     */
    public TrialCertificateResponse issueTrialCertificate() throws IOException, XMLStreamException {
        // Sends only the client ID; the reply must contain a non-empty archive string, or
        // getMember throws before any response object is built.
        Map<String, Object> result = post(properties.DOWNLOAD_CERT_URL,
                ImmutableMap.of("client_id", RemoteEnv.CLIENT_ID));
        return new TrialCertificateResponse(getMember(result, "archive"));
    }

    /**
     * このRemoteサービスの個人証明書を発行します.
     * <p>送信: remote_id, magic_word, friendly_name /
     * 受信: uuid, access_key, magic_word, certificate_password, certificate(Base64エンコードされたPKCS#12)</p>
     *
     * @param friendlyName フレンドリ名
     * @return 発行された個人証明書
     * @throws IOException        通信の失敗, 発行を拒否された場合
     * @throws XMLStreamException レスポンスの解析に失敗した場合
     */
    public PersonalCertificateResponseDto issuePersonalCertificate(String friendlyName)
            throws IOException, XMLStreamException {
        // Null credentials or a null name are sent as empty strings, because ImmutableMap.of
        // rejects null values.
        Map<String, Object> result = post(properties.ISSUE_PERSONAL_CERT_URL, ImmutableMap.of(
                "remote_id", Strings.nullToEmpty(relayClientConfig.getRemoteId()),
                "magic_word", Strings.nullToEmpty(relayClientConfig.getMagicWord()),
                "friendly_name", Strings.nullToEmpty(friendlyName)));

        PersonalCertificateResponseDto dto = new PersonalCertificateResponseDto();
        // All five members are required; the first one missing aborts with an IOException, so a
        // partially filled DTO is never returned.
        dto.setUuid(getMember(result, "uuid"));
        dto.setAccessKey(getMember(result, "access_key"));
        dto.setMagicWord(getMember(result, "magic_word"));
        dto.setCertificatePassword(getMember(result, "certificate_password"));
        dto.setBase64EncodedCertificate(getMember(result, "certificate"));
        return dto;
    }

    /**
     * Shared transport for both issue calls; it returns the flat member map only after checking
     * both the status and the fault members.
     */
    private Map<String, Object> post(String url, Map<String, String> params) throws IOException, XMLStreamException {
        CybozuHttpRequest request = new CybozuHttpRequest(url);
        request.setMethodName("POST");
        request.setContentCharset(StandardCharsets.UTF_8.name());
        // Joins entries as key=value pairs separated by '&' in the map's insertion order,
        // URL-encoding only the values in UTF-8; for example, two entries give k1=v1&k2=v2.
        request.setRequestBody(Joiner.on('&').withKeyValueSeparator('=').join(
                Maps.transformValues(params, value -> StringUtil.urlEncode(value, StandardCharsets.UTF_8.name()))));

        // プロキシの設定を反映するため毎回取得する
        HttpClient httpClient = (HttpClient) SpringUtil.getBean(AppConfig.HTTPCLIENT_WITH_PROXY);
        // Runs through the proxy-configured client bean looked up just above.
        CybozuHttpResponse response = httpClient.execute(request);
        // Refusals surface as an IOException carrying the status line and URL, the same exception
        // type as a transport failure.
        if (!response.isStatusSuccess()) {
            throw new IOException("license API refused: " + response.getStatusLine() + " " + url);
        }

        // Decodes the body with the charset the response declares, not a fixed UTF-8.
        Map<String, Object> result =
                XMLParser.getInstance().parseXML(response.getResponseBodyAsStream(), response.getContentCharset());
        // A fault can arrive with a 2xx status, so the parsed map is checked for faultCode as
        // well; a missing faultString is printed as "null".
        if (result.get("faultCode") != null) {
            throw new IOException("license API fault: " + result.get("faultCode") + " " + result.get("faultString"));
        }
        return result;
    }

    /**
     * Gets a required member as a non-empty String or fails.
     */
    private String getMember(Map<String, Object> result, String name) throws IOException {
        Object value = result.get(name);
        // Treats an absent key, a non-string value such as a nested structure, and an empty string
        // all as a missing member.
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IOException("license API response has no member: " + name);
        }
        return (String) value;
    }

    /**
     * 試用証明書の発行結果です.
     */
    public static class TrialCertificateResponse {

        /**
         * The archive string exactly as received; it is not decoded here.
         */
        private final String base64EncodedArchive;

        public TrialCertificateResponse(String base64EncodedArchive) {
            this.base64EncodedArchive = base64EncodedArchive;
        }

        /**
         * @return Base64エンコードされた証明書アーカイブ
         */
        public String getBase64EncodedArchive() {
            return base64EncodedArchive;
        }
    }
}
