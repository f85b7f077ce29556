/*
 * Searches device-user links by inner-joining each link to its device, SIM and user rows, then
 * filtering by platform and free-text terms. The result is sorted on one expression picked from
 * the condition's sort order. Because the joins are inner, a link without any one of the three
 * related rows never appears. Filters are built first and then combined, and the sort expression
 * is chosen from the same join aliases, so filtering and ordering see the same joined row.
 */
package com.cybozu.remote.client.db.repository.impl;

import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceEntity_;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity_;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.entity.MobileSimEntity_;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity_;
import com.cybozu.remote.client.db.repository.MobileDeviceUserRepositoryCustom;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;

public class MobileDeviceUserRepositoryImpl implements MobileDeviceUserRepositoryCustom {

	@PersistenceContext
	EntityManager entityManager;

	@Override
	public List<MobileDeviceUserEntity> search(MobileDeviceSearchConditionDto condition) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<MobileDeviceUserEntity> query = builder.createQuery(MobileDeviceUserEntity.class);
		Root <MobileDeviceUserEntity> root = query.from(MobileDeviceUserEntity.class);

		// The three join aliases are reused by both the text filter and the sort switch, so each
		// relation is joined once.
		Join <MobileDeviceUserEntity, MobileDeviceEntity> deviceJoin = root.join(MobileDeviceUserEntity_.mobileDeviceEntity, JoinType.INNER);
		Join <MobileDeviceUserEntity, MobileSimEntity> simJoin = root.join(MobileDeviceUserEntity_.mobileSimEntity, JoinType.INNER);
		Join <MobileDeviceUserEntity, MobileUserEntity> userJoin = root.join(MobileDeviceUserEntity_.mobileUserEntity, JoinType.INNER);

		List<Predicate> predicates = Lists.newArrayList();
		// A null platform means no platform filter. Otherwise the device's platformCode must equal
		// the platform's id.
		if (condition.getPlatform() != null) {
			predicates.add(builder.equal(deviceJoin.get(MobileDeviceEntity_.platformCode), condition.getPlatform().getId()));
		}
		// getQuery() must not return null. Null and empty terms are dropped. Each remaining term
		// must occur as a substring in at least one of the five columns, and every term must
		// match.
		if (!condition.getQuery().isEmpty()) {
			condition.getQuery().stream().filter(v -> !Strings.isNullOrEmpty(v)).forEach(v -> {
				predicates.add(builder.or(
						builder.like(userJoin.get(MobileUserEntity_.userName), '%' + v + '%'),
						builder.like(deviceJoin.get(MobileDeviceEntity_.modelName), '%' + v + '%'),
						builder.like(simJoin.get(MobileSimEntity_.mail), '%' + v + '%'),
						builder.like(simJoin.get(MobileSimEntity_.remarks), '%' + v + '%'),
						builder.like(deviceJoin.get(MobileDeviceEntity_.currentApplicationVersion), '%' + v + '%')
				));
			});
		}
		// When there is no platform and no usable term, and() receives zero predicates; by the JPA
		// rules that conjunction is true, so every joined link is returned.
		query.where(builder.and(predicates.toArray(new Predicate[0])));

		Expression<?> expression;
		// getSortOrder() must not be null, since switching on a null enum throws. Any value not
		// listed, including one added later, falls through to sorting by creation timestamp.
		switch (condition.getSortOrder()) {
			case USER:
				expression = userJoin.get(MobileUserEntity_.userName);
				break;
			case VERSION:
				expression = deviceJoin.get(MobileDeviceEntity_.currentApplicationVersion);
				break;
			case CHECK_SIM:
				expression = deviceJoin.get(MobileDeviceEntity_.simCheckType);
				break;
			case LAST_SYNC_AT:
				expression = root.get(MobileDeviceUserEntity_.latestAccessTimestamp);
				break;
			default:
				expression = root.get(MobileDeviceUserEntity_.createTimestamp);
				break;
		}

		// Only one sort key is applied, so the order of rows with equal values is left to the
		// database.
		Order order = condition.isDesc() ? builder.desc(expression) : builder.asc(expression);

		return entityManager.createQuery(query.select(root).orderBy(order)).getResultList();
	}
}
