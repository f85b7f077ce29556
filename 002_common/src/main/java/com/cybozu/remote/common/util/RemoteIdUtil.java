/*
 * Checks remote IDs, which are R plus seven digits with no leading zero, and converts them to and
 * from plain integers.
 */
package com.cybozu.remote.common.util;

import java.util.regex.Pattern;

public class RemoteIdUtil {
  private static final String PREFIX_REMOTE_ID = "R";
  public static final String REMOTE_ID_FORMAT = "^" + PREFIX_REMOTE_ID + "[1-9][0-9]{6}$";
  private static final Pattern REMOTE_ID_PATTERN = Pattern.compile(REMOTE_ID_FORMAT);

  public static boolean isValidRemoteId(String remoteId) {
    if (remoteId == null) {
      return false;
    }
    return REMOTE_ID_PATTERN.matcher(remoteId).find();
  }

  public static boolean isValidInternalId(int internalRemoteId) {
    return toOfficial(internalRemoteId) != null;
  }

  public static Integer toInternal(String remoteId) {
    // The prefix is optional on input: "1234567" and "R1234567" both give 1234567.
    if (!remoteId.startsWith(PREFIX_REMOTE_ID)) {
      remoteId = PREFIX_REMOTE_ID + remoteId;
    }
    if (!isValidRemoteId(remoteId)) {
      return null;
    }
    // Returns null for input such as "R1234567\n": the pattern accepts it because $ may match
    // before a final line terminator, but parseInt rejects it.
    try {
      return Integer.parseInt(remoteId.substring(PREFIX_REMOTE_ID.length()));
    } catch (Exception e) {
      return null;
    }
  }

  public static String toOfficial(int internalRemoteId) {
    // 1234567 gives R1234567, but 123 gives R0000123 and 12345678 gives R12345678, and both are
    // rejected, so only 1000000 to 9999999 pass.
    String remoteId = String.format("%s%07d", PREFIX_REMOTE_ID, internalRemoteId);
    if (!isValidRemoteId(remoteId)) {
      return null;
    }
    return remoteId;
  }
}
