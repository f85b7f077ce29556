/*
 * Declares certificate data access: a count, lookups by certificate id, id list, uuid, search
 * condition or current remote id, plus save and delete, and recording a last-access Timestamp
 * against a uuid.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public interface CertificateLogic {

	int getCount();

	List<CertificateEntity> getByCurrentRemoteIdOrderById();

	CertificateEntity getByCertificateId(BigDecimal certificateId);

	void delete(CertificateEntity certificate);

	List<CertificateEntity> getByIds(List<BigDecimal> certificateIds);

	List<CertificateEntity> search(CertificateSearchConditionDto searchConditionDto);

	void updateLastAccessTimestamp(String uuid, Timestamp lastAccessTimestamp);

	void save(CertificateEntity certificate);

	CertificateEntity getByUuid(String uuid);
}
