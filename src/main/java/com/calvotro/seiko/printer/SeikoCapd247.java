/*
 * Keeps one process-wide CAPD247 printer and caches its latest device and printer statuses in
 * static fields. connect builds the instance once, registers listeners that store incoming
 * statuses under the class lock, and starts a background connection attempt. getInstance reuses
 * the instance, and the status getters read the cache under that same lock.
 */
package com.calvotro.seiko.printer;

import android.content.Context;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.seiko.board.Command;
import com.calvotro.seiko.board.IFD001Usb;
import com.calvotro.seiko.board.InterfaceBoard;
import com.calvotro.seiko.io.DeviceStatus;
import com.calvotro.seiko.io.OnDeviceStatusChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SeikoCapd247 extends SeikoUsbPrinter {
  /**
   * Milliseconds to wait for the connection; at 250 ms per poll that is about 80 checks.
   */
  private static final long CONNECT_WAIT = 20000;
  /**
   * One worker thread, so repeated connection attempts run strictly one after another.
   */
  private static final Executor exec = Executors.newSingleThreadExecutor(new NamingThreadFactory(SeikoCapd247.class
      .getName()));
  private static SeikoCapd247 instance = null;
  /**
   * Empty until the board first reports, which getPrinterStatuses turns into NO_STATUS.
   */
  private static List<PrinterStatus> printerStatuses = Collections.emptyList();
  private static DeviceStatus deviceStatus = null;

  public synchronized static void connect(Context context) {
    if (instance == null) {
      // Holds the application context so the long-lived singleton does not keep the caller's
      // context.
      instance = new SeikoCapd247(context.getApplicationContext());

      instance.setOnDeviceStatusChangeListener(new OnDeviceStatusChangeListener() {
        public void onDeviceStatusChange(DeviceStatus status) {
          ALog.d(this, "device status change: %s", status);
          synchronized (SeikoCapd247.class) {
            SeikoCapd247.deviceStatus = status;
          }
        }
      });

      instance.setOnPrinterStatusChangeListener(new OnPrinterStatusChangeListener() {
        public void onPrinterStatusChange(ArrayList<PrinterStatus> statuses) {
          ALog.d(this, "printer status change: %s", statuses);
          synchronized (SeikoCapd247.class) {
            // A door going from open to not open triggers a full cut, so the old list must be
            // checked before it is replaced.
            if (printerStatuses.contains(PrinterStatus.DOOR_OPEN) && !statuses.contains(PrinterStatus.DOOR_OPEN)) {
              instance.cutPaper(Command.CUT.FULL);
            }
            SeikoCapd247.printerStatuses = statuses;
          }
        }
      });
    }

    // The attempt runs on the executor, so this method returns before the printer is ready.
    if (!instance.isConnected()) {
      exec.execute(new Runnable() {
        public void run() {
          instance.connect();

          // wait for the connection, up to CONNECT_WAIT
          long start = System.currentTimeMillis();
          while (!instance.isConnected() && (System.currentTimeMillis() < start + CONNECT_WAIT)) {
            ALog.i(this, "not connected, waiting ...");
            SystemClock.sleep(250);
          }
          ALog.i(this, "done waiting, connected: %s", instance.isConnected());
        }

      });
    }
  }

  public synchronized static SeikoCapd247 getInstance(Context context) {
    // Since connect is asynchronous, the returned instance may still be disconnected.
    if (instance == null || !instance.isConnected()) {
      connect(context);
    }
    return instance;
  }

  /**
   * Returns a read-only view rather than the cached list itself.
   */
  public synchronized static List<PrinterStatus> getPrinterStatuses() {
    return printerStatuses.isEmpty() ? Collections.singletonList(PrinterStatus.NO_STATUS) : Collections
        .unmodifiableList(printerStatuses);
  }

  public synchronized static DeviceStatus getDeviceStatus() {
    return deviceStatus;
  }

  private SeikoCapd247(Context context) {
    super(context);
  }

  @Override
  public int getPageWidth() {
    return 576;
  }

  @Override
  public int getLineWidthInCharacters() {
    return 36;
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
  protected InterfaceBoard createBoard() {
    return new IFD001Usb(this);
  }

}
