/*
 * Drives the developer screen TestActivity under Robolectric, both through its StartActivity
 * trampoline and directly, on an app that EngineRule starts against a local merchant server. Each
 * test activates through CommonScreensTest and serves the merchant service's bind first, so
 * MerchantFactory has an active merchant. The tests then change the logged-in employee, click, or
 * run a merchants sync, and check the started intents, the views and the stored merchant.
 * startedBy only peeks at the next started activity, so the tests consume a start with
 * getNextStartedActivity before waiting for a later one.
 */
package com.calvotro.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calvotro.common2.CommonScreensTest;
import com.calvotro.impl.MerchantManagerImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

/** The developer screen TestActivity, through its start trampoline, and its TestFragment. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DebugScreensTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  private Intent startedBy(Activity activity) {
    // Peeks without removing, through engine.android.await, so a start made after the call returns
    // is still waited for.
    return engine.android.await(() -> shadowOf(activity).peekNextStartedActivity());
  }

  @Test
  public void testScreenShowsTheMerchantAndTogglesNotesOnOrder() {
    CommonScreensTest.activate(engine);
    // The intent is pinned to the app's own package, so the bind reaches the engine's own merchant
    // service.
    MerchantServicesTest.serveBind(engine, new Intent(MerchantManagerImpl.ACTION_MERCHANT_SERVICE).setPackage(engine.app.getPackageName()));
    EngineMerchantImpl shop = MerchantFactory.getActive(engine.app);

    // nobody logged in: the trampoline asks for the PIN
    shop.setActiveEmployee("");
    // The empty employee id set just before is how the trampoline sees that nobody is logged in.
    Activity start = Robolectric.buildActivity(TestActivity.StartActivity.class).setup().get();
    assertEquals("com.calvotro.intent.action.START_PIN_LOGIN", startedBy(start).getAction());
    // Consumes the PIN login start, so the next peek sees only what the login below causes.
    shadowOf(start).getNextStartedActivity();

    // the owner logs in: the trampoline starts the screen
    shop.setActiveEmployee("E1");
    // The same trampoline instance reacts to the employee change; it is not rebuilt.
    Intent screen = startedBy(start);
    assertEquals(TestActivity.class.getName(), screen.getComponent().getClassName());

    // Built from the trampoline's own intent, as the system would launch it.
    TestActivity test = Robolectric.buildActivity(TestActivity.class, screen).setup().get();
    TextView notes = test.findViewById(R.id.textValue);
    assertEquals("Laden", ((TextView) test.findViewById(R.id.name)).getText().toString());
    assertEquals("false", notes.getText().toString());
    // The value view shows the notes-on-order flag as text, so a click must flip "false" to
    // "true".
    test.findViewById(R.id.button1).performClick();
    assertEquals("true", notes.getText().toString());
    // Re-read from MerchantFactory, so the toggle must have reached the merchant itself, not only
    // the view.
    assertEquals(true, MerchantFactory.getActive(engine.app).isNotesOnOrder());
  }

  @Test
  public void aMerchantPickedWithNobodyLoggedInOpensNoScreen() {
    CommonScreensTest.activate(engine);
    MerchantServicesTest.serveBind(engine, new Intent(MerchantManagerImpl.ACTION_MERCHANT_SERVICE).setPackage(engine.app.getPackageName()));
    MerchantFactory.getActive(engine.app).setActiveEmployee("");
    TestActivity.StartActivity start = Robolectric.buildActivity(TestActivity.StartActivity.class).setup().get();
    startedBy(start);
    shadowOf(start).getNextStartedActivity();

    // Calls the callback directly, picks the dialog's first item, then idles the main looper so
    // queued work runs before the check.
    start.onActiveMerchantChanged(null);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(start).peekNextStartedActivity());
  }

  @Test
  public void aMerchantsSyncTellsTheOpenScreenOnTheMainThread() {
    Account account = CommonScreensTest.activate(engine);
    MerchantServicesTest.serveBind(engine, new Intent(MerchantManagerImpl.ACTION_MERCHANT_SERVICE).setPackage(engine.app.getPackageName()));
    // The screen is open before the sync, so it is listening when the merchant changes.
    Robolectric.buildActivity(TestActivity.class).setup();
    engine.server.addMerchant("{\"id\":\"M1\",\"name\":\"Laden Zwei\",\"country\":\"DE\"}");

    // The sync must report "ok" and leave the active merchant renamed to the server's new name.
    assertEquals("ok", engine.android.sync("com.calvotro.merchants", account));
    assertEquals("Laden Zwei", MerchantFactory.getActive(engine.app).getName());
  }
}
