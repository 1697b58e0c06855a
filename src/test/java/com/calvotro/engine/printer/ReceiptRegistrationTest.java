/*
 * Checks that another app's registered receipt URI is queried when a receipt prints, and is no
 * longer queried once unregistered. The test activates a merchant and configures an image receipt
 * printer through the printer service. It installs a content provider at the registered URI's
 * authority, then binds the registration service and calls it with the binder calling uid switched
 * to the other app's uid. Printing a static receipt job and running the started services makes the
 * engine query that provider. The provider's static list of asked URIs is what the assertions
 * count and inspect.
 */
package com.calvotro.engine.printer;

import static com.calvotro.engine.printer.Printing.activate;
import static com.calvotro.engine.printer.Printing.bundle;
import static com.calvotro.engine.printer.Printing.job;
import static com.calvotro.engine.printer.Printing.printer;
import static com.calvotro.engine.printer.Printing.printerService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.calvotro.engine.EngineRule;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.Category;
import com.calvotro.sdk.v1.printer.IReceiptRegistrationService;
import com.calvotro.sdk.v1.printer.LegacyType;
import com.calvotro.sdk.v1.printer.Printer;
import com.calvotro.sdk.v1.printer.ReceiptRegistration;
import com.calvotro.sdk.v1.printer.job.StaticReceiptPrintJob;
import com.calvotro.sdk.v3.order.Order;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another app's lines on the receipts: it registers its receipt URI, which the engine reads at print time. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptRegistrationTest {

  /**
   * Uid that the register and unregister calls are made under; the package manager maps it to the
   * loyalty package name.
   */
  private static final int LOYALTY_UID = 10077;
  /**
   * Registered URI; its authority is also where LoyaltyReceiptProvider is installed, so the
   * engine's queries on it reach that provider.
   */
  private static final Uri FOOTER = Uri.parse("content://com.example.loyalty.receipt/footer");

  @Rule
  public final EngineRule engine = new EngineRule();

  /** The loyalty app's receipt provider: a line of text for each receipt, keeping what it was asked for. */
  public static final class LoyaltyReceiptProvider extends ContentProvider {
    /**
     * Static and thread-safe, since the provider instance is created by the framework and the test
     * reads it only through this field; the test clears it before printing so only its own queries
     * count.
     */
    static final List<Uri> asked = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return "vnd.android.cursor.dir/receipt_text";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Keeping the whole URI lets the test read back the query parameters the engine appended:
      // merchant, order, width and account.
      asked.add(uri);
      MatrixCursor cursor = new MatrixCursor(new String[] {"text"});
      // One row in a single "text" column; if merchant_id is missing, getQueryParameter gives null
      // and the text ends in "null".
      cursor.addRow(new Object[] {"120 points\nThank you " + uri.getQueryParameter("merchant_id")});
      return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // The provider is read-only: insert, update and delete all throw.
      throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }
  }

  @Test
  public void registeredUriIsReadIntoReceipts() throws Exception {
    Account account = activate(engine);
    // IMAGE_576 is chosen so the receipt_width passed to the provider is 576, as asserted further
    // down.
    Printer printer = printerService(engine, account).setPrinter(printer(LegacyType.IMAGE_576, Category.RECEIPT), new ResultStatus());
    Robolectric.setupContentProvider(LoyaltyReceiptProvider.class, FOOTER.getAuthority());
    LoyaltyReceiptProvider.asked.clear();
    // The package manager resolves LOYALTY_UID to this name, which the registration is expected to
    // carry.
    shadowOf(engine.app.getPackageManager()).setNameForUid(LOYALTY_UID, "com.example.loyalty");
    IReceiptRegistrationService registrations = IReceiptRegistrationService.Stub.asInterface(engine.android.bind(
        new Intent().setClassName(engine.app, ReceiptRegistrationService.class.getName())
            .putExtra("clover.intent.extra.ACCOUNT", account)));

    ResultStatus status = new ResultStatus();
    // The calling uid is set only around register and is reset right after, so the later calls are
    // made as the engine's own process.
    ShadowBinder.setCallingUid(LOYALTY_UID);
    registrations.register(FOOTER, status);
    ShadowBinder.setCallingUid(android.os.Process.myUid());
    assertEquals(200, status.getStatusCode());
    List<ReceiptRegistration> registered = registrations.getRegistrations(status);
    assertEquals(1, registered.size());
    // register takes only the URI, so the package in the single registration comes from the
    // calling uid.
    assertEquals("com.example.loyalty " + FOOTER, registered.get(0).pkg + " " + registered.get(0).uri);

    Order order = new Order("{\"id\":\"O1\",\"currency\":\"USD\",\"testMode\":false,\"total\":250,\"createdTime\":1700000000000,"
        + "\"lineItems\":{\"elements\":[{\"id\":\"L1\",\"name\":\"Tea\",\"price\":250}]}}");
    // job() writes PrintJob's base bundle, then two further levels: the first carries the order,
    // the second is empty.
    StaticReceiptPrintJob receipt = job(StaticReceiptPrintJob.CREATOR, bundle("order", order), bundle());
    receipt.print(engine.app, account, printer);
    // print only starts services; running them is what makes the engine read the registered URI.
    engine.android.runStartedServices();
    assertEquals(1, LoyaltyReceiptProvider.asked.size());
    Uri asked = LoyaltyReceiptProvider.asked.get(0);
    // M1 and O1 are the activated merchant and the order above, and 576 is the width of the
    // configured IMAGE_576 printer.
    assertEquals("M1 O1 576 " + account.name, asked.getQueryParameter("merchant_id") + " " + asked.getQueryParameter("order_id")
        + " " + asked.getQueryParameter("receipt_width") + " " + asked.getQueryParameter("account_name"));

    // once unregistered, the app is no longer asked
    ShadowBinder.setCallingUid(LOYALTY_UID);
    // Unregistering must come from the same uid that registered.
    registrations.unregister(FOOTER, status);
    ShadowBinder.setCallingUid(android.os.Process.myUid());
    assertTrue(registrations.getRegistrations(status).isEmpty());
    receipt.print(engine.app, account, printer);
    engine.android.runStartedServices();
    // The count is still one, so the second print did not query the provider.
    assertEquals(1, LoyaltyReceiptProvider.asked.size());
  }
}
