/*
 * Checks that a message stored through RelayClientConfig survives a restart. The test writes it
 * through the autowired bean and boots a second, non-web Spring context from RestartedConfig
 * alone. It reads the message back through that context's own RelayClientConfig bean, then puts
 * the old value back. The nested configuration brings up only the data source, JPA and transaction
 * setup, the entity and repository scans, and the two implementation classes. So the reread value
 * must come from the stored row, not from any bean of the running context.
 */
package com.cybozu.remote.client.relayclient.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cybozu.remote.client.SpringTestBase;
import com.cybozu.remote.client.db.entity.RemoteConfigEntity;
import com.cybozu.remote.client.db.logic.impl.RemoteConfigLogicImpl;
import com.cybozu.remote.client.db.repository.RemoteConfigRepository;
import com.cybozu.remote.client.relayclient.RelayClientConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

class RelayClientConfigImplTest extends SpringTestBase {

	@Autowired
	private RelayClientConfig relayClientConfig;

	/** 再起動後のコンテキスト: 同じDB(jdbc:h2:mem:test)に新しい接続プールとEntityManagerで繋ぐ設定部品だけ */
	@Configuration
	@ImportAutoConfiguration({ DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class,
			TransactionAutoConfiguration.class })
	@EntityScan(basePackageClasses = RemoteConfigEntity.class)
	@EnableJpaRepositories(basePackageClasses = RemoteConfigRepository.class, includeFilters = @ComponentScan.Filter(
			type = FilterType.ASSIGNABLE_TYPE, classes = RemoteConfigRepository.class))
	@Import({ RemoteConfigLogicImpl.class, RelayClientConfigImpl.class })
	static class RestartedConfig {
	}

	@Test
	void aStoredSettingIsReadBackAfterARestart() {
		// The old message is kept so the finally block can write it back for the other tests that
		// share the same stored settings.
		String previous = relayClientConfig.getMessage();
		relayClientConfig.updateMessage("message kept over a restart");
		// Try-with-resources closes the second context, with its own pool and EntityManager,
		// before the restore below runs.
		try (ConfigurableApplicationContext restarted = new SpringApplicationBuilder(RestartedConfig.class)
				.web(WebApplicationType.NONE).run()) {
			RelayClientConfig reread = restarted.getBean(RelayClientConfig.class);
			assertEquals("message kept over a restart", reread.getMessage());
		} finally {
			// Runs even when the assertion fails, so a failed run does not leave the test message
			// behind.
			relayClientConfig.updateMessage(previous);
		}
	}
}
