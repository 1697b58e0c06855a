/*
 * Drives the shared activity screens under Robolectric against an engine that activates a merchant
 * in Germany. Each test first calls activate, which registers the merchant, owner and apps, plays
 * the work that activation starts, and wires the connector services that a screen's setup binds.
 * Screens are then built with Robolectric and driven by clicks, menu items and main-looper idling,
 * and engine.android.await polls for results that the app's threads produce. The Host activity
 * records every listener callback in its heard list, so tests can check both which events happened
 * and their order.
 */
package com.calvotro.common2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common2.orders.AvsEntryFragment;
import com.calvotro.common2.receipt.WebReceiptActivity;
import com.calvotro.common2.signature.SignatureCache;
import com.calvotro.common2.signature.VerifySignatureDialogFragment;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.order.IOrderService;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.AccountAuthenticatorTest;
import com.calvotro.sdk.util.CloverAuth;
import com.calvotro.sdk.util.CustomerMode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The screens of common2 on their CommonActivity base. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommonScreensTest {

  /**
   * Gives each test its own server, app and AndroidPlayer, reached through engine.server,
   * engine.app and engine.android.
   */
  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Activates a merchant (in Germany) with its owner and apps, and plays what a CommonActivity's
   * setup reaches: its connectors' services and the account manager's authenticator.
   */
  public static Account activate(EngineRule engine) {
    // The country DE matters later: the address-entry test expects no postal code field for this
    // merchant.
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Laden\",\"country\":\"DE\",\"locale\":\"de_DE\",\"defaultCurrency\":\"EUR\"}");
    // The owner has PIN 1111, and the logout test depends on that PIN. The name "Owner" is what
    // the user menu shows.
    engine.server.put("/v3/merchants/M1/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,\"email\":\"o@shop\","
        + "\"pin\":\"1111\",\"role\":\"ADMIN\",\"roleId\":\"R1\"}");
    // Maps activation code 1234 to M1 so that engine.activate("1234") at the call below activates
    // this merchant.
    engine.server.addActivationCode("1234", "M1");
    AccountAuthenticatorTest.addApps(engine);
    Bundle result = engine.activate("1234");
    // play runs every service, sync and due alarm the activation started, in rounds, until a round
    // does nothing; it gives up after 50 rounds.
    engine.android.play();
    // The activation result carries the new account's name and type under the standard
    // AccountManager keys.
    Account account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    // Must happen before any CommonActivity is built, or its connectors' binds would find no
    // service.
    serveConnectors(engine, account);
    // the account manager's binding of the authenticator, made on the main thread before a setup asks for a token
    AccountManager.get(engine.app).getAuthToken(account, CloverAuth.APP_TOKEN_TYPE, new Bundle(), false, null, null);
    return account;
  }

  /**
   * Answers the binds of a CommonActivity's connectors (employee, clover, printer, order) with the
   * engine's services the manifest declares for them, bound for the account as Android would.
   */
  public static void serveConnectors(EngineRule engine, Account account) {
    // These are the four connector actions a CommonActivity binds: employee, service, printer and
    // order.
    for (String action : new String[] { "com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3",
        "com.calvotro.common.intent.action.CLOVER_SERVICE", "com.calvotro.sdk.printer.intent.action.PRINTER_SERVICE",
        "com.calvotro.intent.action.ORDER_SERVICE_V3" }) {
      // The registered intent carries only the action and the app's package, so a bind intent with
      // just those gets the binder.
      Intent intent = new Intent(action).setPackage(engine.app.getPackageName());
      // bind creates the declared service once, caches it in the player's running map and returns
      // its onBind result. The account extra goes only on the copy handed to bind.
      shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(engine.app, action),
          engine.android.bind(new Intent(intent).putExtra("clover.intent.extra.ACCOUNT", account)));
    }
  }

  /**
   * Idling the main looper lets the fragment transaction posted during setup run; the prompt is
   * then looked up by its "dialog" tag, giving null if it was never added.
   */
  private DialogFragment prompt(ReturnToMerchantActivity screen) {
    shadowOf(Looper.getMainLooper()).idle();
    return (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
  }

  @Test
  public void returnToMerchantPromptLeavesCustomerModeOnlyWhereThereIsOne() {
    activate(engine);
    Intent intent = new Intent(engine.app, ReturnToMerchantActivity.class)
        .putExtra("com.calvotro.common.intent.extra.STRING_RESOURCE_ID", R.string.rotateInstructions);
    // setup() takes the activity through create, start and resume, so the window flags and the
    // prompt exist afterward.
    ReturnToMerchantActivity station = Robolectric.buildActivity(ReturnToMerchantActivity.class, intent).setup().get();
    assertTrue((station.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    DialogFragment shown = prompt(station);
    // The string resource id passed as an extra is the text the prompt's instruction view shows.
    assertEquals(engine.app.getString(R.string.rotateInstructions),
        ((TextView) shown.getView().findViewById(R.id.instruction)).getText().toString());
    // a device without customer mode: the tap dismisses the prompt, the screen stays
    shown.getView().performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Without customer mode the screen must not finish when the prompt is dismissed.
    assertFalse(station.isFinishing());

    // a handheld in customer mode: the tap leaves customer mode and closes the screen
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C200");
    Bundle enable = new Bundle();
    enable.putString(CustomerMode.EXTRA_CUSTOMER_MODE, CustomerMode.State.ENABLED.name());
    // as the point of sale turns the device to the customer, through the platform
    engine.app.getContentResolver().call(Uri.parse("content://com.calvotro.service.provider"), "setCustomerMode", null, enable);
    // The state is checked before the second screen is built, so a failure here points at the
    // provider call rather than at the prompt.
    assertEquals(CustomerMode.State.ENABLED, CustomerMode.getState(engine.app));
    // A new screen from the same intent, built after the build values and the mode changed.
    ReturnToMerchantActivity handheld = Robolectric.buildActivity(ReturnToMerchantActivity.class, intent).setup().get();
    prompt(handheld).getView().performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(handheld.isFinishing());
    // The tap must also switch customer mode back to DISABLED, not only close the screen.
    assertEquals(CustomerMode.State.DISABLED, CustomerMode.getState(engine.app));
  }

  @Test
  public void stringGeneratorGivesTheAppsStrings() {
    // With null and 0 as its other arguments, the generator is expected to return exactly the
    // app's own string.
    assertEquals(engine.app.getString(R.string.rotateInstructions),
        new BilingualStringGenerator(engine.app.getResources(), null, 0).getString(R.string.rotateInstructions));
  }

  /**
   * Runs show, takes the activity it started from the shadow application and builds it. It then
   * polls until the web view has loaded a URL, presses Done, and returns that URL.
   */
  private String receipt(Runnable show) {
    show.run();
    Intent started = shadowOf(engine.app).getNextStartedActivity();
    WebReceiptActivity screen = Robolectric.buildActivity(WebReceiptActivity.class, started).setup().get();
    WebView web = screen.findViewById(R.id.web_view);
    // getLastLoadedUrl is null until the page load is requested, and await keeps idling the main
    // looper until it is non-null, for at most 60 seconds.
    String url = engine.android.await(() -> shadowOf(web).getLastLoadedUrl());
    screen.findViewById(R.id.done_button).performClick();
    assertTrue(screen.isFinishing());
    return url;
  }

  @Test
  public void webReceiptsAtTheirUrls() {
    activate(engine);
    // The receipt URLs are expected under this configured base: /r/ for orders, /p/ for payments,
    // /tx/r/ for refunds and /tx/c/ for credits.
    String web = CloverConfig.instance(engine.app).get(C.uri.pretty).toString();
    assertEquals(web + "/r/O1", receipt(() -> WebReceiptActivity.showOrder(engine.app, "O1")));
    assertEquals(web + "/p/P1", receipt(() -> WebReceiptActivity.showPayment(engine.app, "P1")));
    assertEquals(web + "/tx/r/R1", receipt(() -> WebReceiptActivity.showRefund(engine.app, "R1")));
    assertEquals(web + "/tx/c/C1", receipt(() -> WebReceiptActivity.showCredit(engine.app, "C1")));
  }

  /**
   * A screen of an app on CommonActivity that shows the address check (its layout holds the postal
   * code's label, as AvsEntryFragment's hosts do) and the signatures' check.
   */
  public static class Outdated extends Host {
    /**
     * Returning false sends CommonActivity's setup down its out-of-date path, which the menu test
     * expects to end in a toast and an apps sync.
     */
    @Override
    public boolean isApkDependenciesMet() {
      return false;
    }
  }

  /**
   * Records each callback as a string in heard, so assertions can compare the list's toString with
   * the expected order of events.
   */
  public static class Host extends CommonActivity implements AvsEntryFragment.AvsEntryListener,
      VerifySignatureDialogFragment.OnSignatureVerifyListener {
    /**
     * Read by the test thread after the main looper has run the callbacks.
     */
    final List<String> heard = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout is built in code: android.R.id.custom is the container the address fragment is
      // added to, and it holds the postal-code label.
      FrameLayout content = new FrameLayout(this);
      content.setId(android.R.id.custom);
      TextView label = new TextView(this);
      label.setId(R.id.label_postalcode);
      // The label is added before any fragment view, so host.findViewById finds this label first.
      content.addView(label);
      setContentView(content);
    }

    @Override
    public void onAvsEntryContinueClicked(String streetAddress, String postalCode) {
      // The "|" join makes an empty postal code visible, as in "12|".
      heard.add(streetAddress + "|" + postalCode);
    }

    @Override
    public void onAvsEntryCancelClicked() {
      heard.add("cancel");
    }

    @Override
    public void onSignatureVerified(String paymentId) {
      heard.add("verified " + paymentId);
    }

    @Override
    public void onSignatureRejected(String paymentId) {
      heard.add("rejected " + paymentId);
    }

    @Override
    protected void onCustomerModeChanged(CustomerMode.State mode) {
      heard.add("customer mode " + mode);
    }
  }

  @Test
  public void avsEntryGivesStreetAndPostalCodeToItsHost() {
    activate(engine);
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    engine.android.await(host::isSetupComplete);
    AvsEntryFragment avs = AvsEntryFragment.newInstance();
    // commitNow attaches the fragment at once, so getView on the next line is not null.
    host.getFragmentManager().beginTransaction().add(android.R.id.custom, avs).commitNow();
    View view = avs.getView();
    // a merchant in Germany: no postal code asked
    engine.android.await(() -> view.findViewById(R.id.edit_postalcode).getVisibility() == View.GONE);
    assertEquals(View.GONE, host.findViewById(R.id.label_postalcode).getVisibility());

    // Done with both fields empty sends nothing
    EditText street = view.findViewById(R.id.edit_streetaddress);
    street.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // Done with both fields empty must not call onAvsEntryContinueClicked.
    assertTrue(host.heard.isEmpty());
    street.setText("12");
    view.findViewById(R.id.btn_continue).performClick();
    view.findViewById(R.id.phone_btn_cancel).performClick();
    // Continue delivered "12" with an empty postal code, and then cancel was heard, in that order.
    assertEquals("[12|, cancel]", host.heard.toString());
    // After continue and cancel the street field is expected to be empty again.
    assertEquals("", street.getText().toString());
  }

  @Test
  public void commonActivityMenuRefreshLogoutAndCustomerMode() {
    activate(engine);
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    engine.android.await(host::isSetupComplete);
    // A real menu is needed for onCreateOptionsMenu to inflate into, and a Robolectric activity
    // offers none by itself.
    Menu menu = new com.android.internal.view.menu.MenuBuilder(host);
    host.onCreateOptionsMenu(menu);
    assertNotNull(menu.findItem(R.id.menu_connection_state));
    assertNotNull(menu.findItem(R.id.menu_help));
    // The user menu's title is the active employee's name, "Owner" from activate.
    assertEquals("Owner", menu.findItem(R.id.menu_user_menu).getTitle().toString());

    // refresh: every authority synced and the scheduled tasks run
    shadowOf(host).clickMenuItem(R.id.menu_refresh);
    // The refresh click only starts work; play runs the started services and requested syncs so
    // their records exist.
    engine.android.play();
    assertTrue(engine.android.servicesRun.contains("com.calvotro.intent.action.SCHEDULED_TASK"));
    // Each syncsRun entry begins with its authority, so a prefix match finds any authority under
    // that name.
    assertTrue(engine.android.syncsRun.toString(), engine.android.syncsRun.stream().anyMatch(s -> s.startsWith("com.calvotro.inventory")));
    shadowOf(host).clickMenuItem(R.id.menu_help);
    assertEquals("com.calvotro.intent.action.START_HELP", shadowOf(host).getNextStartedActivity().getAction());
    // another app out of date: no screen here updates apps, so the setup ends in a toast and a sync of the apps
    engine.android.syncsRun.clear();
    // From here startActivity fails when no activity answers the intent, instead of just recording
    // it.
    shadowOf(engine.app).checkActivities(true); // as Android, which finds no such screen
    Robolectric.buildActivity(Outdated.class).setup();
    engine.android.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(engine.app.getString(R.string.other_applications_are_out_of_date_toast), ShadowToast.getTextOfLatestToast());
    engine.android.play();
    assertTrue(engine.android.syncsRun.toString(), engine.android.syncsRun.stream().anyMatch(s -> s.startsWith("com.calvotro.apps")));
    // Turned off again so later starts in this test are recorded without being checked.
    shadowOf(engine.app).checkActivities(false);
    // logout: the owner (who has a PIN) is no longer the active employee
    shadowOf(host).clickMenuItem(R.id.menu_user_logout);
    // Logout completes off the test thread, so the active employee is polled until it becomes
    // null.
    engine.android.await(() -> MerchantFactory.getActive(engine.app).getActiveEmployee() == null);


    // on a handheld the screen hears customer mode change
    ShadowBuild.setManufacturer("Clover");
    ShadowBuild.setModel("C200");
    // Built after the build values changed, so this screen counts as a handheld.
    Host handheld = Robolectric.buildActivity(Host.class).setup().get();
    Bundle enable = new Bundle();
    enable.putString(CustomerMode.EXTRA_CUSTOMER_MODE, CustomerMode.State.ENABLED.name());
    engine.app.getContentResolver().call(Uri.parse("content://com.calvotro.service.provider"), "setCustomerMode", null, enable);
    // Idling the main looper delivers the mode change to the screen's callback.
    shadowOf(Looper.getMainLooper()).idle();
    // The list holds only this entry, so nothing else was recorded during the handheld's setup.
    assertEquals("[customer mode ENABLED]", handheld.heard.toString());
    assertTrue(handheld.isCustomerMode());
  }

  private Payment payment(String id, String last4) {
    // Each payment is 1250 cents by card; its card type and last four make up the label the dialog
    // shows.
    return new Payment().setId(id).setAmount(1250L).setTender(new Tender().setId("CARD").setLabel("Credit Card").setOpensCashDrawer(false))
        .setCardTransaction(new CardTransaction().setCardType(CardType.VISA).setLast4(last4));
  }

  @Test
  public void signaturesAreVerifiedOrRejectedWithAVoid() throws Exception {
    Account account = activate(engine);
    // the point of sale took two card payments with signatures on this device
    IOrderService orders = IOrderService.Stub.asInterface(engine.android.bind(new Intent("com.calvotro.intent.action.ORDER_SERVICE_V3")
        .setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account)));
    ResultStatus status = new ResultStatus();
    // One ResultStatus is shared across the calls. The order gets one 2500-cent item and two
    // 1250-cent payments.
    String orderId = orders.createOrder(new Order(), status).getId();
    orders.addCustomLineItem(orderId, new LineItem().setName("Kaffee").setPrice(2500L), false, status);
    orders.addPayment(orderId, payment("P1", "1111"), null, status);
    // The order returned by the second addPayment holds both payments, in the order the dialog
    // receives them.
    Order order = orders.addPayment(orderId, payment("P2", "2222"), null, status);
    Signature2 signature = new Signature2();
    signature.startStroke(10, 10);
    // One single-stroke signature is cached under both payment ids, so the dialog has a signature
    // for each.
    signature.addToStroke(40, 20);
    SignatureCache.getInstance(engine.app).put("P1", signature);
    SignatureCache.getInstance(engine.app).put("P2", signature);

    Host host = Robolectric.buildActivity(Host.class, new Intent(engine.app, Host.class)
        .putExtra("clover.intent.extra.ORDER_ID", orderId)).setup().get();
    engine.android.await(host::isSetupComplete);
    // The dialog goes through the payments in list order, starting with P1.
    VerifySignatureDialogFragment verify = VerifySignatureDialogFragment.newInstance(new ArrayList<>(order.getPayments()));
    verify.show(host.getFragmentManager(), "verify");
    shadowOf(Looper.getMainLooper()).idle();
    TextView label = verify.getView().findViewById(R.id.label);
    engine.android.await(() -> "VISA 1111".equals(label.getText().toString()));

    verify.getView().findViewById(R.id.verifyButton).performClick();
    // Verifying P1 moves the dialog on to P2.
    engine.android.await(() -> "VISA 2222".equals(label.getText().toString()));
    verify.getView().findViewById(R.id.rejectButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    engine.android.await(() -> host.heard.size() == 2);
    assertEquals("[verified P1, rejected P2]", host.heard.toString());
    // The dialog is expected to remove itself once every payment has been handled.
    engine.android.await(() -> !verify.isAdded());
    Order after = orders.getOrder(orderId, new ResultStatus());
    assertEquals(1, after.getPayments().size());
    // The rejected payment is gone from the order and only the verified one remains.
    assertEquals("P1", after.getPayments().get(0).getId());
  }
}
