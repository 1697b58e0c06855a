package com.calvotro.engine.providers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.engine.printers.Discoverer;
import com.calvotro.provider.PrintersDiscoverContract;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the printer discovery and puts what it finds in the printers_discover provider, replacing, for each
 * discoverer, what was found before for its types. With the extra "printerTypes" (a Type) only the
 * discoverers of that type are refreshed.
 */
public class PrintersDiscoveryService extends IntentService {

  public PrintersDiscoveryService() {
    super(PrintersDiscoveryService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    final Type only = intent == null ? null : (Type) intent.getParcelableExtra("printerTypes");
    new Discoverer(this).discover(new Discoverer.DiscoveryListener() {
      @Override
      public void onDiscovered(List<Type> types, List<Printer> printers) {
        if (only != null && !types.contains(only)) {
          return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("type", new ArrayList<Type>(types));
        bundle.putParcelableArrayList("printers", new ArrayList<Printer>(printers));
        try {
          getContentResolver().call(PrintersDiscoverContract.PrintersDiscover.CONTENT_URI, "insertType", null, bundle);
        } catch (RuntimeException e) {
          ALog.e(PrintersDiscoveryService.this, e, "unable to store discovered printers: %s", printers);
        }
      }
    });
  }
}
