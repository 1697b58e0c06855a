/*
 * Keeps one process-wide CAPD247 printer and mirrors its latest device and printer statuses in
 * static fields, all guarded by the class lock. connect builds the instance once with the
 * application context, installs the two status listeners, and queues a connection attempt on a
 * single-thread executor, so attempts run one after another off the caller's thread. closeInstance
 * closes and drops the instance, and queued attempts for a dropped instance return without
 * connecting. Printing succeeds only when the board reports success and the mirrored statuses map
 * to OK.
 */
package com.calvotro.seiko.lib.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.common2.printer.PrinterBitmapProvider;
import com.calvotro.seiko.lib.board.Command;
import com.calvotro.seiko.lib.board.IFD001Usb;
import com.calvotro.seiko.lib.board.InterfaceBoard;
import com.calvotro.seiko.lib.io.DeviceStatus;
import com.calvotro.seiko.lib.io.OnDeviceStatusChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shared instance of the Seiko CAPD247 USB printer, tracking its device and printer statuses.
 */
public class SeikoCapd247 extends SeikoUsbPrinter {
    /**
     * Extra time a queued attempt polls isConnected after the blocking connect call has returned.
     */
    private static final long CONNECT_WAIT = 20000L;
    /**
     * One thread, so queued connection attempts never overlap.
     */
    private static final Executor exec = Executors.newSingleThreadExecutor(new NamingThreadFactory(SeikoCapd247.class.getName()));
    private static SeikoCapd247 instance = null;

    /**
     * Latest list reported by the board; empty until the first report.
     */
    private static List<PrinterStatus> printerStatuses = Collections.emptyList();
    private static DeviceStatus deviceStatus = null;

    public synchronized static void connect(Context ctx) {
        if (instance == null) {
            instance = new SeikoCapd247(ctx.getApplicationContext()); // always pass in application context
            instance.setOnDeviceStatusChangeListener(new OnDeviceStatusChangeListener() {
                @Override
                public void onDeviceStatusChange(DeviceStatus deviceStatus) {
                    ALog.d(this, "device status change: %s", deviceStatus);
                    synchronized (SeikoCapd247.class) {
                        SeikoCapd247.deviceStatus = deviceStatus;
                    }
                }
            });
            instance.setOnPrinterStatusChangeListener(new OnPrinterStatusChangeListener() {
                @Override
                public void onPrinterStatusChange(ArrayList<PrinterStatus> printerStatuses) {
                    ALog.d(this, "printer status change: %s", printerStatuses);
                    synchronized (SeikoCapd247.class) {
                        // cut the paper once the door has been closed
                        if (SeikoCapd247.printerStatuses.contains(PrinterStatus.DOOR_OPEN)
                                && !printerStatuses.contains(PrinterStatus.DOOR_OPEN))
                            instance.cutPaper(Command.CUT.FULL);
                        SeikoCapd247.printerStatuses = printerStatuses;
                    }
                }
            });
        }
        // Each call while disconnected queues another attempt; the checks inside the runnable turn
        // the extra ones into no-ops.
        if (!instance.isConnected()) {
            final SeikoCapd247 printer = instance;
            SeikoCapd247.exec.execute(new Runnable() {
                @Override
                public void run() {
                    // The instance may have been closed since this attempt was queued.
                    if (printer != instance) {
                        return;
                    }
                    if (printer.isConnected()) {
                        return;
                    }
                    // This is the inherited instance connect, not the static connect(Context); it
                    // blocks through the USB search and permission steps itself.
                    printer.connect();
                    long now = System.currentTimeMillis();
                    long timeout = now + CONNECT_WAIT;
                    // Polls every 250 ms, stops as soon as the printer connects, and otherwise
                    // gives up after the wait with only a log line.
                    while (!printer.isConnected() && System.currentTimeMillis() < timeout) {
                        ALog.i(this, "not connected, waiting ...");
                        SystemClock.sleep(250);
                    }
                    ALog.i(this, "done waiting, connected: %s", printer.isConnected());
                }
            });
        }
    }

    public synchronized static void closeInstance() {
        if (instance == null) {
            return;
        }
        instance.close();
        instance = null;
    }

    /**
     * Returns the printer instance, starting a background connection if it isn't connected.
     */
    public synchronized static SeikoCapd247 getInstance(Context ctx) {
        // Returns at once, so the caller may get an instance that is still disconnected while its
        // attempt runs on the executor.
        if (instance == null || !instance.isConnected()) {
            connect(ctx);
        }

        return instance;
    }

    public synchronized static List<PrinterStatus> getPrinterStatuses() {
        if (printerStatuses.isEmpty()) {
            // NO_STATUS maps to OK in PrinterStatus.getPrinterStatuses, so before any report the
            // printer counts as ready.
            return Collections.singletonList(PrinterStatus.NO_STATUS);
        }
        return Collections.unmodifiableList(printerStatuses);
    }

    public synchronized static DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }
    
    private SeikoCapd247(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean printBitmap(Bitmap bitmap) {
        // The status check runs only after the board call succeeds, and it uses whatever statuses
        // were last reported.
        return super.printBitmap(bitmap) && com.calvotro.sdk.printers.PrinterStatus.isOk(PrinterStatus.getPrinterStatuses(getPrinterStatuses()));
    }

    @Override
    public boolean printBitmaps(PrinterBitmapProvider bitmapProvider) {
        return super.printBitmaps(bitmapProvider) && com.calvotro.sdk.printers.PrinterStatus.isOk(PrinterStatus.getPrinterStatuses(getPrinterStatuses()));
    }

    @Override
    protected InterfaceBoard createBoard() {
        return new IFD001Usb(this);
    }

    @Override
    public boolean hasAutoCutter() {
        return true;
    }

    @Override
    public int getBitmapChunk() {
        return 512;
    }

    @Override
    public int getLineWidthInCharacters() {
        return 36;
    }

    @Override
    public int getPageWidth() {
        return 576;
    }
}
