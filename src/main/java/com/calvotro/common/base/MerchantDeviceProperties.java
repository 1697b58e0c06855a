package com.calvotro.common.base;

/**
 * POJO: this device's own settings for the merchant (/v2/merchant/{mid}/devices/{deviceId}/properties):
 * its name, the prefix of its order numbers, its terminal number and how long to wait for a USB printer.
 */
public class MerchantDeviceProperties {
    public String name;
    public String orderPrefix;
    public Integer terminalPrefix;
    public Integer usbPrintWait;

    public static class MerchantDevicePropertiesResponse {
        public MerchantDeviceProperties device;
    }
}
