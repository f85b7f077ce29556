/*
 * Static JPA metamodel for ProductUserEntity that adds type-checked handles to its key and
 * last-login time for Criteria queries, on top of the inherited user attributes.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.math.BigDecimal;

@StaticMetamodel(ProductUserEntity.class)
public class ProductUserEntity_ extends AbstractUserEntity_{

    public static volatile SingularAttribute<ProductUserEntity, BigDecimal> productUserId;
    public static volatile SingularAttribute<ProductUserEntity, java.sql.Timestamp> lastLoginTimestamp;
}
