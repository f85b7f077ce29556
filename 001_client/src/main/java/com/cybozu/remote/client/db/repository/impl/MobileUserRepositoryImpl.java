/*
 * Builds and runs a JPA Criteria query for mobile users whose id is in the given list and whose
 * user name contains every search term. Results are sorted by the id of the joined device-user
 * rows, in the requested direction.
 */
package com.cybozu.remote.client.db.repository.impl;

import com.cybozu.remote.client.db.entity.AbstractUserEntity_;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity_;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity_;
import com.cybozu.remote.client.db.repository.MobileUserRepositoryCustom;
import com.google.common.collect.Lists;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.util.List;

public class MobileUserRepositoryImpl implements MobileUserRepositoryCustom {

	@PersistenceContext
	EntityManager entityManager;

	@Override
	public List<MobileUserEntity> search(List<BigDecimal> mobileUserIds, List<String> conditions, boolean isDesc) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<MobileUserEntity> query = builder.createQuery(MobileUserEntity.class);
		Root<MobileUserEntity> root = query.from(MobileUserEntity.class);

		List<Predicate> predicates = Lists.newArrayList();
		// The IN predicate starts with no values and is filled by the next line with each id, so
		// only users whose id is in the list can match.
		CriteriaBuilder.In<BigDecimal> mobileUserIdIn = builder.in(root.get(MobileUserEntity_.mobileUserId));
		mobileUserIds.forEach(mobileUserIdIn::value);
		predicates.add(mobileUserIdIn);
		// Each term becomes its own LIKE, and all are ANDed: terms ["ab","cd"] need a name
		// containing both "ab" and "cd". With no terms, only the id filter applies.
		conditions.forEach(v -> predicates.add(builder.like(root.get(AbstractUserEntity_.userName), '%' + v + '%')));

		query.where(builder.and(predicates.toArray(new Predicate[0])));

		// A LEFT join keeps users that have no device rows. The query is not distinct, so a user
		// with several device rows is returned once per row.
		Join<MobileUserEntity, MobileDeviceUserEntity> deviceUserJoin = root.joinSet("mobileDeviceUserEntities", JoinType.LEFT);
		Order order;
		if (isDesc) {
			order = builder.desc(deviceUserJoin.get(MobileDeviceUserEntity_.mobileDeviceUserId));
		} else {
			order = builder.asc(deviceUserJoin.get(MobileDeviceUserEntity_.mobileDeviceUserId));
		}

		return entityManager.createQuery(query.select(root).orderBy(order)).getResultList();
	}
}
