package com.cybozu.remote.client.db.entity;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * モバイル端末エンティティのメタモデルクラスです。
 *
 */
@StaticMetamodel(MobileDeviceEntity.class)
public class MobileDeviceEntity_ {

    /** モバイル端末ID */
    public static volatile SingularAttribute<MobileDeviceEntity, BigDecimal> mobileDeviceId;

    /** GUID */
    public static volatile SingularAttribute<MobileDeviceEntity, String> guid;

    /** モデル名 */
    public static volatile SingularAttribute<MobileDeviceEntity, String> modelName;

    /** プラットフォームコード */
    public static volatile SingularAttribute<MobileDeviceEntity, String> platformCode;

    /** アプリバージョン */
    public static volatile SingularAttribute<MobileDeviceEntity, String> currentApplicationVersion;

    /** SIMチェックタイプ */
    public static volatile SingularAttribute<MobileDeviceEntity, String> simCheckType;

    /** SIMチェックOFF開始日時 */
    public static volatile SingularAttribute<MobileDeviceEntity, Timestamp> simCheckOffStartTimestamp;

    /** SIMチェックOFF終了日時 */
    public static volatile SingularAttribute<MobileDeviceEntity, Timestamp> simCheckOffEndTimestamp;

    /** 作成日時 */
    public static volatile SingularAttribute<MobileDeviceEntity, Timestamp> createTimestamp;

    /** 更新日時 */
    public static volatile SingularAttribute<MobileDeviceEntity, Timestamp> modifyTimestamp;

    /** モバイル端末ユーザ情報 */
    public static volatile SingularAttribute<MobileDeviceEntity, MobileDeviceUserEntity> mobileDeviceUserEntity;
}
