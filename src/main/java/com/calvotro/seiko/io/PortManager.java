/*
 * Base class for printer ports. Subclasses supply connection, writing, reading and send-completion
 * checks. This class holds the target Printer and one status listener, which postStatusChange()
 * notifies.
 */
package com.calvotro.seiko.io;

import com.calvotro.seiko.printer.Printer;

public abstract class PortManager {

    private Printer mPrinter;

    public Printer getPrinter() {
        return mPrinter;
    }

    public void setPrinter(Printer printer) {
        this.mPrinter = printer;
    }

    private OnDeviceStatusChangeListener mOnDeviceStatusChange;

    public OnDeviceStatusChangeListener getOnDeviceStatusChange() {
        return mOnDeviceStatusChange;
    }

    public void setOnDeviceStatusChange(OnDeviceStatusChangeListener mOnDeviceStatusChange) {
        this.mOnDeviceStatusChange = mOnDeviceStatusChange;
    }

    public abstract boolean connect();

    public abstract void close();

    public abstract int write(byte[] data);

    public abstract void writeAsync(byte[] data);

    public abstract int read(byte[] buffer);

    public abstract boolean isConnected();

    public abstract boolean isDataSentFinished();

    /**
     * Returns its argument, so a caller can report a status and keep it as a result in one
     * expression. With no listener set, the status is only returned.
     */
    protected DeviceStatus postStatusChange(DeviceStatus status) {
        if (mOnDeviceStatusChange != null)
            mOnDeviceStatusChange.onDeviceStatusChange(status);

        return status;
    }
}
