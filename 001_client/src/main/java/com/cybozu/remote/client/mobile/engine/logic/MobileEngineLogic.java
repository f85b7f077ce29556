/*
 * Links a mobile user to a device and SIM for a product, and answers per-device questions about
 * SIM checks. connectTx checks that the user has mobile permission and registers the SIM by phone
 * number if it is new. It then rejects the request if the exact guid+tel pair, any link on the
 * same device, or any link on the same SIM belongs to a different user, logging both sides first.
 * Only when there is no conflict does it create the device and the device-user link as needed and
 * refresh the device's model name. isNeedCheckSim compares the device's SIM check type and
 * off-window timestamps with the server clock; the update methods stamp the current time before
 * saving.
 */
package com.cybozu.remote.client.mobile.engine.logic;

import com.cybozu.remote.client.RelayClientProperties;
import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.entity.MobileProductEntity;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceRemoteWipeEventLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceUserLogic;
import com.cybozu.remote.client.db.logic.MobileSimLogic;
import com.cybozu.remote.client.db.logic.MobileUserLogic;
import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.cybozu.remote.client.mobile.exception.MobileException;
import com.cybozu.remote.client.system.constant.SimCheckType;
import com.cybozu.remote.client.util.ListUtil;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MobileEngineLogic {

	/** 端末競合の警告を出力するLogger */
	private Logger logger = LoggerFactory.getLogger(MobileEngineLogic.class);
	
	@Autowired
	private RelayClientProperties properties;
	
	@Autowired
	private MobileDeviceRemoteWipeEventLogic mobileDeviceRemoteWipeEventLogic;
	
	@Autowired
	private MobileDeviceUserLogic mobileDeviceUserLogic;

	@Autowired
	private MobileUserLogic mobileUserLogic;

	@Autowired
	private MobileDeviceLogic mobileDeviceLogic;

	@Autowired
	private MobileSimLogic mobileSimLogic;

	/**
	 * ユーザに端末を接続(関連付け)するトランザクションを開始
	 * 
	 * @param mobileProduct MobileProductEntity
	 * @param parameters 接続要求のパラメータ
	 * @return MobileDeviceUserEntity
	 * @throws MobileException
	 */
	public MobileDeviceUserEntity connectTx(MobileProductEntity mobileProduct, Map<String, String> parameters) throws MobileException {
		
		BigDecimal productId = mobileProduct.getMobileProductId() ;
		String acceptUserId = parameters.get("userId");
		// ユーザ単位の携帯アプリの利用権限チェック
		MobileUserEntity mobileUser = mobileUserLogic.getByProductIdAndUserId(productId, acceptUserId);
		// No MobileUserEntity for this product and user means the user has no mobile permission,
		// so the request is refused before anything is written.
		if (mobileUser == null) {
			throw new MobileException(MobileException.Type.USER_HAS_NOT_MOBILE_AUTHORITY);
		} 
		// Stringのnullガードをしておく
		String acceptGuid = Strings.nullToEmpty(parameters.get("guid"));
		String acceptTel = Strings.nullToEmpty(parameters.get("tel"));
		String currentApplicationVersion = parameters.get("applicationVersion");
		// 未指定・不明な場合はデフォルトのプラットフォームを使う
		PlatformCode platformCode = PlatformCode.findByName(parameters.get("platformCode")); // 新規端末のときに後で使う
		// findByName yields null for a missing or unknown name; the platform is only stored when a
		// new device is created below.
		if (platformCode == null) {
			platformCode = PlatformCode.getDefaultPlatform();
		}
		
		// Sim情報
		MobileSimEntity mobileSim = mobileSimLogic.getByTel(acceptTel);
		// 新規のsimなら登録
		if (mobileSim == null) {
			// The new SIM is inserted before any conflict check, so a request rejected later has
			// still added it.
			mobileSim = new MobileSimEntity();
			mobileSim.setTel(acceptTel);
			mobileSimLogic.insert(mobileSim);
			// The SIM is read back after insert so that mobileSim carries its stored ID, which the
			// list lookup and the link insert below need.
			mobileSim = mobileSimLogic.getByTel(acceptTel);
		}
		
		MobileDeviceUserEntity mobileDeviceUser = null;
		MobileDeviceEntity mobileDevice = null;
		// 携帯端末
		mobileDevice = mobileDeviceLogic.getByGuid(acceptGuid);
		mobileDeviceUser = mobileDeviceUserLogic.getByGuidAndTel(acceptGuid, acceptTel);
		List<MobileDeviceUserEntity> sameSimDeviceUsers = null ;
		List<MobileDeviceUserEntity> sameGuidDeviceUsers = null;
		// These lists stay null when the SIM or device is unknown, and the null-or-empty tests
		// below then skip that check.
		if(mobileSim != null){
			sameSimDeviceUsers = mobileDeviceUserLogic.getListByMobileSimId(mobileSim.getMobileSimId());
		}
		if(mobileDevice != null){
			sameGuidDeviceUsers = mobileDeviceUserLogic.getListByMobileDeviceId(mobileDevice.getMobileDeviceId());
		}

		// guid+simが既に登録しているかチェック
		if(mobileDeviceUser != null){
			// guid+simが登録しているユーザと同じかチェック
			String formerUserId = mobileDeviceUser.getMobileUserEntity().getUserId();
			// The exact guid+tel pair is already linked to another user, so the connection is
			// refused.
			if(!formerUserId.equals(acceptUserId)){
				// guid+simが登録しているユーザと同じではない場合
				// 接続された端末をログ出力
				outputClientDeviceLog(acceptGuid, acceptTel, acceptUserId);
				// 過去に登録された端末をログ出力
				outputConflictedDeviceLog(acceptGuid, acceptTel, formerUserId);
				throw new MobileException(MobileException.Type.DEVICE_USED_ERROR);
			}
		}

		// guidと同じモバイル端末が登録されているかチェック
		if(!ListUtil.isNullOrEmpty(sameGuidDeviceUsers)){
			// A link on this device to a different user rejects the request even when the SIM
			// differs. For example, device G linked to user A with tel X refuses user B connecting
			// from G with tel Y, and the conflict log shows tel X.
			for (MobileDeviceUserEntity registeredDeviceUser : sameGuidDeviceUsers) {
				// 登録されたモバイル端末と同じユーザかのチェック
				String formerUserId = registeredDeviceUser.getMobileUserEntity().getUserId();
				if(!formerUserId.equals(acceptUserId)){
					// 接続された端末をログ出力
					outputClientDeviceLog(acceptGuid, acceptTel, acceptUserId);
					// 過去に登録された端末をログ出力
					outputConflictedDeviceLog(acceptGuid, registeredDeviceUser.getMobileSimEntity().getTel(), formerUserId);
					throw new MobileException(MobileException.Type.DEVICE_USED_ERROR);
				}
			}
		}

		// simと同じの携帯端末が登録されているかチェック
		if(!ListUtil.isNullOrEmpty(sameSimDeviceUsers)){
			// This check mirrors the device check, keyed on the SIM, so the conflict log shows the
			// other device's guid together with the requested tel.
			for (MobileDeviceUserEntity registeredDeviceUser : sameSimDeviceUsers) {
				// 登録されたモバイル端末と同じユーザかのチェック
				String formerUserId = registeredDeviceUser.getMobileUserEntity().getUserId();
				if(!formerUserId.equals(acceptUserId)){
					// 接続された端末をログ出力
					outputClientDeviceLog(acceptGuid, acceptTel, acceptUserId);
					// 過去に登録された端末をログ出力
					outputConflictedDeviceLog(registeredDeviceUser.getMobileDeviceEntity()
							.getGuid(), acceptTel, formerUserId);

					throw new MobileException(MobileException.Type.DEVICE_USED_ERROR);
				}
			}
		}
		
		// Reached only when every existing link on this device and SIM belongs to the requesting
		// user; an existing pair is reused as is.
		if (mobileDeviceUser == null) {
			// ユーザーをこの携帯端末に対して接続させる
			if (mobileDevice == null) {
				// 新規端末として登録
				MobileDeviceEntity newMobileDevice = new MobileDeviceEntity();
				newMobileDevice.setCurrentApplicationVersion(currentApplicationVersion);
				newMobileDevice.setCreateTimestamp(new Timestamp(System.currentTimeMillis()));
				newMobileDevice.setGuid(acceptGuid);
				newMobileDevice.setPlatformCode(platformCode.getId());
				newMobileDevice.setModelName(parameters.get("modelName"));
				// A new device starts with the SIM check ON, so isNeedCheckSim returns true for it
				// until the type is changed.
				newMobileDevice.setSimCheckType(SimCheckType.ON.getId());
				mobileDeviceLogic.insert(newMobileDevice);
				// 登録した端末を再取得
				mobileDevice = mobileDeviceLogic.getByGuid(acceptGuid);
			}
			mobileDeviceUserLogic.insert(mobileDevice, mobileUser, mobileSim);
			// 登録した関連付けを再取得
			mobileDeviceUser = mobileDeviceUserLogic.getByGuidAndTel(acceptGuid, acceptTel);
		}

		// MobileDeviceEntityのmodelNameとmodifyTimestampを更新
		if (mobileDevice != null) {
			// Every successful connect, reconnects included, overwrites the model name with the
			// request value, even when that value is absent.
			mobileDevice.setModelName(parameters.get("modelName"));
			mobileDevice.setModifyTimestamp(new Timestamp(System.currentTimeMillis()));
			mobileDeviceLogic.update(mobileDevice);
		}
		return mobileDeviceUser;
	}
	
	/**
	 * 指定した携帯端末に対してリモートワイプイベントが発行されているかどうかを返します
	 * 
	 * @param guid
	 * @return trueは発行されているという意味（対象端末を処理しては行けない）です。
	 */
	public boolean isRemoteWipeEventTx(String guid) {
		
		// Returns true when take yields any event for the guid.
		return mobileDeviceRemoteWipeEventLogic.take(guid) != null;
	}
	
	/**
	 * モバイルデバイスとサーバーの同期を行う間隔を返します。
	 */
	public int getSecuritySyncInterval() {
		
		// The interval is a configured value in minutes, returned as is.
		return properties.SECURITY_SYNC_INTERVAL_MINUTES;
	}
	
	/**
	 * 指定された条件でのsimチェックの必要性を判定します。
	 * 判定の条件はサーバーの現在日時(OS日時)です。
	 * クライアント携帯端末側の現在日時は判定に使いません。
	 * @param mobileDevice
	 * @return trueはチェック必要、falseはチェック不要です。
	 */
	public boolean isNeedCheckSim(MobileDeviceEntity mobileDevice) {
		
		// A missing device is treated as needing a SIM check.
		if(mobileDevice == null) {
			return true;
		}
		
		if(mobileDevice.getSimCheckType().equals(SimCheckType.ON.getId())) {
			return true;
		}
		
		if(mobileDevice.getSimCheckType().equals(SimCheckType.OFF.getId())) {
			return false;
		}
		
		if(mobileDevice.getSimCheckType().equals(SimCheckType.DURATION.getId())) {
			// A DURATION type with no bounds at all still requires the check.
			if((mobileDevice.getSimCheckOffStartTimestamp() == null)
					&& (mobileDevice.getSimCheckOffEndTimestamp() == null)) {
				// 期間指定にも関わらずSTART,ENDがnullの場合はチェックが必要の意味
				return true;
			}
			
			Timestamp currentTimeStamp = new Timestamp(System.currentTimeMillis());
			// With only an end, no check is done until the end time; from the end time on, the
			// check is needed.
			if(mobileDevice.getSimCheckOffStartTimestamp() == null) {
				// STARTのみnullの場合
				return !currentTimeStamp.before(mobileDevice.getSimCheckOffEndTimestamp());
			}
			// With only a start, the check is needed up to and including the start time and is
			// skipped after it.
			if(mobileDevice.getSimCheckOffEndTimestamp() == null) {
				// ENDのみnullの場合
				return !currentTimeStamp.after(mobileDevice.getSimCheckOffStartTimestamp());
			}
			// 指定期間と重なればチェック不要
			// 指定期間と重ならなければチェック必要
			return !currentTimeStamp.after(mobileDevice.getSimCheckOffStartTimestamp())
					|| !currentTimeStamp.before(mobileDevice.getSimCheckOffEndTimestamp());
		}
		
		// Any other SIM check type value falls back to requiring the check.
		return true;
	}

	/**
	 * 携帯端末ユーザテーブル更新
	 * 
	 * @param entity
	 */
	public void updateMobileDeviceUserTx(MobileDeviceUserEntity entity){
		// MobileDeviceUserEntityのlatestAccessTimestampを更新
		entity.setLatestAccessTimestamp(new Timestamp(System.currentTimeMillis()));
		// The access time is set to now before saving, whatever the caller put in it.
		mobileDeviceUserLogic.update(entity);
	}
	/**
	 * 携帯端末テーブル更新
	 * 
	 * @param entity
	 */
	public void updateMobileDeviceTx(MobileDeviceEntity entity){
		// MobileDeviceEntityのmodifyTimestampを更新
		entity.setModifyTimestamp(new Timestamp(System.currentTimeMillis()));
		mobileDeviceLogic.update(entity);
	}
	
	/**
	 * The padding lines this entry up with the conflicted-device entry so that each pair reads as
	 * aligned columns.
	 */
	private void outputClientDeviceLog(String guid, String tel, String userId) {
		logger.warn(String.format("client device:     [guid=%s] [tel=%s] [uid=%s]",
							guid, tel, userId));
	}
	
	private void outputConflictedDeviceLog(String guid, String tel, String userId) {
		logger.warn(String.format("conflicted device: [guid=%s] [tel=%s] [uid=%s]",
				guid, tel, userId));
	}
}
