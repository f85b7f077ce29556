/*
 * Runs a JPA Criteria query that lists the certificates of one remote id, narrowed by free-text
 * terms and sorted by a field the caller picks. Each usable term must appear as a substring of the
 * certificate name, friendly name or remarks, and all terms must match. The sort uses the
 * condition's field and then the certificate id, both in the same direction.
 */
package com.cybozu.remote.client.db.repository.impl;

import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.entity.CertificateEntity_;
import com.cybozu.remote.client.db.repository.CertificateRepositoryCustom;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.ArrayList;
import java.util.List;

public class CertificateRepositoryImpl implements CertificateRepositoryCustom {

	@PersistenceContext
	EntityManager entityManager;

	@Override
	public List<CertificateEntity> search(String remoteId, CertificateSearchConditionDto condition) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<CertificateEntity> query = builder.createQuery(CertificateEntity.class);
		Root<CertificateEntity> root = query.from(CertificateEntity.class);

		List<Predicate> predicates = Lists.newArrayList();
		predicates.add(builder.equal(root.get(CertificateEntity_.remoteId), remoteId));
		// getQuery() must not return null. An empty list adds no text filter, so only the remote
		// id limits the rows.
		if (!condition.getQuery().isEmpty()) {
			// Null and empty terms are skipped. For terms ["tls","prod"], a row passes only if
			// some field contains "tls" and some field contains "prod".
			condition.getQuery().stream().filter(v -> !Strings.isNullOrEmpty(v)).forEach(v -> {
				predicates.add(builder.or(
						builder.like(root.get(CertificateEntity_.certificateName), '%' + v + '%'),
						builder.like(root.get(CertificateEntity_.friendlyName), '%' + v + '%'),
						builder.like(root.get(CertificateEntity_.remarks), '%' + v + '%')
				));
			});
		}
		// The remote id predicate is always present, so this conjunction is never empty.
		query.where(builder.and(predicates.toArray(new Predicate[0])));

		List<Order> orders = new ArrayList<>();
		if (condition.isDesc()) {
			// The sort field is looked up by its attribute name as a string, so getField() must
			// name an attribute of CertificateEntity.
			orders.add(builder.desc(root.get(condition.getSortOrder().getField())));
			// Sorting by certificate id second gives a fixed order among rows whose sort field
			// values are equal.
			orders.add(builder.desc(root.get("certificateId")));
		} else {
			orders.add(builder.asc(root.get(condition.getSortOrder().getField())));
			orders.add(builder.asc(root.get("certificateId")));
		}

		return entityManager.createQuery(query.select(root).orderBy(orders)).getResultList();
	}
}
