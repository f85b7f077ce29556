/*
 * Maps one row of the remote_config table to a JPA entity: a setting name that serves as the
 * primary key, and its value stored as text in the content column.
 */
package com.cybozu.remote.client.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * 設定値(名前と値の組)エンティティクラスです。
 *
 */
@Entity
@Table(name = "remote_config")
public class RemoteConfigEntity {

    /** 設定名 */
    @Id
    @Column
    private String name;

    /** 設定値 */
    @Column
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
