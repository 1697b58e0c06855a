/*
 * Abstract transport for printer bytes. Subclasses implement connect, read, write, writeAsync and
 * close, and report connection and send progress. This base class keeps the Printer being served
 * and an optional listener for device status changes, which subclasses notify through
 * postStatusChange.
 */
package com.calvotro.seiko.lib.io;

import com.calvotro.seiko.lib.printer.Printer;

public abstract class PortManager {

    private Printer mPrinter;
    private OnDeviceStatusChangeListener mOnDeviceStatusChange;

    public abstract int read(byte[] buffer);

    public abstract int write(byte[] bytes);

    public abstract void writeAsync(byte[] bytes);

    public abstract boolean isDataSentFinished();

    public abstract boolean connect();

    public abstract void close();

    public abstract boolean isConnected();

    public Printer getPrinter() {
        return mPrinter;
    }

    public void setPrinter(Printer mPrinter) {
        this.mPrinter = mPrinter;
    }

    public OnDeviceStatusChangeListener getOnDeviceStatusChange() {
        return mOnDeviceStatusChange;
    }

    public void setOnDeviceStatusChange(OnDeviceStatusChangeListener mOnDeviceStatusChange) {
        this.mOnDeviceStatusChange = mOnDeviceStatusChange;
    }

    /**
     * Notifies the listener only when one is set. In either case it returns the same status
     * unchanged.
     */
    protected DeviceStatus postStatusChange(DeviceStatus status) {
        if (null != mOnDeviceStatusChange) {
            mOnDeviceStatusChange.onDeviceStatusChange(status);
        }
        return status;
    }
}
