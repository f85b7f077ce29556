/*
 * Prepares mobile requests: after the base checks, it decodes the X-Cybozu-Mobile header into guid
 * and tel. It then builds a lookup key from the request path plus query, and when a registered
 * service port matches, rewrites the request URL to the product's API host plus the port's
 * location path. Failures are reported as an empty 200 response carrying the error code in a
 * header.
 */
package com.cybozu.remote.client.mobile.engine;

import com.cybozu.remote.client.db.entity.MobileServicePortEntity;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.MobileServicePortLogic;
import com.cybozu.remote.client.mobile.exception.MobileException;
import com.cybozu.remote.client.mobile.util.MobileEngineUtil;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.client.util.URLUtil;
import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SyncEngine
 */
public abstract class SyncEngine extends AbstractMobileEngine
{
    /**
     * This field hides the private field of the same name in AbstractMobileEngine, and each is
     * injected separately.
     */
    @Autowired
    protected MobileProductLogic mobileProductLogic;

    @Autowired
    protected MobileServicePortLogic mobileServicePortLogic;

    /**
     * Set by prepare; it stays null when no service port matches the key.
     */
    protected MobileServicePortEntity mobileServicePortEntity;

    /**
     * 初期化を行う。
     */
    @Override
    public void prepare() throws Exception
    {
        // 共通ベースクラスの初期化を行う。
        super.prepare();

        //x-cybozu-mobileの値をdecodeする
        String cybozuMobileHeaderValue = this.remoteRequest.getCybozuMobileHeaderValue();
        cybozuMobileHeaderValue = MobileEngineUtil.decodeXHeaderValue(cybozuMobileHeaderValue);
        log.trace(this.requestId + "," + cybozuMobileHeaderValue);

        //decodeされたデータをguidと電話番号に整形する
        String[] splitedMobileHeader = cybozuMobileHeaderValue.split(":");

        // At least two colon-separated parts are required, and extra parts are ignored. "abc:123"
        // gives guid "abc" and tel "123", while "abc:" splits to one part because trailing empty
        // strings are dropped, so it is rejected.
        if (splitedMobileHeader.length < 2)
        {
            throw new MobileException(MobileException.Type.ILLEGAL_REQUEST);
        }
        super.guid = StringUtil.trim(splitedMobileHeader[GUID]);
        super.tel = StringUtil.trim(splitedMobileHeader[TEL]);

        // The path comes from the remote request URL, but the query is read from the request URL.
        String startPath = URLUtil.getPath(this.remoteRequest.getRemoteRequestURL());

        //starturlのquery文字列取り出し
        String startQuery = URLUtil.getQuery(this.remoteRequest.getRequestURL().toString());

        StringBuilder urlPathBuilder = new StringBuilder(startPath);

        // The key is "/path" alone, or "/path?query" when a query exists.
        if (!Strings.isNullOrEmpty(startQuery))
        {
            urlPathBuilder.append("?");
            urlPathBuilder.append(startQuery);
        }

        String locationKey = urlPathBuilder.toString();

        //mobileServicePortEntityを取得
        mobileServicePortEntity = mobileServicePortLogic.findByLocationPath(locationKey);

        // With no matching port, the request URL is left unchanged.
        if (mobileServicePortEntity != null)
        {
            // 製品のapiHostとロケーションパスから、アクセス先URLを構築する。
            StringBuilder requestUrlSb = new StringBuilder();
            // Host and location path are joined as-is, with no separator added.
            requestUrlSb.append(mobileServicePortEntity.getMobileServiceEntity().getMobileProductEntity().getApiHost());
            requestUrlSb.append(mobileServicePortEntity.getLocationPath());

            log.trace(this.requestId + "," + "access url:" + requestUrlSb.toString());
            this.remoteRequest.setRequestURL(requestUrlSb.toString());
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendErrorMessageChunk(Exception e)
    {
        log.warn(this.requestId, e);
        // Exceptions other than MobileException are reported as SYSTEM_ERROR.
        MobileException.Type errorType = MobileException.Type.SYSTEM_ERROR;
        if (e instanceof MobileException)
        {
            errorType = ((MobileException) e).getErrorType();
        }
        StringBuilder buf = new StringBuilder();
        // The error goes back as a 200 with an empty body, so the client learns the failure only
        // from X-Cybozu-Mobile-Error.
        buf.append("HTTP/1.1 200 OK\r\n");
        buf.append("Content-Type: text/html; charset=UTF-8\r\n");
        buf.append("Content-Length: 0\r\n");
        buf.append("Cache-Control: no-cache\r\n");
        buf.append("Connection: close\r\n");
        buf.append("X-Cybozu-Mobile-Error: ").append(errorType.getErrorCode()).append("\r\n");
        buf.append("\r\n");
        writeBack(buf.toString(), null);
    }
}
