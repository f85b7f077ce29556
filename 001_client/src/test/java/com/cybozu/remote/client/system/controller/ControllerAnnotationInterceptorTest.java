/*
 * Checks the licence gate on the certificate API, using the licences and licenseLogic provided by
 * SpringTestBase. With no licence, the API answers 403 NO_CERTIFICATE_LICENSE. With a valid
 * CERTIFICATE licence, listing works. After the same licence is moved into the past, listing still
 * works, but a POST is refused with CERTIFICATE_LICENSE_EXPIRED. Licences are cleared after the
 * test so later tests start without one.
 */
package com.cybozu.remote.client.system.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.db.entity.LicenseEntity;
import com.cybozu.remote.common.constant.LicenseType;
import com.cybozu.remote.common.constant.PlanType;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ControllerAnnotationInterceptorTest extends SpringTestBase {

	@AfterEach
	void removeLicences() {
		clearLicenses();
	}

	@Test
	void personalCertificateApisNeedTheLicenceAndAnExpiredOneRefusesOnlyPost() throws Exception {
		// Clears first, so the first request sees no licence whatever earlier tests left.
		clearLicenses();
		mockMvc.perform(get("/api/certificates").with(user("admin").roles("ADMIN")))
				.andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("NO_CERTIFICATE_LICENSE"));

		// The returned entity is kept so its expiry date can be changed and saved below.
		LicenseEntity licence = putLicense(LicenseType.CERTIFICATE, PlanType.PREMIUM, 10);
		mockMvc.perform(get("/api/certificates").with(user("admin").roles("ADMIN")))
				.andExpect(status().isOk()).andExpect(jsonPath("$.certificates").isArray());

		// Two days before now puts the expiry clearly in the past.
		licence.setExpireDate(new java.sql.Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
		licenseLogic.update(licence);
		// An expired licence still allows reading.
		mockMvc.perform(get("/api/certificates").with(user("admin").roles("ADMIN"))).andExpect(status().isOk());
		// The body is an empty JSON object. The answer is the licence error, not a validation
		// error, so the gate is checked before the body.
		mockMvc.perform(post("/api/certificates").with(user("admin").roles("ADMIN")).with(csrf())
				.contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("CERTIFICATE_LICENSE_EXPIRED"));
	}
}
