/*
 * Runs fiscal printer operations as content provider calls and turns each reply into a response
 * object. Every method opens an UnstableCallClient on CONTENT_URI and calls it with a
 * FiscalPrinterMethod name. It sets the reply Bundle's class loader so the parcelable under
 * EXTRA_FISCAL_PRINTER_RESPONSE can be rebuilt, then reads it. Exceptions are logged. A null reply
 * or a missing extra yields a failed response carrying a localized error string, so these methods
 * never return null.
 */
package com.calvotro.common.argentina.printer.fiscal;

import android.content.Context;
import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.argentina.R;
import com.calvotro.common.argentina.printer.fiscal.response.FiscalPrinterResponse;
import com.calvotro.common.argentina.printer.fiscal.response.FiscalPrinterStatusResponse;
import com.calvotro.sdk.internal.util.UnstableCallClient;
import com.calvotro.sdk.v1.printer.Type;

public class FiscalPrinterManager {

  public static FiscalPrinterStatusResponse getStatus(Context context){
    Bundle response;
    FiscalPrinterStatusResponse fiscalPrinterStatusResponse = null;
    try {
      UnstableCallClient ucc = new UnstableCallClient(context.getContentResolver(),
          FiscalPrinterConstants.CONTENT_URI);
      response = ucc.call(FiscalPrinterConstants.FiscalPrinterMethod.STATUS.toString(), null, null, null);
      if(response!=null) {
        // Without the caller's class loader the Bundle cannot find the response classes when
        // unparcelling.
        response.setClassLoader(context.getClassLoader());
        // The cast assumes the provider packed a FiscalPrinterStatusResponse; another type throws
        // ClassCastException, which the catch turns into the failure response.
        fiscalPrinterStatusResponse = (FiscalPrinterStatusResponse) response.getParcelable("EXTRA_FISCAL_PRINTER_RESPONSE");
      }
    } catch (Exception e) {
      ALog.e(FiscalPrinterManager.class,e,"getStatus failed");
    }
    if(fiscalPrinterStatusResponse==null){
      fiscalPrinterStatusResponse = new FiscalPrinterStatusResponse(false, context.getResources().getString(R.string.error_requesting_fiscal_printer_status));
    }
    return fiscalPrinterStatusResponse;
  }

  /**
   * Sends the type's enum name under EXTRA_FISCAL_PRINTER_TYPE; a null type throws
   * NullPointerException here, outside any catch.
   */
  public static FiscalPrinterStatusResponse getAutodiscoveryStatus(Context context, Type fiscalPrinterType){
    Bundle extrasBundle = new Bundle();
    extrasBundle.putString("EXTRA_FISCAL_PRINTER_TYPE", fiscalPrinterType.name());
    return getAutodiscoveryStatus(context, extrasBundle);
  }

  public static FiscalPrinterStatusResponse getAutodiscoveryStatus(Context context, Bundle extras){
    Bundle response;
    FiscalPrinterStatusResponse fiscalPrinterStatusResponse = null;
    try {
      UnstableCallClient ucc = new UnstableCallClient(context.getContentResolver(),
              FiscalPrinterConstants.CONTENT_URI);
      // The caller's extras are forwarded with the call, whereas STATUS and PRINT_TEST send none.
      response = ucc.call(FiscalPrinterConstants.FiscalPrinterMethod.AUTODISCOVER.toString(),
              null, extras, null);
      if(response!=null) {
        response.setClassLoader(context.getClassLoader());
        fiscalPrinterStatusResponse = (FiscalPrinterStatusResponse) response.getParcelable("EXTRA_FISCAL_PRINTER_RESPONSE");
      }
    } catch (Exception e) {
      ALog.e(FiscalPrinterManager.class,e,"getStatus failed");
    }
    if(fiscalPrinterStatusResponse==null){
      fiscalPrinterStatusResponse = new FiscalPrinterStatusResponse(false, context.getResources().getString(R.string.error_requesting_fiscal_printer_status));
    }
    return fiscalPrinterStatusResponse;
  }

  /**
   * Same flow with PRINT_TEST, reading a plain FiscalPrinterResponse and falling back to the test
   * error string.
   */
  public static FiscalPrinterResponse printTest(Context context){
    Bundle response;
    FiscalPrinterResponse fiscalPrinterResponse = null;
    try {
      UnstableCallClient ucc = new UnstableCallClient(context.getContentResolver(),
              FiscalPrinterConstants.CONTENT_URI);
      response = ucc.call(FiscalPrinterConstants.FiscalPrinterMethod.PRINT_TEST.toString(), null, null, null);
      if(response!=null) {
        response.setClassLoader(context.getClassLoader());
        fiscalPrinterResponse = (FiscalPrinterResponse) response.getParcelable("EXTRA_FISCAL_PRINTER_RESPONSE");
      }
    } catch (Exception e) {
      ALog.e(FiscalPrinterManager.class,e,"printTest failed");
    }
    if(fiscalPrinterResponse==null){
      fiscalPrinterResponse = new FiscalPrinterResponse(false, context.getResources().getString(R.string.error_requesting_fiscal_printer_test));
    }
    return fiscalPrinterResponse;
  }

}
