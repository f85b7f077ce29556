package com.cybozu.remote.client.db.entity;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * SIMエンティティのメタモデルクラスです。
 *
 */
@StaticMetamodel(MobileSimEntity.class)
public class MobileSimEntity_ {

    /** モバイルSIMID */
    public static volatile SingularAttribute<MobileSimEntity, BigDecimal> mobileSimId;

    /** 電話番号 */
    public static volatile SingularAttribute<MobileSimEntity, String> tel;

    /** メールアドレス */
    public static volatile SingularAttribute<MobileSimEntity, String> mail;

    /** 備考 */
    public static volatile SingularAttribute<MobileSimEntity, String> remarks;

    /** 作成日時 */
    public static volatile SingularAttribute<MobileSimEntity, Timestamp> createTimestamp;

    /** 更新日時 */
    public static volatile SingularAttribute<MobileSimEntity, Timestamp> modifyTimestamp;
}
