package com.cybozu.remote.client.db.repository;

import com.cybozu.remote.client.db.entity.RemoteConfigEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * {@link RemoteConfigEntity}のリポジトリです。
 */
@Repository
public interface RemoteConfigRepository extends JpaRepository<RemoteConfigEntity, String> {}
