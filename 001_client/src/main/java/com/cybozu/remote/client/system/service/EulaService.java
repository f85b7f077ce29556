/*
 * Declares fetching the trial EULA as a DTO; the call may throw IOException.
 */
package com.cybozu.remote.client.system.service;

import com.cybozu.remote.client.system.dto.EulaDto;

import java.io.IOException;

public interface EulaService {

    EulaDto getTrialEula() throws IOException;
}
