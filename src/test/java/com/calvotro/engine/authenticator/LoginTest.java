/*
 * Drives the login screen that the engine's authenticator leads to when addAccount gets no
 * activation code, against the EngineRule's stub server seeded with merchants, an owner and
 * locations. startLogin runs the authenticator's addAccount, opens AuthenticatorActivity with the
 * returned intent and then the LoginActivity it starts for a result, and keeps both so a test can
 * hand the login's result back. The password test picks a merchant and a location from list
 * dialogs through pick, the Google test leaves one of each so no list is shown, and the
 * forgotten-password test goes through ForgetPasswordDialogFragment. Each test waits on
 * main-thread work through engine.android.await.
 */
package com.calvotro.engine.authenticator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.calvotro.common.fragments.MessageDialogFragment;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a merchant on the login screen, as AccountManager.addAccount without an activation code leads there. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LoginTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  @Before
  public void merchants() {
    // M1 and M2 are the merchants the test accounts can list; only M2 gets an owner and locations,
    // since it is the merchant both login tests end up activating.
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Shop\"}");
    engine.server.addMerchant("{\"id\":\"M2\",\"name\":\"Cafe\"}");
    engine.server.put("/v3/merchants/M2/employees", "{\"id\":\"E1\",\"name\":\"Owner\",\"isOwner\":true,"
        + "\"email\":\"o@shop\",\"role\":\"ADMIN\",\"roleId\":\"R1\"}");
    // Two locations make the password login ask which one; the Google test deletes L1 so only L2
    // remains.
    engine.server.put("/v2/merchant/M2/locations", "{\"id\":\"L1\",\"name\":\"Main St\"}");
    engine.server.put("/v2/merchant/M2/locations", "{\"id\":\"L2\",\"name\":\"Harbor\"}");
  }

  /** Starts the login screen as the account manager does with the authenticator's answer. */
  private LoginActivity startLogin(EngineRule.AccountManagerSession session) throws Exception {
    engine.authenticator().addAccount(session, AccountAuthenticator.ACCOUNT_TYPE, null, null, new Bundle());
    Intent login = session.result.get().getParcelable(AccountManager.KEY_INTENT);
    // Cleared so that a later wait on session.result sees only the account the login finally adds,
    // not this intent.
    session.result.set(null);
    authActivity = Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
    // The login screen is started for a result, so its answer goes back to AuthenticatorActivity
    // rather than straight to the session; the started intent is kept in a field for that reply.
    started = shadowOf(authActivity).getNextStartedActivityForResult();
    assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
    return Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
  }

  /**
   * Kept by startLogin so logsInByPassword can deliver the LoginActivity's result intent to the
   * activity that started it.
   */
  private AuthenticatorActivity authActivity;
  private ShadowActivity.IntentForResult started;

  private static String messageOf(Activity activity) {
    Fragment dialog = activity.getFragmentManager().findFragmentByTag("dialog");
    // Null while no message dialog is up, which lets engine.android.await keep polling until the
    // message appears.
    return dialog instanceof MessageDialogFragment ? dialog.getArguments().getString("message") : null;
  }

  /** Waits for the list dialog with these items and picks one. */
  private void pick(String[] items, int which) {
    engine.android.await(() -> {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // Matching the items as well as the list view tells the merchant list from the location
      // list, since both are AlertDialogs and the latest one may still be the earlier list.
      return dialog != null && dialog.isShowing() && dialog.getListView() != null
          && java.util.Arrays.equals(items, shadowOf(dialog).getItems());
    });
    // which is a zero-based item index, so 1 picks the second entry.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
  }

  @Test
  public void logsInByPassword() throws Exception {
    engine.server.addAccount("{\"id\":\"E1\",\"email\":\"o@shop\",\"password\":\"secret\",\"merchants\":[\"M1\",\"M2\"]}");
    EngineRule.AccountManagerSession session = new EngineRule.AccountManagerSession();
    LoginActivity login = startLogin(session);
    ((EditText) login.findViewById(R.id.emailEdit)).setText("o@shop");

    // a wrong password: the server's error is shown
    ((EditText) login.findViewById(R.id.passwordEdit)).setText("guess");
    login.findViewById(R.id.loginButton).performClick();
    assertEquals("Invalid email or password", engine.android.await(() -> messageOf(login)));

    ((EditText) login.findViewById(R.id.passwordEdit)).setText("secret");
    login.findViewById(R.id.loginButton).performClick();
    // Index 1 picks Cafe from the account's two merchants, then Harbor from M2's two locations;
    // these are the M2 and L2 asserted below.
    pick(new String[] {"Shop", "Cafe"}, 1);
    pick(new String[] {"Main St", "Harbor"}, 1);
    engine.android.await(login::isFinishing);

    // The login activity only sets its result intent; handing it to AuthenticatorActivity is what
    // fills session.result here.
    shadowOf(authActivity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
    Bundle result = engine.android.await(session.result::get);
    // The name joins the merchant's name and the login email with " (local)"; the Google test
    // shows the same form with the device account's name.
    assertEquals("Cafe | o@shop (local)", result.getString(AccountManager.KEY_ACCOUNT_NAME));
    EngineMerchantImpl cafe = MerchantFactory.getActive(engine.app);
    assertEquals("M2", cafe.getId());
    assertEquals("L2", cafe.getLocationId());
    assertEquals("E1", cafe.getActiveEmployee().getId());
  }

  @Test
  public void logsInWithGoogleAccount() throws Exception {
    engine.server.addAccount("{\"id\":\"E1\",\"email\":\"o@shop\",\"googleToken\":\"g-token\",\"merchants\":[\"M2\"]}");
    // With L1 gone M2 has one location, and the account lists only M2, so neither list dialog
    // appears and the login finishes right after the Google button.
    engine.server.store().delete("/v2/merchant/M2/locations/L1");
    // the device's Google account, with the token Google gives it
    Account google = new Account("o@gmail.example", "com.google");
    shadowOf(AccountManager.get(engine.app)).addAccount(google);
    // The token stored for the email scope equals the googleToken the stub server's account
    // expects, which is what lets this login match that account.
    AccountManager.get(engine.app).setAuthToken(google, "oauth2:https://www.googleapis.com/auth/userinfo.email", "g-token");
    LoginActivity login = startLogin(new EngineRule.AccountManagerSession());

    // one merchant and one location: no list to pick from
    login.findViewById(R.id.gLogin).performClick();
    engine.android.await(login::isFinishing);
    assertEquals("Cafe | o@gmail.example (local)",
        shadowOf(login).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    assertEquals("L2", MerchantFactory.getActive(engine.app).getLocationId());
  }

  @Test
  public void forgotPassword() throws Exception {
    LoginActivity login = startLogin(new EngineRule.AccountManagerSession());
    login.findViewById(R.id.forgotPasswordButton).performClick();
    // Runs the pending fragment transaction so the dialog can be found by its tag.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    ForgetPasswordDialogFragment dialog = (ForgetPasswordDialogFragment) login.getFragmentManager().findFragmentByTag("dialog");

    // no address: refused before anything is sent
    ((EditText) dialog.getView().findViewById(R.id.enterEmailPhoneEdit)).setText("  ");
    dialog.getView().findViewById(R.id.enterEmailPhoneSend).performClick();
    assertEquals(login.getString(R.string.L_engine_Enter_a_valid_email_address), engine.android.await(() -> messageOf(login)));

    login.findViewById(R.id.forgotPasswordButton).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    dialog = (ForgetPasswordDialogFragment) login.getFragmentManager().findFragmentByTag("dialog");
    ((EditText) dialog.getView().findViewById(R.id.enterEmailPhoneEdit)).setText("o@shop");
    dialog.getView().findViewById(R.id.enterEmailPhoneSend).performClick();
    // Waits for a message naming the address, since the earlier refusal's message may still be the
    // one under the dialog tag.
    String said = engine.android.await(() -> messageOf(login) != null && messageOf(login).contains("o@shop") ? messageOf(login) : null);
    assertEquals(login.getString(R.string.resetInfo, "o@shop"), said);
    // Exactly one forgot-password request carries this address, which also shows the blank attempt
    // sent none.
    assertEquals(1, engine.server.received().stream().filter(r -> r.path.equals("/cos/v1/forgot_password")
        && r.body.contains("\"emailAddress\":\"o@shop\"")).count());
  }
}
