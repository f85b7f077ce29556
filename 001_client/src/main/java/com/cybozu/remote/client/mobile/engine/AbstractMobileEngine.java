/*
 * Base for mobile request engines built on the relay client engine. prepare adds certificate
 * checks after the base preparation, and doLicenseCheck enforces the mobile license using the base
 * class's licenseMap and the product counts. customizeRequest strips the mobile header before the
 * request is forwarded. outputLog reads an uploaded log stream line by line and hands each line to
 * the subclass's outputLogLine. The guid and tel fields are left for subclasses to fill, with GUID
 * and TEL as indexes into the split header.
 */
package com.cybozu.remote.client.mobile.engine;

import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.mobile.exception.MobileException;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.relayclient.engine.RelayClientEngineBase;
import com.cybozu.remote.client.relayclient.front.logic.FrontLogic;
import com.cybozu.remote.client.relayclient.http.RemoteRequest;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.http.CybozuHttpRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MobileEngine用の抽象クラス
 */
public abstract class AbstractMobileEngine extends RelayClientEngineBase
{
    // Device log出力用Logger
    protected static Logger deviceLog = LoggerFactory.getLogger("deviceLog");

    /**
     * SyncEngine declares its own protected field with this name, which hides this one;
     * doLicenseCheck uses this private one.
     */
    @Autowired
    private MobileProductLogic mobileProductLogic;

    
    /** GUID */
    protected static final int GUID = 0;

    /** 電話番号 */
    protected static final int TEL  = 1;

    /** GUID */
    protected String guid;

    /** 電話番号 */
    protected String tel;

    @Autowired
    private FrontLogic frontLogic;

    @Autowired
    private RelayClientConfig relayClientConfig;

    @Override
    public void initialize(RemoteRequest remoteRequest)
    {
        super.initialize(remoteRequest);
    }

    /**
     * Mobile用の認証を行う。
     */
    @Override
    public void prepare() throws Exception
    {
        // 共通ベースクラスの認証をチェックする。
        super.prepare();

        // マスター証明書の場合、証明書状態をチェック
        if (remoteRequest.isMasterCertAccess()) {
            // Master-certificate access is rejected only by the global invalid flag; expiry is not
            // checked on this path.
            if (relayClientConfig.isMasterCertificateInvalid()) {
                throw new MobileException(MobileException.Type.ILLEGAL_REQUEST);
            }
        }
        // マスター以外の証明書の場合、証明書状態・有効期限をチェック
        else {
            // Other certificates are looked up by the request UUID, and being either invalid or
            // expired rejects the request with the same error type.
            if(frontLogic.isCertificateInvalid(remoteRequest.getUuid()) || frontLogic.isCertificateExpired(remoteRequest.getUuid()))
            {
                throw new MobileException(MobileException.Type.ILLEGAL_REQUEST);
            }
        }
    }

    /**
     * Mobile用のライセンスチェックを行う。
     */
    @Override
    public void doLicenseCheck() throws MobileException
    {
        // Mobileライセンスが無ければエラーとする
        LicenseEntity mobileLicenseEntity = licenseMap.get(LicenseType.MOBILE.getId());

        // ライセンスが設定されていなければエラーを返す。
        if (mobileLicenseEntity == null)
        {
            throw new MobileException(MobileException.Type.LICENSE_NOT_REGISTRED);
        }

        //Mobile機能は1つまで登録可能
        if (mobileProductLogic.getCount() > 1)
        {
            // A count above 1 means more than one mobile product is registered.
            throw new MobileException(MobileException.Type.LICENSE_PRODUCT_COUNT_OVER);
        }

        BigDecimal licenseNum = mobileLicenseEntity.getLicenseNum();

        // When no license count is set, the per-product user limit is not checked at all.
        if (licenseNum != null)
        {
            // 各製品ごとの登録ユーザ数を取得し、ライセンスユーザ数を超えていたらエラーを返す。
            Map<BigDecimal, Integer> userCountMap = mobileProductLogic.getUserCountOfEachProduct();
            for (Integer currentUserCount: userCountMap.values())
            {
                // The limit is compared as an int, so any fraction is dropped. With licenseNum 10,
                // a product with 10 users passes and one with 11 throws.
                if (currentUserCount > licenseNum.intValue())
                {
                    throw new MobileException(MobileException.Type.LICENSE_USER_COUNT_OVER);
                }
            }
        }
    }

    /**
     * Relay Client経由のリクエストの場合は、リクエストヘッダの X-Cybozu-Mobile を削除
     */
    @Override
    protected void customizeRequest(CybozuHttpRequest request)
    {
        // The mobile header is removed before the request is forwarded.
        request.removeHeader("X-Cybozu-Mobile");
    }

    /**
     * ログを出力する。
     * @param mobileDeviceUserEntity ログを登録するMobileDeviceUserEntity
     * @param logStream ログのInputStream
     * @throws MobileException ログ出力時にエラーが発生した場合
     */
    protected void outputLog(MobileDeviceUserEntity mobileDeviceUserEntity, InputStream logStream) throws MobileException
    {
        log.trace(this.requestId + "," + "log entry");
        // The counter is used only for the trace output below.
        int logCount = 0;

        // A null stream reads nothing, and a count of 0 is logged.
        if (logStream != null)
        {
            // The stream is decoded as UTF-8, and try-with-resources closes the reader and the
            // stream under it, even when a line fails.
            try (BufferedReader logReader = new BufferedReader(new InputStreamReader(logStream, StandardCharsets.UTF_8)))
            {
                String line = null;
                while ((line = logReader.readLine()) != null)
                {
                    ++logCount;
                    // A MobileException from the subclass escapes the loop and the remaining lines
                    // are not processed.
                    outputLogLine(mobileDeviceUserEntity, line);
                }
            }
            catch (IOException e)
            {
                // Read failures are reported as SYSTEM_ERROR with the cause kept.
                throw new MobileException(e, MobileException.Type.SYSTEM_ERROR);
            }
        }

        log.trace(this.requestId + "," + "log count:" + logCount);
    }

    /**
     * ログを出力
     * @param mobileDeviceUserEntity ログを登録するMobileDeviceUserEntity
     * @param logStr 登録対象のログ
     * @throws MobileException ログ出力エラー
     */
    protected abstract void outputLogLine(MobileDeviceUserEntity mobileDeviceUserEntity, String logStr) throws MobileException;
}
