package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MobileDeviceUserRepository extends MobileDeviceUserRepositoryCustom, JpaRepository<MobileDeviceUserEntity, BigDecimal> {

    /**
     * 端末IDと一致する携帯端末-ユーザ製品ユーザ情報を取得します。
     *
     * @param mobileDeviceId リモートアクセス用モバイル端末ID
     * @return 端末IDに一致する携帯端末-ユーザ製品ユーザ情報一覧
     */
    List<MobileDeviceUserEntity> findByMobileDeviceEntityMobileDeviceId(BigDecimal mobileDeviceId);

    /**
     * SIM IDと一致する携帯端末-ユーザ製品ユーザ情報を取得します。
     *
     * @param mobileSimId モバイルSIM ID
     * @return SIM IDに一致する携帯端末-ユーザ製品ユーザ情報一覧
     */
    List<MobileDeviceUserEntity> findByMobileSimEntityMobileSimId(BigDecimal mobileSimId);

    /**
     * 端末GUID、電話番号と一致する携帯端末-ユーザ製品ユーザ情報を取得します。
     *
     * @param guid 端末GUID
     * @param tel  電話番号
     * @return 端末GUID、電話番号に一致する携帯端末-ユーザ製品ユーザ情報
     */
    MobileDeviceUserEntity findByMobileDeviceEntityGuidAndMobileSimEntityTel(String guid, String tel);

    /**
     * 端末IDと一致する携帯端末-ユーザ製品ユーザ情報を全て削除します。
     *
     * @param mobileDeviceId リモートアクセス用モバイル端末ID
     */
    void deleteByMobileDeviceEntityMobileDeviceId(BigDecimal mobileDeviceId);

    /**
     * ユーザ製品ユーザIDと一致する携帯端末-ユーザ製品ユーザ情報を取得します。
     *
     * @param mobileUserId ユーザ製品ユーザ
     * @return ユーザ製品ユーザIDに一致する携帯端末-ユーザ製品ユーザ情報一覧
     */
    List<MobileDeviceUserEntity> findByMobileUserEntityMobileUserId(BigDecimal mobileUserId);
}
