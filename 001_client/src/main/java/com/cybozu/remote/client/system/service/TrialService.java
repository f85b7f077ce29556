/*
 * Declares one getter that returns the trial certificate archive as a String.
 */
package com.cybozu.remote.client.system.service;

public interface TrialService {

    String getTrialCertificateArchive();
}
