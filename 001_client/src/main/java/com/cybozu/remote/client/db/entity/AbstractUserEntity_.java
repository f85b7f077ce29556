package com.cybozu.remote.client.db.entity;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.sql.Timestamp;

/**
 * 製品ユーザエンティティ共通部分のメタモデルクラスです。
 *
 */
@StaticMetamodel(AbstractUserEntity.class)
public class AbstractUserEntity_ {

    /** ユーザID */
    public static volatile SingularAttribute<AbstractUserEntity, String> userId;

    /** ユーザ名 */
    public static volatile SingularAttribute<AbstractUserEntity, String> userName;

    /** 所属グループ名 */
    public static volatile SingularAttribute<AbstractUserEntity, String> groupName;

    /** 作成日時 */
    public static volatile SingularAttribute<AbstractUserEntity, Timestamp> createTimestamp;

    /** 更新日時 */
    public static volatile SingularAttribute<AbstractUserEntity, Timestamp> modifyTimestamp;
}
