/*
 * Answers a device's security-sync poll with a small XML document. The document carries a wipe
 * flag (1 or 0) and the configured security sync interval. If a remote-wipe event is pending for
 * the device's guid, every user relation of that device is deleted before the reply is built, so
 * later sync requests find no relation. Uploaded log lines are discarded, because outputLogLine
 * does nothing.
 */
package com.cybozu.remote.client.mobile.engine.impl;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceUserLogic;
import com.cybozu.remote.client.mobile.engine.SecurityEngine;
import com.cybozu.remote.client.mobile.engine.logic.MobileEngineLogic;
import com.cybozu.remote.common.http.CybozuHttpResponse;
import com.cybozu.remote.common.util.StringUtil;

import org.apache.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SecurityEngineImpl extends SecurityEngine {
	@Autowired
	private MobileEngineLogic mobileEngineLogic;
	
	@Autowired
	private MobileDeviceUserLogic mobileDeviceUserLogic;
	
	@Autowired
	private MobileDeviceLogic mobileDeviceLogic;
	
	/**
	 * Names of the root and child XML elements written in the response body.
	 */
	public static String SECURITY_SYNC_RESPONSE="securitySyncResponse";
	public static String DO_REMOTE_WIPE_NOW     = "doRemoteWipeNow";
	public static String SECURITY_SYNC_INTERVAL ="securitySyncInterval";
	
	/**
	 * The flag is written into the XML as a number: 1 when a wipe event is pending, 0 otherwise.
	 */
	final static int REMOTE_WIPE_EVENT_EXISTS = 1;
	final static int REMOTE_WIPE_EVENT_NOT_EXISTS = 0;
	final static String charset = "UTF-8";
	
	@Override
	protected CybozuHttpResponse executeImpl() {
		log.trace(requestId + ",Accept path:" + this.remoteRequest.getURI());

		// The relation is looked up only for the trace line; the reply does not depend on it.
		final MobileDeviceUserEntity mobileDeviceUserEntity = mobileDeviceUserLogic.getByGuidAndTel(guid, tel);
		log.trace(requestId + ",has relation:" + (mobileDeviceUserEntity != null));
		
		int doRemoteWipeNow = mobileEngineLogic.isRemoteWipeEventTx(guid)?REMOTE_WIPE_EVENT_EXISTS:REMOTE_WIPE_EVENT_NOT_EXISTS;
		int securitySyncInterval = mobileEngineLogic.getSecuritySyncInterval();

		log.trace(requestId + ",sync security policy");
		// If no device row exists for the guid, nothing is deleted, but the reply still carries
		// the wipe flag 1.
		if(REMOTE_WIPE_EVENT_EXISTS == doRemoteWipeNow){
			MobileDeviceEntity mobileDevice=mobileDeviceLogic.getByGuid(guid);
			if(null != mobileDevice){
				mobileDeviceUserLogic.deleteByMobileDeviceId(mobileDevice.getMobileDeviceId());
			}
			log.trace(requestId + ",wipe order is sent");
		}
		CybozuHttpResponse response = new CybozuHttpResponse();
		
		response.setStatusLine("HTTP/1.1 200 OK");
		response.setContentCharset(charset);
		
		// The reply asks the peer to close the connection, and the body is declared as XML.
		response.addHeader(new BasicHeader("Connection", "Close"));
		response.addHeader(new BasicHeader("Content-Type", "text/xml"));
		
		final String ns = "security";
		final String nsURI = "http://remote.vendor.example/kunai/security";

		// With a pending wipe and an interval of, say, 60, the body has a root element declaring
		// the security prefix, and two children: security:doRemoteWipeNow with 1 and
		// security:securitySyncInterval with 60. Each line ends in CRLF.
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" 
                + "<" + SECURITY_SYNC_RESPONSE + " xmlns:" + ns + "=\"" + nsURI + "\" >\r\n"
				+ "  <" + ns + ":" + DO_REMOTE_WIPE_NOW + ">" + doRemoteWipeNow + "</" + ns + ":" + DO_REMOTE_WIPE_NOW + ">\r\n"
				+ "  <" + ns + ":" + SECURITY_SYNC_INTERVAL + ">" + securitySyncInterval + "</" + ns + ":" + SECURITY_SYNC_INTERVAL + ">\r\n"
				+ "</" + SECURITY_SYNC_RESPONSE + ">\r\n";
		// Encoded in UTF-8, matching both the XML declaration and the content charset set above.
		response.setResponseBody(StringUtil.toByteArray(body, charset));
		
		return response;
	}

	/**
	 * Intentionally empty: log lines sent to the security engine are dropped.
	 */
	@Override
	protected void outputLogLine(MobileDeviceUserEntity mobileDeviceUserEntity, String line) {
	}

}
