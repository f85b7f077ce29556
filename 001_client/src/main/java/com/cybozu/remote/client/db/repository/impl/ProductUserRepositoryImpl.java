/*
 * Runs a JPA Criteria query for product users whose id is in the given list and whose user name
 * contains every search term. Results are sorted by last login timestamp. No join is made, so each
 * user appears at most once.
 */
package com.cybozu.remote.client.db.repository.impl;

import com.cybozu.remote.client.db.entity.AbstractUserEntity_;
import com.cybozu.remote.client.db.entity.ProductUserEntity;
import com.cybozu.remote.client.db.entity.ProductUserEntity_;
import com.cybozu.remote.client.db.repository.ProductUserRepositoryCustom;
import com.google.common.collect.Lists;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.math.BigDecimal;
import java.util.List;

public class ProductUserRepositoryImpl implements ProductUserRepositoryCustom {

	@PersistenceContext
	EntityManager entityManager;

	@Override
	public List<ProductUserEntity> search(List<BigDecimal> productUserIds, List<String> conditions, boolean isDesc) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<ProductUserEntity> query = builder.createQuery(ProductUserEntity.class);
		Root<ProductUserEntity> root = query.from(ProductUserEntity.class);

		List<Predicate> predicates = Lists.newArrayList();
		// Ids are added one by one to the IN list, and a user matches only when its id is among
		// them.
		CriteriaBuilder.In<BigDecimal> productUserIdIn = builder.in(root.get(ProductUserEntity_.productUserId));
		productUserIds.forEach(productUserIdIn::value);
		predicates.add(productUserIdIn);

		// Terms are ANDed as separate substring LIKEs, so ["ab","cd"] requires a name containing
		// both. No terms means only the id filter applies.
		conditions.forEach(v -> predicates.add(builder.like(root.get(AbstractUserEntity_.userName), '%' + v + '%')));

		query.where(builder.and(predicates.toArray(new Predicate[0])));

		Order order;
		if (isDesc) {
			// When isDesc is true, the most recent logins come first; when false, the oldest come
			// first.
			order = builder.desc(root.get(ProductUserEntity_.lastLoginTimestamp));
		} else {
			order = builder.asc(root.get(ProductUserEntity_.lastLoginTimestamp));
		}

		return entityManager.createQuery(query.select(root).orderBy(order)).getResultList();
	}
}
