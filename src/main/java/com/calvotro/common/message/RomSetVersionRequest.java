package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * Reports the ROM version running on a device (/v2/rom/current). A null version means unknown.
 */
public class RomSetVersionRequest extends CoreBaseRequest {
  public String uuid;
  public Integer version;

  static public RomSetVersionRequest createRequest(String uuid, Integer version) {
    RomSetVersionRequest request = new RomSetVersionRequest();
    request.uuid = uuid;
    request.version = version;
    return request;
  }
}
