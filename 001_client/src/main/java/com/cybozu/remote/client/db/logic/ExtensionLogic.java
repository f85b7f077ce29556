/*
 * Declares storage access for extension records: listing them by a URL id and inserting one.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.ExtensionEntity;

import java.math.BigDecimal;
import java.util.List;

public interface ExtensionLogic {

	List<ExtensionEntity> getListByUrlId(BigDecimal urlId);

	void insert(ExtensionEntity extension);
}
