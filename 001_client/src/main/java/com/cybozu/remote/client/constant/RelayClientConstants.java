/*
 * Holds shared Relay Client constants, currently the immutable set of lowercase image extensions
 * accepted for a portal logo.
 */
package com.cybozu.remote.client.constant;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Relay Client の定数
 */
public final class RelayClientConstants {

	/** ポータルのロゴに使える画像の拡張子(小文字) */
	public static final Set<String> ACCEPT_IMAGE_EXTENSION = ImmutableSet.of("gif", "jpg", "jpeg", "png");

	private RelayClientConstants() {
	}
}
