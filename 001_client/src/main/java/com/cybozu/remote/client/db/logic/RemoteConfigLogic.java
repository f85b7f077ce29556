/*
 * Declares string key-value configuration storage: updating a key and reading its value as an
 * Optional.
 */
package com.cybozu.remote.client.db.logic;

import java.util.Optional;

public interface RemoteConfigLogic {
  void update(String key, String value);

  Optional<String> findValue(String key);
}
