/*
 * Declares URL record storage: inserting one and listing them all ordered by path length.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.UrlEntity;

import java.util.List;

public interface UrlLogic {

	List<UrlEntity> getAllOrderByPathLength();

	void insert(UrlEntity url);
}
