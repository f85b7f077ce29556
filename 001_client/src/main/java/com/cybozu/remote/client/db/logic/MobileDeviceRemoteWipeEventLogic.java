/*
 * Declares storage of pending remote-wipe events keyed by mobile device guid: push with a platform
 * code, read, take, remove, and list all guids.
 */
package com.cybozu.remote.client.db.logic;

import com.cybozu.remote.client.db.entity.MobileDeviceRemoteWipeEventEntity;

import java.util.List;

public interface MobileDeviceRemoteWipeEventLogic {

  MobileDeviceRemoteWipeEventEntity take(String mobileDeviceGuid);

  void remove(String mobileDeviceGuid);

  MobileDeviceRemoteWipeEventEntity getByGuid(String mobileDeviceGuid);

  List<String> getGuids();

  void push(String mobileDeviceGuid, String platformCode);
}
