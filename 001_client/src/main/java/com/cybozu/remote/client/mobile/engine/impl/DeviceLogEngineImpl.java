/*
 * Receives the log a mobile device uploads and rewrites each entry as a line on the device log.
 * executeImpl looks up the user relation for this request's guid and tel. It passes that relation
 * (possibly null) and the raw request body to the inherited outputLog, then answers with a
 * plain-text response built from null. outputLogLine is the per-line hook. It keeps the first two
 * comma-separated fields, a timestamp and a log code. It writes them out as timestamp, guid, user
 * identifier and code. Malformed or unparsable entries are rejected with a MobileException.
 */
package com.cybozu.remote.client.mobile.engine.impl;

import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceUserLogic;
import com.cybozu.remote.client.mobile.engine.DeviceLogEngine;
import com.cybozu.remote.client.mobile.exception.MobileException;
import com.cybozu.remote.client.mobile.util.MobileEngineUtil;
import com.cybozu.remote.common.http.CybozuHttpResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes every getBean call, as the resolver makes per request, build a new
 * instance, so the two SimpleDateFormat fields (which are not thread-safe) are never used by two
 * requests at once.
 */
@Component
@Scope("prototype")
public class DeviceLogEngineImpl extends DeviceLogEngine {
    @Autowired
    private MobileDeviceUserLogic mobileDeviceUserLogic;

    /**
     * The Z pattern letter parses numeric offsets such as +0900 but not a literal trailing Z,
     * which is why outputLogLine rewrites Z to +0000 before parsing.
     */
    private DateFormat ISO_8601_Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private DateFormat LOG_OUTPUT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
    /**
     * Pins the output format to the JVM default time zone, so logged timestamps are local to the
     * server, not to the device.
     */
    public DeviceLogEngineImpl(){
    	LOG_OUTPUT_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }
    @Override
    protected CybozuHttpResponse executeImpl() throws Exception {
        // A null result is allowed here; outputLogLine then falls back to the phone number as the
        // user identifier.
        final MobileDeviceUserEntity mobileDeviceUserEntity = mobileDeviceUserLogic.getByGuidAndTel(guid, tel);
        log.trace(requestId + ",has relation:" + (mobileDeviceUserEntity != null));
        
        outputLog(mobileDeviceUserEntity, remoteRequest.getInputStream());
        // The log upload gets no content back, only the response that createPlainTextResponse
        // builds for a null body.
        return MobileEngineUtil.createPlainTextResponse(null);
    }

    @Override
    protected void outputLogLine(MobileDeviceUserEntity mobileDeviceUserEntity,String line) throws MobileException {
        try {
            String userIdentifierString = ((mobileDeviceUserEntity != null)? mobileDeviceUserEntity.getMobileUserEntity().getUserName() : tel);
            // Only fields 0 and 1 are used; any further comma-separated fields on the line are
            // ignored.
            String[] splittedLogLine = line.split(",");
            // A line with fewer than two fields aborts the upload with ILLEGA_DEVICE_LOG_FORMAT,
            // whereas SyncEngineImpl only warns and skips such a line.
            if (splittedLogLine.length < 2) {
                log.warn(requestId + ",illegal log format:" + line);
                throw new MobileException(MobileException.Type.ILLEGA_DEVICE_LOG_FORMAT);
            }
            StringBuilder logBuf = new StringBuilder();
            
            String timestamp = splittedLogLine[0];
            String logCode = splittedLogLine[1];
            // A value ending in Z becomes the same text ending in +0000, for example …T03:00:00Z
            // becomes …T03:00:00+0000, which then parses as UTC.
            if (timestamp.endsWith("Z")) {
                timestamp = timestamp.substring(0, timestamp.length() - 1) + "+0000";
            }
            // A ParseException here falls into the generic catch below and becomes SYSTEM_ERROR.
            timestamp = LOG_OUTPUT_DATE_FORMAT.format(ISO_8601_Format.parse(timestamp));
            
            logBuf.append(timestamp).append(",");
            logBuf.append(guid).append(",");
            logBuf.append(userIdentifierString).append(",");
            logBuf.append(logCode);
            deviceLog.info(logBuf.toString());
        } catch (MobileException e) {
            throw e;
        } catch (Exception e) {
            log.warn(requestId + ",error in log entry:" + line + ",", e);
            throw new MobileException(MobileException.Type.SYSTEM_ERROR);
        }
    }

}
