package com.cybozu.remote.client.db.entity;

import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * 個人証明書エンティティのメタモデルクラスです。
 *
 */
@StaticMetamodel(CertificateEntity.class)
public class CertificateEntity_ {

    /** 証明書ID */
    public static volatile SingularAttribute<CertificateEntity, BigDecimal> certificateId;

    /** リモートID */
    public static volatile SingularAttribute<CertificateEntity, String> remoteId;

    /** UUID */
    public static volatile SingularAttribute<CertificateEntity, String> uuid;

    /** 証明書名 */
    public static volatile SingularAttribute<CertificateEntity, String> certificateName;

    /** フレンドリ名 */
    public static volatile SingularAttribute<CertificateEntity, String> friendlyName;

    /** 備考 */
    public static volatile SingularAttribute<CertificateEntity, String> remarks;

    /** 携帯用アクセスキー */
    public static volatile SingularAttribute<CertificateEntity, String> cellularAccessKey;

    /** 携帯用マジックワード */
    public static volatile SingularAttribute<CertificateEntity, String> cellularMagicWord;

    /** 証明書のパスワード */
    public static volatile SingularAttribute<CertificateEntity, String> certPassword;

    /** 無効フラグ */
    public static volatile SingularAttribute<CertificateEntity, Boolean> isInvalid;

    /** 発行済みフラグ */
    public static volatile SingularAttribute<CertificateEntity, Boolean> issued;

    /** 有効期限 */
    public static volatile SingularAttribute<CertificateEntity, Timestamp> expireTimestamp;

    /** 最終アクセス日時 */
    public static volatile SingularAttribute<CertificateEntity, Timestamp> lastAccessTimestamp;

    /** 作成日時 */
    public static volatile SingularAttribute<CertificateEntity, Timestamp> createTimestamp;

    /** 更新日時 */
    public static volatile SingularAttribute<CertificateEntity, Timestamp> modifyTimestamp;

    /** 製品証明書 */
    public static volatile SetAttribute<CertificateEntity, ProductCertificateEntity> productCertificateEntities;
}
