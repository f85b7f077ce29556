package com.cybozu.remote.client.env;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * クライアント環境情報を保持するデータクラス.
 *
 */
public class ClientEnv {

    /**
     * This field has no getter, so the logger is left out of the serialized JSON.
     */
    private Logger log = LoggerFactory.getLogger(ClientEnv.class);

    /** リモート ID. */
    private String remoteId;
    /** 証明書期限日付. */
    @JsonFormat(pattern = "yyyy/MM/dd")
    private Date certificateExpire;
    /** OS 情報. */
    private OS os;
    /** プロキシが使われているか. */
    private boolean useProxy;
    /** 登録されている個人証明書の数. */
    private int personalCertificateCount;
    /** 各製品. */
    private List<Product> products;
    /** Mobile アプリ. */
    private MobileProduct mobileProduct;
    /** 設定プロパティ. */
    private Map<String, String> properties;

    /**
     * リモート ID を取得します.
     *
     * @return リモート ID
     */
    public String getRemoteId() {
        return remoteId;
    }

    /**
     * リモート ID を設定します.
     *
     * @param remoteId リモート ID.
     */
    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * 証明書期限日付を取得します.
     *
     * @return 証明書期限日付.
     */
    public Date getCertificateExpire() {
        return certificateExpire;
    }

    /**
     * 証明書期限日付を設定します.
     *
     * @param certificateExpire 証明書期限日付.
     */
    public void setCertificateExpire(Date certificateExpire) {
        this.certificateExpire = certificateExpire;
    }

    /**
     * OS 情報を取得します.
     *
     * @return OS 情報.
     */
    public OS getOs() {
        return os;
    }

    /**
     * OS 情報を設定します.
     *
     * @param os OS 情報.
     */
    public void setOs(OS os) {
        this.os = os;
    }

    /**
     * プロキシが使われているかを判定.
     *
     * @return プロキシ使用ならtrue、使用していないならfalse.
     */
    public boolean isUseProxy() {
        // Because of the "is" prefix, this value is serialized under the key "useProxy".
        return useProxy;
    }

    /**
     * プロキシが使われているかを設定.
     *
     * @param useProxy プロキシ使用ならtrue、使用していないならfalse.
     */
    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    /**
     * 登録されている個人証明書数を取得します.
     *
     * @return 登録されている個人証明書数.
     */
    public int getPersonalCertificateCount() {
        return personalCertificateCount;
    }

    /**
     * 登録されている個人証明書数を設定します.
     *
     * @param personalCertificateCount 登録されている個人証明書数.
     */
    public void setPersonalCertificateCount(int personalCertificateCount) {
        this.personalCertificateCount = personalCertificateCount;
    }

    /**
     * {@link Product} のリストを取得します.
     *
     * @return {@link Product} のリスト.
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * {@link Product} のリストを設定します.
     *
     * @param products {@link Product} のリスト.
     */
    public void setProducts(List<Product> products) {
        // The list is stored as given, not copied, so the caller's later changes appear in
        // serialize().
        this.products = products;
    }

    /**
     * {@link MobileProduct} を取得します.
     *
     * @return {@link MobileProduct}.
     */
    public MobileProduct getMobileProduct() {
        return mobileProduct;
    }

    /**
     * {@link MobileProduct} を設定します.
     *
     * @param mobileProduct {@link MobileProduct}.
     */
    public void setMobileProduct(MobileProduct mobileProduct) {
        this.mobileProduct = mobileProduct;
    }

    /**
     * 設定プロパティ一覧を取得します.
     *
     * @return 設定プロパティ一覧.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * 設定プロパティ一覧を設定します.
     *
     * @param properties 設定プロパティ一覧.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * {@link ClientEnv} を JSON 化し Base64 エンコードした文字列へ変換します.
     *
     * @return {@link ClientEnv} の文字列形式.
     * @throws JsonProcessingException JSON 形式への変換に失敗した場合.
     */
    public String serialize() throws JsonProcessingException {
        ObjectMapper mapper = createJsonMapper();
        // Jackson builds the JSON from the public getters, so adding or renaming a getter changes
        // the output keys. Null fields are written as explicit nulls, for example "products":null.
        // The mapper's default time zone is UTC, so certificateExpire keeps only the UTC calendar
        // day in yyyy/MM/dd form.
        String jsonString = mapper.writeValueAsString(this);
        log.trace(",client env: " + jsonString);
        // Encode the JSON as UTF-8 explicitly so that non-ASCII property values give the same
        // bytes whatever the platform charset. The output is standard padded Base64, not the
        // URL-safe form, and may contain '+', '/' and '='. n bytes become ceil(n/3)*4 characters;
        // for example "{}" becomes "e30=".
        return BaseEncoding.base64().encode(jsonString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * JSON シリアライズを行う {@link ObjectMapper} を作成します.
     *
     * @return {@link ObjectMapper}
     */
    private ObjectMapper createJsonMapper() {
        return new ObjectMapper();
    }
}
