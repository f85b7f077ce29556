/*
 * Maps one row of the mobile_user table for JPA, adding a database-generated key, the user's
 * mobile product and the user's device links to the fields inherited from AbstractUserEntity. The
 * product is loaded together with the user. The device links load on first access and are deleted
 * with the user when it is removed through the EntityManager.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Set;

@Entity
@Table(name = "mobile_user")
public class MobileUserEntity extends AbstractUserEntity {

    /**
     * IDENTITY means the database assigns the key at insert, so it is null until the entity is
     * persisted.
     */
    @Id
    @Column
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private BigDecimal mobileUserId;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "mobile_product_id")
    private MobileProductEntity mobileProductEntity;

    /**
     * The mobileUserEntity field on the device-user side owns this link, so adding to this set
     * alone writes no foreign key.
     */
    @OneToMany(mappedBy = "mobileUserEntity",
               fetch = FetchType.LAZY,
               cascade = CascadeType.REMOVE)
    private Set<MobileDeviceUserEntity> mobileDeviceUserEntities;

    public BigDecimal getMobileUserId() {
        return mobileUserId;
    }

    public void setMobileUserId(BigDecimal mobileUserId) {
        this.mobileUserId = mobileUserId;
    }

    public MobileProductEntity getMobileProductEntity() {
        return mobileProductEntity;
    }

    public void setMobileProductEntity(MobileProductEntity mobileProductEntity) {
        this.mobileProductEntity = mobileProductEntity;
    }

    public Set<MobileDeviceUserEntity> getMobileDeviceUserEntities() {
        return mobileDeviceUserEntities;
    }

    public void setMobileDeviceUserEntities(Set<MobileDeviceUserEntity> mobileDeviceUserEntities) {
        this.mobileDeviceUserEntities = mobileDeviceUserEntities;
    }
}
