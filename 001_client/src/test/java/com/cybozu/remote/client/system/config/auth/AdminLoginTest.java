/*
 * Checks admin login against the password stored through RelayClientConfig, using one
 * MockHttpSession across requests. The session is refused with 401 before login, accepted after a
 * login with the right form parameter, and refused again after logout. A password that differs
 * only in letter case is refused with FAIL_LOGIN.
 */
package com.cybozu.remote.client.system.config.auth;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.relayclient.RelayClientConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

class AdminLoginTest extends SpringTestBase {

	@Autowired
	private RelayClientConfig relayClientConfig;

	@Test
	void theStoredPasswordLogsInForTheSessionUntilLogout() throws Exception {
		relayClientConfig.updateAdminPassword("admin-Passw0rd");
		// The same session object carries the login's authentication from one request to the next;
		// without it each request would be anonymous.
		MockHttpSession session = new MockHttpSession();
		// A GET needs no CSRF token, so this 401 comes only from the missing login.
		mockMvc.perform(get("/api/connectionStatus").session(session)).andExpect(status().isUnauthorized());

		// Login and logout are POSTs and need the CSRF token. The password goes as a form
		// parameter, not as JSON.
		mockMvc.perform(post("/api/login").session(session).with(csrf()).param("password", "admin-Passw0rd"))
				.andExpect(status().isOk());
		mockMvc.perform(get("/api/connectionStatus").session(session))
				.andExpect(status().isOk()).andExpect(jsonPath("$.connected").value(false));

		mockMvc.perform(post("/api/logout").session(session).with(csrf())).andExpect(status().isOk());
		// After logout the same session no longer passes, so the logout cleared its
		// authentication.
		mockMvc.perform(get("/api/connectionStatus").session(session)).andExpect(status().isUnauthorized());
	}

	@Test
	void aWrongPasswordIsRefused() throws Exception {
		relayClientConfig.updateAdminPassword("admin-Passw0rd");
		// Only the case of the first letter differs from the stored password, so the comparison is
		// case-sensitive.
		mockMvc.perform(post("/api/login").with(csrf()).param("password", "admin-passw0rd"))
				.andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("FAIL_LOGIN"));
	}
}
