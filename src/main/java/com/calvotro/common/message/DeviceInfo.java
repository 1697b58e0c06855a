package com.calvotro.common.message;

/**
 * Device registration (/cos/v1/create_device): the answer holds the device id and its client
 * certificate (PKCS12, Base64).
 */
public class DeviceInfo {
  public String deviceId;
  public String cert;

  public static class CreateDeviceRequest {
    public String secureId;
    public int versionCode;
    public String cpuId;
    public String serial;

    public CreateDeviceRequest() {
      // for Jackson
    }

    public CreateDeviceRequest(String secureId, int versionCode, String cpuId) {
      this.secureId = secureId;
      this.versionCode = versionCode;
      this.cpuId = cpuId;
    }
  }
}
