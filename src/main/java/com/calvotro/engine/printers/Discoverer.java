/*
 * Finds printers by running a set of per-type discoverers chosen for the current device and
 * feature flags. Each call first blocks while feature flags are fetched, then builds a new list of
 * discoverers. discover() runs them one after another on the calling thread and joins their
 * results in list order. discover(listener) runs each one as a task on a shared cached thread
 * pool, reports each one's types and printers to the listener as it finishes, and blocks until
 * every task is done.
 */
package com.calvotro.engine.printers;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.core.SettingName;
import com.calvotro.engine.services.ReceiptPrinterPlugins.bayleaf.Bayleaf;
import com.calvotro.engine.services.ReceiptPrinterPlugins.goldenoak.Goldenoak;
import com.calvotro.engine.services.ReceiptPrinterPlugins.image.Image;
import com.calvotro.engine.services.ReceiptPrinterPlugins.seiko.SeikoMini;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Discoverer {

  /**
   * One pool shared by all instances; a cached pool makes threads as needed and reuses idle ones,
   * with this class's name given to the thread factory.
   */
  private static final ExecutorService EXEC = Executors.newCachedThreadPool(new NamingThreadFactory(Discoverer.class.getName()));

  private final Context context;
  private final FeatureFlagsConnector connector;

  public Discoverer(Context context) {
    // Keeping the application context means discoverers do not hold on to a shorter-lived context
    // such as the calling service.
    this.context = context.getApplicationContext();
    this.connector = FeatureFlagsConnector.getInstance(this.context);
  }

  private List<PrinterDiscover> getPrinterDiscovers() {
    // Both discover methods wait on this fetch before any discovery starts, so the flag checks
    // below see fetched values.
    connector.blockingFetchFeatureFlags();
    List<PrinterDiscover> discovers = new ArrayList<PrinterDiscover>();

    // Seiko USB and networked printers, only on C100
    if (Platform.get() == Platform.C100) {
      discovers.add(new SeikoPrinterDiscover(context));
    }

    // Add Figleaf as mobile printer
    if (Platform.isCloverMobile()) {
      discovers.add(new FigleafPrinterDiscover(context));
    }

    // Add Seiko Mini as a receipt printer
    if (SeikoMini.isSupported(context)) {
      discovers.add(new SeikoMiniPrinterDiscover(context));

      // Add Hasar as receipt printer if the Hasar flag is on
      if(connector.isFeatureFlagEnabled(SettingName.ARGENTINA_FISCAL_PRINTER_ENABLED.name())) {
        discovers.add(new HasarPrinterDiscover(context));
      }
    }

    // Bay Leaf
    if (Bayleaf.isSupported(context)) {
      discovers.add(new BayleafPrinterDiscover(context));

      // Add Hasar as receipt printer if the Hasar flag is on
      if(connector.isFeatureFlagEnabled(SettingName.ARGENTINA_FISCAL_PRINTER_ENABLED.name())) {
        discovers.add(new HasarPrinterDiscover(context));
      }
    }

    // Golden Oak
    if (Goldenoak.isSupported(context)) {
      discovers.add(new GoldenoakPrinterDiscover(context));
    }

    // Image
    if (Image.isSupported(context)) {
      discovers.add(new ImagePrinterDiscover(context));
    }

    // Star last
    discovers.add(new StarPrinterDiscover(context));

    return discovers;
  }

  public List<Printer> discover() {
    List<Printer> printers = new ArrayList<Printer>();
    for (PrinterDiscover pd : getPrinterDiscovers()) {
      ALog.d(this, "discovering printers for: %s ...", pd);
      // An exception from any discoverer propagates out of this method and the printers gathered
      // so far are lost.
      List<Printer> typePrinters = pd.discover();
      ALog.d(this, "discovered printers for: %s, printers: %s", pd, typePrinters);
      printers.addAll(typePrinters);
    }

    return printers;
  }

  public void discover(final DiscoveryListener listener) {
    Collection<Callable<Void>> commands = new ArrayList<Callable<Void>>();
    for (final PrinterDiscover pd : getPrinterDiscovers()) {
      commands.add(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          List<Type> types = pd.getTypes();
          ALog.i(this, "discovering printers for printer types: %s ...", types);
          long start = System.currentTimeMillis();
          List<Printer> printers = pd.discover();
          long elapsed = System.currentTimeMillis() - start;
          ALog.i(this, "done discovering printers for printer types: %s, elapsed: %sms", types, elapsed);
          // The listener is called from pool threads, possibly several at the same time, once for
          // each discoverer that finishes without throwing.
          listener.onDiscovered(types, printers);
          return null;
        }
      });
    }

    try {
      // invokeAll waits for all tasks; an exception from a task stays in its Future, which is not
      // read here, so that discoverer gives no callback. If the waiting thread is interrupted,
      // unfinished tasks are cancelled and the method returns.
      EXEC.invokeAll(commands);
    } catch (InterruptedException e) {
    }
  }

  /**
   * Receives the types a discoverer covers together with what it found, even when the printer list
   * is empty.
   */
  public interface DiscoveryListener {
    void onDiscovered(List<Type> types, List<Printer> printers);
  }
}
