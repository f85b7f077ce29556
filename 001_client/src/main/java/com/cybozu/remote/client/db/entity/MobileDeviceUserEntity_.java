package com.cybozu.remote.client.db.entity;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * モバイル端末ユーザエンティティのメタモデルクラスです。
 *
 */
@StaticMetamodel(MobileDeviceUserEntity.class)
public class MobileDeviceUserEntity_ {

    /** モバイル端末ユーザID */
    public static volatile SingularAttribute<MobileDeviceUserEntity, BigDecimal> mobileDeviceUserId;

    /** モバイル端末エンティティ */
    public static volatile SingularAttribute<MobileDeviceUserEntity, MobileDeviceEntity> mobileDeviceEntity;

    /** SIMエンティティ */
    public static volatile SingularAttribute<MobileDeviceUserEntity, MobileSimEntity> mobileSimEntity;

    /** モバイルユーザエンティティ */
    public static volatile SingularAttribute<MobileDeviceUserEntity, MobileUserEntity> mobileUserEntity;

    /** 最終アクセス日時 */
    public static volatile SingularAttribute<MobileDeviceUserEntity, Timestamp> latestAccessTimestamp;

    /** 作成日時 */
    public static volatile SingularAttribute<MobileDeviceUserEntity, Timestamp> createTimestamp;

    /** 更新日時 */
    public static volatile SingularAttribute<MobileDeviceUserEntity, Timestamp> modifyTimestamp;
}
