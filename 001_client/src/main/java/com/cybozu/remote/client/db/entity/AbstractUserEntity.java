/*
 * Maps the user columns shared by the product-user entities as a JPA mapped superclass, so every
 * subclass table gets the user ID, user name, group name and both timestamps. It has plain
 * accessors only; Hibernate manages the creation and update times.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

import java.sql.Timestamp;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * 製品ユーザエンティティ(利用製品ユーザ・モバイルユーザ)の共通部分です。
 *
 */
@MappedSuperclass
public abstract class AbstractUserEntity {

    /** 製品のユーザID */
    @Column
    private String userId;

    /** ユーザ名 */
    @Column
    private String userName;

    /** 所属グループ名 */
    @Column
    private String groupName;

    /** 作成日時 */
    @CreationTimestamp
    @Column
    private Timestamp createTimestamp;

    /** 更新日時 */
    @UpdateTimestamp
    @Column
    private Timestamp modifyTimestamp;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Timestamp getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Timestamp createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public Timestamp getModifyTimestamp() {
        return modifyTimestamp;
    }

    public void setModifyTimestamp(Timestamp modifyTimestamp) {
        this.modifyTimestamp = modifyTimestamp;
    }
}
