/*
 * Lists the states that port managers and the USB pairing receiver report through
 * OnDeviceStatusChangeListener. The USB connect path also returns some of these values as its
 * result, and it tries again for as long as that result is the permission-request value.
 */
package com.calvotro.seiko.io;

public enum DeviceStatus {

    /**
     * 检测到匹配的打印机
     */
    STATUS_DEVICE_FOUND,

    /**
     * 未检测到任何已配匹的打印机
     */
    STATUS_DEVICE_NOT_FOUND,

    /**
     * 正在连接打印机
     */
    STATUS_DEVICE_CONNECTING,

    /**
     * 已连接到打印机
     */
    STATUS_DEVICE_CONNECTED,

    /**
     * 已断开打印机连接
     */
    STATUS_DEVICE_CONNECTION_CLOSE,

    /**
     * 连接打印机失败
     */
    STATUS_DEVICE_CONNECTION_FAILED,

    /**
     * 尝试连接打印机，打印机未指定
     */
    STATUS_DEVICE_CONNECTION_FAILED_DEVICE_NOT_SPECIFIED,

    /**
     * 开始扫描打印机
     */
    STATUS_DEVICE_START_SEARCHING,

    /**
     * 正在请求打印机使用权限
     */
    STATUS_DEVICE_PERMISSION_REQUEST,

    /**
     * 打印机使用权限已经获取
     */
    STATUS_DEVICE_PERMISSION_GRANTED,

    /**
     * 打印机使用权限已经拒绝
     */
    STATUS_DEVICE_PERMISSION_DENIED,

    /**
     * 新的打印机已经连接
     */
    STATUS_DEVICE_ATTACHED,

    /**
     * 已经有打印机断开连接
     */
    STATUS_DEVICE_DETACHED

}
