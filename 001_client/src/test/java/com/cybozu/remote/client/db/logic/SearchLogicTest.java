/*
 * Calls the search, pagination and license logic beans in the same way services do, against the
 * shared test database. Each test creates its own rows and asserts on filtering, sort order and
 * page boundaries. It then deletes those rows in finally, so other tests that share the single
 * context see no leftovers. Helpers build certificate, product user and mobile device rows with
 * only the fields the searches need.
 */
package com.cybozu.remote.client.db.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.db.entity.CertificateEntity;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceEntity;
import com.cybozu.remote.client.db.entity.MobileDeviceUserEntity;
import com.cybozu.remote.client.db.entity.MobileSimEntity;
import com.cybozu.remote.client.db.entity.MobileUserEntity;
import com.cybozu.remote.client.db.entity.ProductEntity;
import com.cybozu.remote.client.db.entity.ProductUserEntity;
import com.cybozu.remote.client.mobile.engine.PlatformCode;
import com.cybozu.remote.client.relayclient.RelayClientConfig;
import com.cybozu.remote.client.system.bean.PaginationOutputBean;
import com.cybozu.remote.client.system.constant.CertificatesSortOrder;
import com.cybozu.remote.client.system.constant.MobileDeviceSortOrder;
import com.cybozu.remote.client.system.constant.ProductType;
import com.cybozu.remote.client.system.controller.PaginationCreator;
import com.cybozu.remote.client.system.dto.CertificateSearchConditionDto;
import com.cybozu.remote.client.system.dto.MobileDeviceSearchConditionDto;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PlanType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 検索・ライセンスのロジックを、サービスが呼ぶ形で確かめる(DBはテスト共通のインメモリH2)。
 */
class SearchLogicTest extends SpringTestBase {

	@Autowired
	private RelayClientConfig relayClientConfig;
	@Autowired
	private PaginationCreator paginationCreator;
	@Autowired
	private CertificateLogic certificateLogic;
	@Autowired
	private ProductLogic productLogic;
	@Autowired
	private ProductUserLogic productUserLogic;
	@Autowired
	private MobileDeviceLogic mobileDeviceLogic;
	@Autowired
	private MobileSimLogic mobileSimLogic;
	@Autowired
	private MobileUserLogic mobileUserLogic;
	@Autowired
	private MobileDeviceUserLogic mobileDeviceUserLogic;

	@Test
	void certificatesAreSearchedByWordForTheCurrentRemoteIdSortedAndPaged() {
		// Certificate searches and lookups are scoped to the configured remote ID. The test
		// therefore switches to its own ID and restores the saved one last in finally.
		String previousRemoteId = relayClientConfig.getRemoteId();
		relayClientConfig.updateRemoteId("R7000001");
		// 1ページ(100件)を超える件数 + 他のリモートIDの1件
		for (int i = 0; i < 101; i++) {
			// The names run from srch-000 to srch-100, zero-padded so that string order matches
			// numeric order.
			certificateLogic.save(certificate("R7000001", String.format("srch-%03d", i)));
		}
		// This name also matches the query, but it belongs to another remote ID and must not be in
		// the result.
		certificateLogic.save(certificate("R7000002", "srch-other"));
		try {
			CertificateSearchConditionDto condition = new CertificateSearchConditionDto();
			condition.setQuery(List.of("srch-"));
			// Sorting descending by name puts srch-100 first and srch-000 last.
			condition.setSortOrder(CertificatesSortOrder.NAME);
			condition.setDesc(true);
			List<CertificateEntity> found = certificateLogic.search(condition);

			assertEquals(101, found.size());
			assertEquals("srch-100", found.get(0).getCertificateName());
			// There are 101 results and 100 per page, so page 2 starts and ends at item 101: it
			// holds one row and has no next page, while page 1 does have a next page.
			PaginationOutputBean page2 = paginationCreator.createPaginationOutputBean(found.size(), 2);
			assertEquals(101, page2.getStart());
			assertEquals(101, page2.getEnd());
			assertFalse(page2.isHasNext());
			assertTrue(paginationCreator.createPaginationOutputBean(found.size(), 1).isHasNext());
			// start is 1-based, so start - 1 = 100 indexes the last element of the descending
			// list, which is srch-000.
			assertEquals("srch-000", found.get(page2.getStart() - 1).getCertificateName());
		} finally {
			// getByCurrentRemoteIdOrderById only sees the current remote ID, so cleanup switches
			// IDs to delete the rows of each in turn.
			certificateLogic.getByCurrentRemoteIdOrderById().forEach(certificateLogic::delete);
			relayClientConfig.updateRemoteId("R7000002");
			certificateLogic.getByCurrentRemoteIdOrderById().forEach(certificateLogic::delete);
			relayClientConfig.updateRemoteId(previousRemoteId);
		}
	}

	@Test
	void productUsersAreSearchedByNameAmongTheGivenUsersSortedByLastLogin() {
		ProductEntity product = new ProductEntity();
		product.setProductType(ProductType.CYBOZU_PRODUCT.getId());
		product.setProductName("search test product");
		productLogic.save(product);
		try {
			long now = System.currentTimeMillis();
			// Last logins are u1 at now, u3 30 seconds earlier and u2 60 seconds earlier. Only u1
			// and u2 have names that contain Sato.
			ProductUserEntity late = productUser(product, "u1", "Sato Taro", now);
			ProductUserEntity early = productUser(product, "u2", "Sato Hanako", now - 60_000);
			productUser(product, "u3", "Suzuki Ichiro", now - 30_000);
			// search takes the product user IDs it may search within, so the IDs are first
			// gathered from this product's users.
			List<BigDecimal> ids = productUserLogic.getListByProductIdOrderByLastAccess(product.getProductId(), true)
					.stream().map(ProductUserEntity::getProductUserId).collect(Collectors.toList());

			// With the last flag false the result is ordered by last login ascending, giving u2
			// then u1. With true, u1 comes first.
			List<ProductUserEntity> ascending = productUserLogic.search(ids, "Sato", false);
			assertEquals(List.of(early.getUserId(), late.getUserId()),
					ascending.stream().map(ProductUserEntity::getUserId).collect(Collectors.toList()));
			assertEquals("u1", productUserLogic.search(ids, "Sato", true).get(0).getUserId());
			// Two results fit on one page, so the page ends at 2 and has no next page.
			PaginationOutputBean page = paginationCreator.createPaginationOutputBean(ascending.size(), 1);
			assertEquals(2, page.getEnd());
			assertFalse(page.isHasNext());
		} finally {
			productLogic.delete(product.getProductId());
		}
	}

	@Test
	void mobileDevicesAreSearchedByWordAndPlatformSortedByVersion() {
		MobileUserEntity user = new MobileUserEntity();
		user.setUserId("srch-mu1");
		user.setUserName("Mobile Searcher");
		mobileUserLogic.save(user);
		// The Android device has version 2.0 and the iOS device 1.0. Sorting by version ascending
		// therefore puts iOS first, even though it was created second.
		MobileDeviceEntity android = mobileDevice("srch-guid-1", PlatformCode.ANDROID, "2.0", user, "090-7000-0001");
		MobileDeviceEntity ios = mobileDevice("srch-guid-2", PlatformCode.IOS, "1.0", user, "090-7000-0002");
		try {
			MobileDeviceSearchConditionDto condition = new MobileDeviceSearchConditionDto();
			// The query matches the user name they share, so both devices are found before any
			// platform filter is set.
			condition.setQuery(List.of("Searcher"));
			condition.setSortOrder(MobileDeviceSortOrder.VERSION);
			condition.setDesc(false);
			List<MobileDeviceUserEntity> found = mobileDeviceUserLogic.search(condition);
			assertEquals(List.of(ios.getGuid(), android.getGuid()), guids(found));
			assertEquals(2, paginationCreator.createPaginationOutputBean(found.size(), 1).getTotal());

			// Adding a platform to the same condition narrows the result to the single Android
			// device.
			condition.setPlatform(PlatformCode.ANDROID);
			assertEquals(List.of(android.getGuid()), guids(mobileDeviceUserLogic.search(condition)));
		} finally {
			// SIM IDs are collected first because they are reached through the user's device
			// links, which the deletes below remove.
			List<BigDecimal> simIds = mobileDeviceUserLogic.getByMobileUserId(user.getMobileUserId()).stream()
					.map(e -> e.getMobileSimEntity().getMobileSimId()).collect(Collectors.toList());
			// Cleanup runs in this order: the user, then each device looked up by GUID, then the
			// SIMs collected above.
			mobileUserLogic.delete(List.of("srch-mu1"));
			mobileDeviceLogic.delete(mobileDeviceLogic.getByGuid("srch-guid-1"));
			mobileDeviceLogic.delete(mobileDeviceLogic.getByGuid("srch-guid-2"));
			simIds.forEach(mobileSimLogic::delete);
		}
	}

	@Test
	void aLicenceUpdateReplacesTheRowOfItsTypeAndKeepsItsCreationTime() {
		// putLicense sets the creation time to now. The renewed row below claims a time one second
		// later.
		LicenseEntity first = putLicense(LicenseType.REMOTE, PlanType.TRIAL, 5);
		try {
			LicenseEntity renewed = new LicenseEntity();
			renewed.setLicenseTypeId(LicenseType.REMOTE.getId());
			renewed.setPlanId(PlanType.PREMIUM.getId());
			renewed.setPaymentTypeId(first.getPaymentTypeId());
			renewed.setLicenseNum(BigDecimal.valueOf(50));
			// A creation time that differs from the stored one lets the assertion below show that
			// update keeps the original.
			renewed.setCreateTimestamp(new Timestamp(first.getCreateTimestamp().getTime() + 1000));
			licenseLogic.update(renewed);

			LicenseEntity read = licenseLogic.getByLicenseType(LicenseType.REMOTE);
			assertEquals(PlanType.PREMIUM.getId(), read.getPlanId());
			assertEquals(50, read.getLicenseNum().intValue());
			assertEquals(first.getCreateTimestamp().getTime(), read.getCreateTimestamp().getTime());
			// Exactly one REMOTE row must remain, which shows that update replaced the existing
			// row instead of adding a second.
			assertEquals(1, licenseLogic.findAll().stream()
					.filter(l -> l.getLicenseTypeId() == LicenseType.REMOTE.getId()).count());
		} finally {
			clearLicenses();
		}
	}

	private static CertificateEntity certificate(String remoteId, String name) {
		CertificateEntity entity = new CertificateEntity();
		entity.setRemoteId(remoteId);
		entity.setCertificateName(name);
		// The UUID is set to the name, which gives each test certificate a distinct value.
		entity.setUuid(name);
		return entity;
	}

	private ProductUserEntity productUser(ProductEntity product, String userId, String name, long lastLogin) {
		ProductUserEntity entity = new ProductUserEntity();
		entity.setProductEntity(product);
		entity.setUserId(userId);
		entity.setUserName(name);
		entity.setLastLoginTimestamp(new Timestamp(lastLogin));
		productUserLogic.save(entity);
		return entity;
	}

	private MobileDeviceEntity mobileDevice(String guid, PlatformCode platform, String version,
			MobileUserEntity user, String tel) {
		MobileDeviceEntity device = new MobileDeviceEntity();
		device.setGuid(guid);
		device.setPlatformCode(platform.getId());
		device.setCurrentApplicationVersion(version);
		// The device and the SIM are inserted first, and only then is the link row joining device,
		// user and SIM added.
		mobileDeviceLogic.insert(device);
		MobileSimEntity sim = new MobileSimEntity();
		sim.setTel(tel);
		mobileSimLogic.insert(sim);
		mobileDeviceUserLogic.insert(device, user, sim);
		return device;
	}

	private static List<String> guids(List<MobileDeviceUserEntity> found) {
		// Maps results to device GUIDs so that order can be compared as a plain list.
		return found.stream().map(e -> e.getMobileDeviceEntity().getGuid()).collect(Collectors.toList());
	}
}
