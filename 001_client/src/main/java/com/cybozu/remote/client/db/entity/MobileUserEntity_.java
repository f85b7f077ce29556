/*
 * Static JPA metamodel for MobileUserEntity that gives type-checked handles to its key and
 * device-link set for Criteria queries; the JPA provider fills these fields at startup.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(MobileUserEntity.class)
public class MobileUserEntity_ extends AbstractUserEntity_{

    public static volatile SingularAttribute<MobileUserEntity, BigDecimal> mobileUserId;
    public static volatile SetAttribute<MobileUserEntity, MobileDeviceUserEntity> mobileDeviceUserEntities;
}
