/*
 * Declares storage access for product–certificate records. They can be looked up by certificate id
 * or by product id with a remote id, and saved or deleted one at a time.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.ProductCertificateEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ProductCertificateLogic {

	List<ProductCertificateEntity> getListByCertificateId(BigDecimal id);

	/**
	 * Returns product entities rather than link records.
	 */
	List<ProductEntity> getAccessibleProductsByCertificateId(BigDecimal id);

	/**
	 * Maps each BigDecimal certificate id to a set of product ids, covering all certificates in
	 * one call.
	 */
	Map<BigDecimal, Set<BigDecimal>> getAccessibleProductIdMapOfEachCertificateId();

	List<ProductCertificateEntity> getListByProductIdAndRemoteId(BigDecimal productId, String remoteId);

	void delete(ProductCertificateEntity entity);

	void save(ProductCertificateEntity entity);
}
