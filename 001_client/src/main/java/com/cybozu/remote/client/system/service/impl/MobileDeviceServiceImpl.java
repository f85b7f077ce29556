/*
 * Manages registered mobile devices: search, detail, deletion, queued remote wipe, SIM mail and
 * remarks edits, and the SIM check policy. Each operation loads the MobileDeviceEntity by id and
 * works through its linked device-user, SIM and user entities. convert builds the DTO and also
 * asks the wipe-event logic whether a wipe is pending. Lookups that must succeed throw
 * NotFoundException, while delete ignores unknown ids. List variants call the single-id method for
 * each element in order, so an exception stops the loop with the earlier ids already handled.
 */
package com.cybozu.remote.client.system.service.impl;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.logic.MobileDeviceLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceRemoteWipeEventLogic;
import com.cybozu.remote.client.db.logic.MobileDeviceUserLogic;
import com.cybozu.remote.client.db.logic.MobileSimLogic;
import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.cybozu.remote.client.system.constant.SimCheckType;
import com.cybozu.remote.client.system.dto.MobileDeviceDto;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;
import com.cybozu.remote.client.system.dto.SimCheckSettingDto;
import com.cybozu.remote.client.system.exception.NotFoundException;
import com.cybozu.remote.client.system.service.MobileDeviceService;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MobileDeviceServiceImpl implements MobileDeviceService {
    @Autowired
    private MobileDeviceUserLogic mobileDeviceUserLogic;
    @Autowired
    private MobileDeviceLogic mobileDeviceLogic;
    @Autowired
    private MobileDeviceRemoteWipeEventLogic mobileDeviceRemoteWipeEventLogic;
    @Autowired
    private MobileSimLogic mobileSimLogic;

    @Override
    public List<MobileDeviceDto> search(MobileDeviceSearchConditionDto conditionDto) {
        // Each device-user row maps to the device it references; convert dereferences that
        // device's user link without a null check.
        return mobileDeviceUserLogic.search(conditionDto)
                .stream()
                .map(mobileDeviceUserEntity -> convert(mobileDeviceUserEntity.getMobileDeviceEntity()))
                .collect(Collectors.toList());
    }

    @Override
    public MobileDeviceDto getDevice(BigDecimal deviceId) {
        MobileDeviceEntity entity = mobileDeviceLogic.getById(deviceId);
        // A device without a device-user link is treated as not found, because convert reads tel,
        // mail, remarks and user name through that link.
        if (entity == null || entity.getMobileDeviceUserEntity() == null) {
            throw new NotFoundException();
        }

        return convert(entity);
    }

    @Override
    public void delete(BigDecimal deviceId) {
        MobileDeviceEntity entity = mobileDeviceLogic.getById(deviceId);
        if (entity == null) {
            // 見つからなければ何もしない
            return;
        }

        // mobile_device_userに紐づく情報を削除
        if (entity.getMobileDeviceUserEntity() != null) {
            // Dependent device-user rows are removed before the device row itself.
            mobileDeviceUserLogic.deleteByMobileDeviceId(entity.getMobileDeviceId());
        }

        // The guid used to clear a pending wipe is read from the in-memory entity after its row is
        // deleted.
        mobileDeviceLogic.delete(entity);

        // 遠隔wipe実行待ちレコードが残っているなら削除
        mobileDeviceRemoteWipeEventLogic.remove(entity.getGuid());
    }

    @Override
    public void delete(List<BigDecimal> deviceIds) {
        deviceIds.forEach(this::delete);
    }

    /**
     * 指定したmobileDeviceIdの遠隔消去を実行待ちにする
     *
     * @param deviceId モバイル端末id
     */
    @Override
    public void wipe(BigDecimal deviceId) {
        MobileDeviceEntity entity = mobileDeviceLogic.getById(deviceId);
        if (entity == null) {
            throw new NotFoundException();
        }

        // The wipe is only queued, keyed by guid together with the platform code; unlike
        // getDevice, this does not require a device-user link.
        mobileDeviceRemoteWipeEventLogic.push(entity.getGuid(), entity.getPlatformCode());
    }

    @Override
    public void wipe(List<BigDecimal> deviceIds) {
        // An unknown id throws NotFoundException, so the ids after it are not queued.
        deviceIds.forEach(this::wipe);
    }

    /**
     * 指定モバイル端末に紐付くSIMの情報を変更
     *
     * @param deviceId    モバイル端末ID
     * @param mailAddress メールアドレス
     * @param remarks     コメント
     */
    @Override
    public void update(BigDecimal deviceId, String mailAddress, String remarks) {
        MobileDeviceEntity entity = mobileDeviceLogic.getById(deviceId);
        if (entity == null || entity.getMobileDeviceUserEntity() == null) {
            throw new NotFoundException();
        }

        // The SIM reached through the device user is changed in place and then saved; a device
        // user without a SIM throws here.
        MobileSimEntity simEntity = entity.getMobileDeviceUserEntity().getMobileSimEntity();
        simEntity.setMail(mailAddress);
        simEntity.setRemarks(remarks);
        mobileSimLogic.update(simEntity);
    }

    /**
     * SIMチェック設定を更新
     *
     * @param dto SIMチェック設定DTO
     */
    @Override
    public void updateSimCheckSetting(SimCheckSettingDto dto) {
        MobileDeviceEntity deviceEntity = mobileDeviceLogic.getById(dto.getDeviceId());
        if (deviceEntity == null) {
            throw new NotFoundException();
        }

        // Three outcomes: refusing unknown SIMs sets ON and leaves any stored off-window
        // timestamps as they are; two blank bounds set OFF and clear them; otherwise DURATION
        // stores whichever bounds were given and null for the other.
        if (!dto.isAllowUnknown()) {
            // 未知のSIMを許可しない
            deviceEntity.setSimCheckType(SimCheckType.ON.getId());
            mobileDeviceLogic.update(deviceEntity);
            return;
        }

        if (dto.getStart() == null && dto.getEnd() == null) {
            // 開始・終了日時とも未入力 => 常時許可
            deviceEntity.setSimCheckType(SimCheckType.OFF.getId());
            deviceEntity.setSimCheckOffStartTimestamp(null);
            deviceEntity.setSimCheckOffEndTimestamp(null);
            mobileDeviceLogic.update(deviceEntity);
            return;
        }

        // 期間指定
        deviceEntity.setSimCheckType(SimCheckType.DURATION.getId());
        // Local date-times are converted with the offset of the JVM's zone at the moment of the
        // call, not at the given time; with an offset of +09:00, a local 09:00 is stored as 00:00
        // UTC.
        deviceEntity.setSimCheckOffStartTimestamp(
                dto.getStart() != null
                        ? Timestamp.from(dto.getStart()
                        .toInstant(OffsetDateTime.now().getOffset())) : null
        );
        deviceEntity.setSimCheckOffEndTimestamp(
                dto.getEnd() != null
                        ? Timestamp.from(dto.getEnd()
                        .toInstant(OffsetDateTime.now().getOffset())) : null
        );
        mobileDeviceLogic.update(deviceEntity);
    }


    private MobileDeviceDto convert(MobileDeviceEntity entity) {
        MobileDeviceDto dto = new MobileDeviceDto();
        dto.setId(entity.getMobileDeviceId());
        dto.setTel(entity.getMobileDeviceUserEntity().getMobileSimEntity().getTel());
        dto.setPlatform(PlatformCode.find(entity.getPlatformCode()));
        dto.setModelName(entity.getModelName());
        dto.setMailAddress(entity.getMobileDeviceUserEntity().getMobileSimEntity().getMail());
        dto.setRemarks(entity.getMobileDeviceUserEntity().getMobileSimEntity().getRemarks());
        dto.setVersion(entity.getCurrentApplicationVersion());
        // The pending-wipe flag comes from whether a wipe event exists for the guid, so each
        // converted device costs one extra lookup.
        dto.setWaitWipe(mobileDeviceRemoteWipeEventLogic.getByGuid(entity.getGuid()) != null);
        dto.setSimCheckType(SimCheckType.findById(entity.getSimCheckType()));
        // Start and end are copied back only for DURATION, so under ON they stay unset even if old
        // timestamps remain stored.
        if (dto.getSimCheckType() == SimCheckType.DURATION) {
            if (entity.getSimCheckOffStartTimestamp() != null) {
                // toLocalDateTime uses the JVM default zone, which mirrors the offset applied when
                // the timestamps were saved.
                dto.setStart(entity.getSimCheckOffStartTimestamp().toLocalDateTime());
            }
            if (entity.getSimCheckOffEndTimestamp() != null) {
                dto.setEnd(entity.getSimCheckOffEndTimestamp().toLocalDateTime());
            }
        }

        if (entity.getMobileDeviceUserEntity().getLatestAccessTimestamp() != null) {
            dto.setLastSyncAt(entity.getMobileDeviceUserEntity().getLatestAccessTimestamp().toLocalDateTime());
        }
        dto.setCreatedAt(entity.getCreateTimestamp().toLocalDateTime());
        // The user name is read through the device user's mobile user; a device user without a
        // mobile user throws here.
        dto.setUserName(entity.getMobileDeviceUserEntity().getMobileUserEntity().getUserName());
        return dto;
    }
}
