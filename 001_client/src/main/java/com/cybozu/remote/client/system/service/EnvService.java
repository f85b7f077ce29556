/*
 * Declares building an environment information string for a given locale.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.constant.Locale;

public interface EnvService {

    String buildEnvInfo(Locale locale);
}
