/*
 * Runs the main sync flow for a mobile device. It first checks that the SIM is known when SIM
 * checks apply, and that the app-version header and a platform code taken from the user agent are
 * present. An action header of connect or auth is handled locally. Connect resolves the account to
 * a user id and stores the relation through connectTx. Auth verifies the password with the
 * product's login APIs and lists its service-port bindings. Every other request is relayed to the
 * product server, and the reply must name the same user the relation points to. Device log lines
 * are reformatted to the JST zone and never abort the request.
 */
package com.cybozu.remote.client.mobile.engine.impl;

import com.cybozu.remote.client.api.APIServer;
import com.cybozu.remote.client.api.CybozuAPI;
import com.cybozu.remote.client.api.impl.LoginType;
import com.cybozu.remote.client.api.impl.UserAuth;
import com.cybozu.remote.client.api.impl.UserInfo;
import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceRemoteWipeEventEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.MobileServicePortEntity;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceRemoteWipeEventLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceUserLogic;
import com.cybozu.remote.client.db.logic.MobileProductLogic;
import com.cybozu.remote.client.db.logic.MobileSimLogic;
import com.cybozu.remote.client.mobile.engine.SyncEngine;
import com.cybozu.remote.client.mobile.engine.logic.MobileEngineLogic;
import com.cybozu.remote.client.mobile.exception.MobileException;
import com.cybozu.remote.client.mobile.util.MobileEngineUtil;
import com.cybozu.remote.client.system.exception.APIException;
import com.cybozu.remote.client.util.StringUtil;
import com.cybozu.remote.common.http.CybozuHttpRequest;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.protocol.TerminalType;
import com.google.common.base.Strings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SyncEngineImpl extends SyncEngine {

    /**
     * Per-instance formats, safe only because prototype scope gives each resolved engine its own
     * instance; see outputLogLine for how they are used.
     */
    private DateFormat ISO_8601_Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private DateFormat LOG_OUTPUT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    @Autowired
    private MobileEngineLogic mobileEngineLogic;

    @Autowired
    private MobileDeviceLogic mobileDeviceLogic;
    
    @Autowired
    private MobileDeviceUserLogic mobileDeviceUserLogic;
    
    @Autowired
    private MobileSimLogic mobileSimLogic;
    
    @Autowired
    private MobileDeviceRemoteWipeEventLogic mobileDeviceRemoteWipeEventLogic;
    
    @Autowired
    private MobileProductLogic mobileProductLogic;

    @Override
    protected CybozuHttpResponse executeImpl() throws Exception {
        log.trace(requestId + ",Accept path:" + this.remoteRequest.getURI());
        // Either lookup may return null; only the SIM result is checked here, and only when SIM
        // checks are required.
        final MobileDeviceEntity mobileDeviceEntity = mobileDeviceLogic.getByGuid(guid);
        final MobileSimEntity mobileSimEntity = mobileSimLogic.getByTel(tel);
        
        // SIMの電話番号チェックが必要かどうか確認する
        boolean isNeedCheckSim = mobileEngineLogic.isNeedCheckSim(mobileDeviceEntity);
        
        // When SIM checks apply, a phone number with no SIM row is rejected as STRANGE_DEVICE
        // before anything else is read.
        if (isNeedCheckSim && mobileSimEntity == null) {
            throw new MobileException(MobileException.Type.STRANGE_DEVICE);
        }

        MobileDeviceUserEntity mobileDeviceUserEntity = mobileDeviceUserLogic.getByGuidAndTel(guid, tel);
        log.trace(requestId + ",has relation:" + (mobileDeviceUserEntity != null));
        
        String acceptApplicationVersion = remoteRequest.getCybozuMobileVersionHeaderValue();
        // The app version comes from a request header and is mandatory; it is later compared
        // against the version stored on the device.
        if (Strings.isNullOrEmpty(acceptApplicationVersion)) {
            throw new MobileException(MobileException.Type.ILLEGAL_REQUEST);
        }
        
        // The platform code must be found in the user-agent; parsePlatFormCode returns null or
        // empty when the keyword is missing or nothing follows it.
        String acceptPlatFormCode = parsePlatFormCode(remoteRequest.getHeader("user-agent"));
        if (Strings.isNullOrEmpty(acceptPlatFormCode)) {
            throw new MobileException(MobileException.Type.ILLEGAL_REQUEST);
        }
        
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("applicationVersion", acceptApplicationVersion);
        parameters.put("platformCode",       acceptPlatFormCode);

        log.trace(requestId + ",applicationVersion:" + acceptApplicationVersion);
        
        // The action names are compared case-insensitively; an action other than connect or auth
        // falls through to the relay path below, after its body has been read.
        String action = remoteRequest.getHeader("X-Cybozu-Mobile-Action");
        if (!Strings.isNullOrEmpty(action)) {
            log.trace(requestId + ",action:" + action);
            remoteRequest.readBody();
            parameters.put("modelName",  remoteRequest.getParameter("modelName"));
            parameters.put("accountName",remoteRequest.getParameter("accountName"));
            parameters.put("password",   remoteRequest.getParameter("password"));
            parameters.put("guid",       guid);
            parameters.put("tel",        tel);
            
            MobileProductEntity mobileProductEntity = mobileProductLogic.getMobileProduct();
            // Connect and auth both need the product's API server, so a missing product row stops
            // them here.
            if (("connect".equalsIgnoreCase(action) || "auth".equalsIgnoreCase(action)) && mobileProductEntity == null) {
                throw new MobileException(MobileException.Type.PRODUCT_NOT_FOUND);
            }
            if ("connect".equalsIgnoreCase(action)) {
                 return connectAction(mobileProductEntity, parameters);
            }
            if ("auth".equalsIgnoreCase(action)) {
                // Auth only works for a device and phone pair that is already related to a user,
                // normally by an earlier connect.
                if (mobileDeviceUserEntity == null) {
                    throw new MobileException(MobileException.Type.DEVICE_NOT_RELATED_TO_USER);
                }
                String accountName = remoteRequest.getParameter("accountName");
                String password    = remoteRequest.getParameter("password");

                return authAction(mobileProductEntity, mobileDeviceUserEntity, accountName, password);
            }
        }
        
        // The relation is rebuilt from the user of the first entry that getListByMobileDeviceId
        // returns for this device. connectTx's result replaces the null relation. If it is still
        // null, the request ends with DEVICE_NOT_RELATED_TO_USER in the else branch below.
        if (!isNeedCheckSim && mobileDeviceUserEntity == null) {
        	// 動態BYODの場合：SIMが変更された or BYODが有効になった場合
        	parameters.put("guid",  guid);
        	parameters.put("tel",   tel);
        	parameters.put("modelName",  mobileDeviceEntity.getModelName());
            
        	List<MobileDeviceUserEntity> mobileDeviceUserEntities=  mobileDeviceUserLogic.getListByMobileDeviceId(mobileDeviceEntity.getMobileDeviceId());
        	MobileDeviceUserEntity firstMobileDeviceUserEntity = mobileDeviceUserEntities.get(0);
					
        	parameters.put("userId", firstMobileDeviceUserEntity.getMobileUserEntity().getUserId());
        	MobileProductEntity mobileProductEntity = mobileProductLogic.getMobileProduct();
        	mobileDeviceUserEntity = mobileEngineLogic.connectTx(mobileProductEntity, parameters);
            log.trace(requestId + ",access with new SIM without checking" + (mobileDeviceUserEntity != null));
        }
        // A pending wipe event for this guid blocks relaying, even for a related device, and ends
        // in DEVICE_NOT_RELATED_TO_USER.
        final MobileDeviceRemoteWipeEventEntity wipeEventEntity =  mobileDeviceRemoteWipeEventLogic.getByGuid(guid);
        if (mobileDeviceUserEntity != null && wipeEventEntity == null) {
            // mobileServicePortEntity is needed further down for the product charset used to
            // decode the returned user header.
            if (mobileServicePortEntity == null) {
               throw new MobileException(MobileException.Type.ACCESS_POINT_NOT_FOUND);
            }

            // 端末から通知されたアプリのバージョンを記録する
            String currentApplicationVersion = mobileDeviceEntity.getCurrentApplicationVersion();
            // The device row is written only when the reported version differs from the stored
            // one.
            if (!(currentApplicationVersion.equals(acceptApplicationVersion))) {
                mobileDeviceEntity.setCurrentApplicationVersion(acceptApplicationVersion);
                mobileEngineLogic.updateMobileDeviceTx(mobileDeviceEntity);
            }

            // The relation row is updated on every relayed request, before the request is
            // forwarded.
            mobileEngineLogic.updateMobileDeviceUserTx(mobileDeviceUserEntity);

            CybozuHttpRequest request = convertRequest("MS932", true);
            // Any failure while forwarding surfaces as PRODUCT_ERROR; see sendRequest.
            CybozuHttpResponse response = sendRequest(request);
            // Headers are filtered before the X-Cybozu-User check, which reads the filtered set.
            filteringResponseHeader(response);
            Header xCybozuUser = response.getHeader("X-Cybozu-User");
            if (xCybozuUser == null) {
                throw new MobileException(MobileException.Type.NOT_AUTHENTICATED);
            }
            // The product reports its user id URL-encoded in the product's charset. A reply for
            // any user other than the related one is refused with RELATION_ERROR rather than
            // returned to the device.
            String userId = StringUtil.urlDecode(xCybozuUser.getValue(), mobileServicePortEntity.getMobileServiceEntity().getMobileProductEntity().getCharset());
            if (!(mobileDeviceUserEntity.getMobileUserEntity().getUserId().equals(userId))) {
                throw new MobileException(MobileException.Type.RELATION_ERROR);
            }
            return response;
        } else {
            throw new MobileException(MobileException.Type.DEVICE_NOT_RELATED_TO_USER);
        }
    }
    
    /**
     * Wraps every exception from executeRequest, checked or not, as PRODUCT_ERROR, so callers see
     * one failure type for the product round trip.
     */
    private CybozuHttpResponse sendRequest(CybozuHttpRequest request) throws MobileException {
        try {
            return executeRequest(request, false);
        } catch (Exception e) {
            throw new MobileException(e, MobileException.Type.PRODUCT_ERROR);
        }
    }

    /**
     * Looks up the account name with the UserInfo API. An unknown account maps to
     * USER_ACCOUNT_NOT_FOUND and any other API error to PRODUCT_ERROR. The returned user id is
     * added to parameters before connectTx stores the relation, and the device gets the body OK.
     */
    private CybozuHttpResponse connectAction(MobileProductEntity mobileProductEntity, Map<String, String> parameters) throws MobileException {
        String accountName = parameters.get("accountName");
        final CybozuAPI userInfo = new UserInfo(mobileProductEntity.toApiServer());
        userInfo.putParameter("lid", accountName);
        try {
            String userId = (String)apiClient.execute(userInfo).get("userid");
            parameters.put("userId", userId);
        } catch (APIException e) {
            if (e.isUserNotFoundError()) {
                throw new MobileException(e, MobileException.Type.USER_ACCOUNT_NOT_FOUND);
            } else {
                throw new MobileException(e, MobileException.Type.PRODUCT_ERROR);
            }
        }
        mobileEngineLogic.connectTx(mobileProductEntity, parameters);
        return MobileEngineUtil.createPlainTextResponse("OK");
    }

    /**
     * Verifies the account first, then answers with one line per service port. For example, ports
     * (a, /x) and (b, /y) give a=/x and b=/y, each followed by CRLF. The ports are looked up by
     * the product of the relation's user, not by the product passed in.
     */
    private CybozuHttpResponse authAction(MobileProductEntity mobileProductEntity, MobileDeviceUserEntity mobileDeviceUserEntity, String accountName, String password) throws MobileException {
        checkUserAccountWithProduct(mobileProductEntity, accountName, password);

        List<MobileServicePortEntity> servicePortList = mobileServicePortLogic.getListByProductId(
                mobileDeviceUserEntity.getMobileUserEntity().getMobileProductEntity().getMobileProductId());
        StringBuilder body = new StringBuilder();
        for (MobileServicePortEntity servicePort : servicePortList) {
            String bindingName = servicePort.getBindingName();
            String locationPath = servicePort.getLocationPath();
            body.append(bindingName).append("=").append(locationPath);
            body.append("\r\n");
        }
        return MobileEngineUtil.createPlainTextResponse(body.toString());
    }

    /**
     * Copies every header except transfer-encoding, Connection and Keep-Alive (matched
     * case-insensitively), then adds Connection: Close, so the relayed response carries exactly
     * one Connection header.
     */
    private void filteringResponseHeader(CybozuHttpResponse response) {
        log.trace(requestId + ",SyncEngine,filteringResponse: start");
        List<Header> filteredHeaderList = new ArrayList<Header>();
        for (Header header : response.getHeaders()) {
            String key = header.getName();
            String value = header.getValue();
            if (!key.equalsIgnoreCase("transfer-encoding") && !key.equalsIgnoreCase("Connection") && !key.equalsIgnoreCase("Keep-Alive")) {
                filteredHeaderList.add(new BasicHeader(key, value));
            }
        }
        filteredHeaderList.add(new BasicHeader("Connection", "Close"));
        response.setHeaders(filteredHeaderList);
        log.trace(requestId + ",SyncEngine,filteringResponse: finish");
    }

    /**
     * Authenticates with the PC terminal type. The login type is fetched first and passed to
     * UserAuth. Unless that type is INPUT_LOGIN_ID, the user id is also resolved through UserInfo
     * and sent as uid. A null password is sent as an empty string.
     */
    public void checkUserAccountWithProduct(MobileProductEntity mobileProductEntity, String accountName, String password) throws MobileException {
        APIServer server = mobileProductEntity.toApiServer();

        final String browserType = StringUtil.toString(TerminalType.PC.getId());

        // ログインタイプの取得
        final CybozuAPI loginTypeApi = new LoginType(server);
        loginTypeApi.putParameter("typ", browserType);
        
        // This call sits outside the try, so an APIException here is not converted to FAIL_AUTH or
        // PRODUCT_ERROR by this method.
        String loginType = (String) apiClient.execute(loginTypeApi).get("logintype");     
        
        final CybozuAPI userAuth = new UserAuth(server);
        userAuth.putParameter("typ", browserType);
        userAuth.putParameter("logintype", loginType);
        userAuth.putParameter("lid", accountName);
        userAuth.putParameter("pwd", Strings.nullToEmpty(password));
        try {
            if (!LoginType.INPUT_LOGIN_ID.equals(loginType)) {
                final CybozuAPI userInfoAPI = new UserInfo(server);
                userInfoAPI.putParameter("lid", accountName);
                String userId = (String)apiClient.execute(userInfoAPI).get("userid");
                userAuth.putParameter("uid", userId);
            }
            String result = (String)apiClient.execute(userAuth).get("result");
            // Any result other than SUCCESS_AUTH is refused as FAIL_AUTH; this MobileException is
            // not caught by the APIException handler below.
            if (!UserAuth.SUCCESS_AUTH.equals(result)) {
                throw new MobileException(MobileException.Type.FAIL_AUTH);
            }
            return;
        } catch (APIException e) {
            if (e.isFailLogin()) {
                throw new MobileException(e, MobileException.Type.FAIL_AUTH);
            } else {
                throw new MobileException(e, MobileException.Type.PRODUCT_ERROR);
            }
        }
    }
    
    /**
     * Finds the fixed keyword case-insensitively, takes the trimmed text after it, and drops the
     * last space-separated word. For example, a remainder of abc def 1.2 yields abc def, and a
     * lone abc is returned unchanged. If nothing follows the keyword, the result is an empty
     * string, which the caller rejects like null.
     */
    private String parsePlatFormCode(String userAgent){
        String keyWord="cybozu mobile kunai for";
        if(Strings.isNullOrEmpty(userAgent)){
            return null;
        }
        int keyWordIndex=userAgent.toLowerCase().indexOf(keyWord);
        if(keyWordIndex==-1){
            return null;
        }
        String platFormCodeAndAppVersion=userAgent.substring(keyWordIndex+keyWord.length()).trim();
        // 最後の空白以降の部分を削っている
        if(platFormCodeAndAppVersion.lastIndexOf(" ")!=-1){
            return platFormCodeAndAppVersion.substring(0,platFormCodeAndAppVersion.lastIndexOf(" "));
        }
        return platFormCodeAndAppVersion;
    }
    
        
    /**
     * Unlike DeviceLogEngineImpl, this version never fails the request. Short lines are warned
     * about and skipped, and any other error, such as an unparsable timestamp, is only logged.
     */
    @Override
    protected void outputLogLine(MobileDeviceUserEntity mobileDeviceUserEntity,String line) {
        try {
            String userIdentifierString = ((mobileDeviceUserEntity != null)? mobileDeviceUserEntity.getMobileUserEntity().getUserName() : tel);
            String[] splittedLogLine = line.split(",");
            if (splittedLogLine.length < 2) {
                log.warn(requestId + ",illegal log format:" + line);
                return;
            }
            StringBuilder logBuf = new StringBuilder();
            
            String timestamp = splittedLogLine[0];
            String logCode = splittedLogLine[1];
            if (timestamp.endsWith("Z")) {
                timestamp = timestamp.substring(0, timestamp.length() - 1) + "+0000";
            }
            
            // The parsed instant is rendered in the JST zone, for example …T03:00:00Z is logged as
            // 12:00:00. The output format's zone is reset on every call, so it always matches that
            // calendar.
            Date utcDate = ISO_8601_Format.parse(timestamp);
            Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("JST"));
            utcCal.setTime(utcDate);
            LOG_OUTPUT_DATE_FORMAT.setTimeZone(utcCal.getTimeZone());
            
            timestamp = LOG_OUTPUT_DATE_FORMAT.format(utcCal.getTime());
            
            logBuf.append(timestamp).append(",");
            logBuf.append(guid).append(",");
            logBuf.append(userIdentifierString).append(",");
            logBuf.append(logCode);
            deviceLog.info(logBuf.toString());
        } catch (Exception e) {
            log.warn(requestId + ",error in log entry:" + line + ",", e);
        }
    }
}
