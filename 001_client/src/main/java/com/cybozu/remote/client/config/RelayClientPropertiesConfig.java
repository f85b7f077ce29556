package com.cybozu.remote.client.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.PropertySource;

/**
 * 起動時に読み込むpropertiesファイルを変更する
 */
@Configuration
@PropertySource(value = "file:${relay-client.properties}", ignoreResourceNotFound = true)
public class RelayClientPropertiesConfig {

	/**
	 * profileが「dev」の時のみ読み込む設定
	 */
	@Profile("dev")
	@Configuration
	@PropertySource("classpath:RelayClient.properties")
	public static class DevConfig {
	}
}
