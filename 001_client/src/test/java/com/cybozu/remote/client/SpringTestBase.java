/*
 * Base class for integration tests that boots the whole application once, on a random port, with
 * MockMvc. A static initializer creates the conf and temp folders under the test home and points
 * RemoteEnv at that home. Subclasses get the injected MockMvc, the license logic and the shared
 * license map. They use putLicense and clearLicenses so that the database and the in-memory map
 * always change together.
 */
package com.cybozu.remote.client;

import com.cybozu.remote.client.boot.RelayClientService;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.client.db.logic.LicenseLogic;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PaymentType;
import com.cybozu.remote.common.constant.PlanType;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Springコンテキストを使うテストの基底クラス。<br>
 * 全テストで同じ設定を使い、コンテキストを1つだけ起動する。ホームフォルダは target/test-home。
 */
@SpringBootTest(classes = RelayClientService.class, webEnvironment = WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class SpringTestBase {

	/** テスト用のAppDir、RegistServiceName(RelayClientServiceの起動時と同じホームになる) */
	public static final String APP_DIR = new File("target").getAbsolutePath();
	/**
	 * HOME resolves to target/test-home under the working directory. RelayClientServiceTest passes
	 * APP_DIR and SERVICE_NAME as startup arguments, so a service started by main uses this same
	 * home.
	 */
	public static final String SERVICE_NAME = "test-home";
	public static final File HOME = new File(APP_DIR, SERVICE_NAME);

	static {
		// Static initialization makes these folders and the project home setting exist before any
		// subclass test runs.
		new File(HOME, "conf").mkdirs();
		new File(HOME, "temp").mkdirs();
		RemoteEnv.setProjectHome(HOME.getPath());
	}

	@Autowired
	protected MockMvc mockMvc;

	@Autowired
	protected LicenseLogic licenseLogic;

	@Autowired
	protected ConcurrentMap<Integer, LicenseEntity> licenseMap;

	/**
	 * テスト自身の呼び出しでライセンスを登録する(DBとリレー用のlicenseMapの両方)。
	 */
	protected LicenseEntity putLicense(LicenseType type, PlanType plan, int num) {
		LicenseEntity license = new LicenseEntity();
		license.setLicenseTypeId(type.getId());
		license.setPlanId(plan.getId());
		license.setPaymentTypeId(PaymentType.YEARLY.getId());
		license.setLicenseNum(BigDecimal.valueOf(num));
		// The validity window runs from one day before now to thirty days after, so the license is
		// current throughout a test run.
		long now = System.currentTimeMillis();
		license.setStartDate(new java.sql.Date(now - TimeUnit.DAYS.toMillis(1)));
		license.setExpireDate(new java.sql.Date(now + TimeUnit.DAYS.toMillis(30)));
		license.setCreateTimestamp(new Timestamp(now));
		license.setModifyTimestamp(new Timestamp(now));
		// The license is written to both stores because they are read separately, and updating
		// only one would leave the database and licenseMap disagreeing.
		licenseLogic.update(license);
		licenseMap.put(type.getId(), license);
		return license;
	}

	/**
	 * 登録したライセンスを全て消す。
	 */
	protected void clearLicenses() {
		licenseLogic.deleteAll();
		licenseMap.clear();
	}
}
