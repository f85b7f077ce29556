/*
 * Looks up localized message text through the injected Spring MessageSource, as a Spring component
 * so it can be injected wherever messages are needed.
 */
package com.cybozu.remote.client;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * メッセージリソース(i18n/messages)から言語ごとのメッセージを取得します.
 */
@Component
public class ResourceBundleContainer {

	@Autowired
	private MessageSource messageSource;

	/**
	 * メッセージを取得します.
	 *
	 * @param key    メッセージのキー
	 * @param locale 言語. nullの場合はJVMの既定の言語
	 * @return メッセージ(書式は展開しない)
	 */
	public String getMessage(String key, Locale locale) {
		// Passing null arguments leaves placeholders such as {0} unexpanded; a key with no message
		// makes MessageSource throw NoSuchMessageException.
		return messageSource.getMessage(key, null, locale);
	}
}
