/*
 * Exercises employee features in the engine under Robolectric: the v3 and v1 employee services,
 * the PIN login screen and its notification, manager override by PIN, card and fingerprint, role
 * requests, and the roles provider with its sync and debug screen. Each test first calls
 * activate(), which serves merchant M1 with three employees of different roles and activates the
 * device, so the engine's tables hold them. The PIN screens are driven by clicking digit buttons
 * and idling the main looper, and error messages are read only while visible. asApp and shadowed
 * binder or package state let a test call as a foreign app. connectEmployeeService registers the
 * bound service so the engine's own bindService calls receive it.
 */
package com.calvotro.engine.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.calvotro.common.activities.ActionBarActivity;
import com.calvotro.common.providers.AppInfoContract;
import com.calvotro.common2.PermissionsChecker;
import com.calvotro.engine.EngineRule;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.authenticator.PinLoginActivity;
import com.calvotro.engine.providers.RolesProviderTestActivity;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.printer.job.StaticOrderPrintJob;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeCard;
import com.calvotro.sdk.v3.employees.IEmployeeListener;
import com.calvotro.sdk.v3.employees.IEmployeeService;
import com.calvotro.sdk.v3.employees.Roles;
import com.calvotro.sdk.v3.employees.RolesContract;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Employees, PIN login, roles and manager override. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EmployeeJobsTest {

  @Rule
  public final EngineRule engine = new EngineRule();

  /**
   * Activates merchant M1 (reprints need a manager) with its owner Olga (admin, PIN 111111), Max
   * (manager, 222222, login card 6011000000002222) and Eve (employee, 333333).
   */
  private Account activate() {
    // Single quotes are turned into double quotes so the JSON needs no escaping. The doubled
    // backslash before each inner quote becomes an escaped quote, so receiptProperties is the
    // string {"reprintRequiresManager":true}. The reprint test depends on it.
    engine.server.addMerchant("{'id':'M1','name':'Shop','receiptProperties':'{\\'reprintRequiresManager\\':true}'}".replace('\'', '"'));
    engine.server.put("/v3/merchants/M1/employees", employee("E1", "Olga", "ADMIN", "111111", ",'isOwner':true"));
    engine.server.put("/v3/merchants/M1/employees", employee("E2", "Max", "MANAGER", "222222",
        ",'employeeCards':[{'id':'C2','number':'6011000000002222','employee':{'id':'E2'},'updater':{'id':'E1'}}]"));
    engine.server.put("/v3/merchants/M1/employees", employee("E3", "Eve", "EMPLOYEE", "333333", ""));
    engine.server.addActivationCode("4711", "M1");
    Bundle result = engine.activate("4711");
    return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
  }

  /**
   * The role reference id is "R" plus the role, for example RMANAGER. putRolesOnServer creates
   * roles with those ids. more is appended raw before the closing brace, so it must be empty or
   * start with a comma.
   */
  private static String employee(String id, String name, String role, String pin, String more) {
    return ("{'id':'" + id + "','name':'" + name + "','email':'" + name + "@shop','role':'" + role + "','roles':[{'id':'R" + role
        + "'}],'pin':'" + pin + "'" + more + "}").replace('\'', '"');
  }

  /**
   * The package is pinned to the engine so the intent resolves to its service. The account extra
   * selects the merchant the service works for.
   */
  private Intent serviceIntent(String action, Account account) {
    return new Intent(action).setPackage(engine.app.getPackageName()).putExtra("clover.intent.extra.ACCOUNT", account);
  }

  @Test
  public void employeeService() throws Exception {
    Account account = activate();
    // a POS app holds the merchant service, which tells of employee changes by broadcast
    engine.android.bind(new Intent("com.calvotro.intent.action.MERCHANT_SERVICE").setPackage(engine.app.getPackageName()));
    IEmployeeService service = IEmployeeService.Stub.asInterface(
        engine.android.bind(serviceIntent("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3", account)));
    ResultStatus status = new ResultStatus();
    assertEquals(3, service.getEmployees(status).size());
    assertEquals("Olga", service.getActiveEmployee(status).getName());
    assertEquals(AccountRole.MANAGER, service.getEmployee("E2", status).getRole());

    // create, update and delete go to the server, then to the local table
    Employee ned = service.createEmployee(new Employee().setName("Ned").setRole(AccountRole.EMPLOYEE)
        .setRoles(Collections.singletonList(new Reference().setId("REMPLOYEE"))), status);
    assertEquals("Ned", engine.server.store().get("/v3/merchants/M1/employees/" + ned.getId()).get("name").asText());
    service.updateEmployee(ned.setNickname("Neddy"), status);
    assertEquals("Neddy", engine.server.store().get("/v3/merchants/M1/employees/" + ned.getId()).get("nickname").asText());
    assertEquals("Neddy", service.getEmployee(ned.getId(), status).getNickname());
    service.deleteEmployee(ned.getId(), status);
    assertNull(engine.server.store().get("/v3/merchants/M1/employees/" + ned.getId()));
    // After the delete the count is back to the three employees from activate().
    assertEquals(3, service.getEmployees(status).size());

    // cards and fingerprints: found again by number and by finger
    EmployeeCard card = service.addEmployeeCard(new EmployeeCard().setNumber("6011000000001234")
        .setEmployee(new Reference().setId("E3")).setUpdater(new Reference().setId("E1")), status);
    assertEquals("E3", engine.server.store().get("/v3/merchants/M1/employee_cards/" + card.getId()).get("employee").get("id").asText());
    assertEquals("Eve", service.getEmployeeForCard("6011000000001234", status).getName());
    // The fingerprint id is stored as the string "7" and looked up by the int 7 on the next line.
    service.setFingerprintId("E2", "7", status);
    assertEquals("E2", service.getEmployeeId(7, status));

    // logout: the listeners and the broadcast hear that nobody is active; login starts the PIN screen
    final List<String> heard = new ArrayList<>();
    service.addListener(new IEmployeeListener.Stub() {
      @Override
      public void onActiveEmployeeChanged(Employee employee) {
        // A null employee means nobody is active and is recorded as "nobody".
        heard.add(employee == null ? "nobody" : employee.getName());
      }
    }, status);
    service.logout(status);
    assertNull(service.getActiveEmployee(new ResultStatus()));
    // The listener is called asynchronously, so the test waits before reading what was heard.
    engine.android.await(() -> !heard.isEmpty());
    assertEquals("[nobody]", heard.toString());
    Intent changed = engine.android.await(() -> lastBroadcast("com.calvotro.sdk.employee.intent.action.ACTIVE_EMPLOYEE_CHANGED"));
    assertEquals(account, changed.getParcelableExtra("clover.intent.extra.ACCOUNT"));
    // login() does not log anyone in. It starts the PIN screen with the account extra, checked
    // next.
    service.login(status);
    Intent started = shadowOf(engine.app).getNextStartedActivity();
    assertEquals("com.calvotro.intent.action.START_PIN_LOGIN", started.getAction());
    assertEquals(account, started.getParcelableExtra("account"));

    // the PIN is changed through updateEmployee only
    status = new ResultStatus();
    service.setEmployeePin("E3", "999999", status);
    assertEquals(501, status.getStatusCode());
  }

  @Test
  public void employeeServiceChecks() throws Exception {
    Account account = activate();
    // Without the account extra no binder is returned.
    assertNull(engine.android.bind(new Intent("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE")
        .setPackage(engine.app.getPackageName())));
    com.calvotro.sdk.v1.employee.IEmployeeService v1 = com.calvotro.sdk.v1.employee.IEmployeeService.Stub.asInterface(
        engine.android.bind(serviceIntent("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE", account)));
    ResultStatus status = new ResultStatus();
    assertEquals(3, v1.getEmployees(status).size());
    assertEquals(com.calvotro.sdk.v1.employee.AccountRole.ADMIN, v1.getActiveEmployee(status).getRole());
    v1.setEmployeePin("E3", "999999", status);
    assertEquals(501, status.getStatusCode());

    IEmployeeService v3 = IEmployeeService.Stub.asInterface(
        engine.android.bind(serviceIntent("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3", account)));
    // Request count before the invalid create. Being equal afterwards shows the create was refused
    // before any server request.
    int requests = engine.server.received().size();
    status = new ResultStatus();
    // An employee with no name is rejected with 400 and null.
    assertNull(v3.createEmployee(new Employee().setRole(AccountRole.EMPLOYEE), status));
    assertEquals(400, status.getStatusCode());
    assertEquals(requests, engine.server.received().size());
    assertNull(v3.getEmployee("", status));
    assertEquals(400, status.getStatusCode());

    // an app without the merchant's permission reads no employees; only the engine's apps keep fingerprints
    ResultStatus foreign = new ResultStatus();
    // As a foreign app both calls are refused. The read sets 403 on its own status, and the
    // fingerprint id is never stored, so looking up 7 afterwards gives 404.
    asApp("com.example.pos", () -> {
      assertNull(v3.getEmployees(foreign));
      v3.setFingerprintId("E2", "7", new ResultStatus());
    });
    assertEquals(403, foreign.getStatusCode());
    assertNull(v3.getEmployeeId(7, status));
    assertEquals(404, status.getStatusCode());
  }

  @Test
  public void pinLogin() {
    Account account = activate();
    Intent intent = new Intent("com.calvotro.intent.action.START_PIN_LOGIN").putExtra("account", account);
    // Both presses of back and a wrong PIN must leave the screen open, since only a correct PIN
    // finishes it.
    PinLoginActivity activity = Robolectric.buildActivity(PinLoginActivity.class, intent).setup().get();
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    enterPin(activity, "123456");
    TextView error = activity.findViewById(com.calvotro.common.R.id.errorText);
    assertEquals(View.VISIBLE, error.getVisibility());
    assertEquals("Wrong passcode", error.getText().toString());
    // refresh syncs the merchant's data
    int syncs = syncRequests(account, "com.calvotro.roles");
    assertTrue(shadowOf(activity).clickMenuItem(ActionBarActivity.OptionsMenu.refresh.ordinal()));
    assertEquals(syncs + 1, syncRequests(account, "com.calvotro.roles"));
    // Eve's PIN finishes the screen and makes E3 the merchant's active employee.
    enterPin(activity, "333333");
    assertTrue(activity.isFinishing());
    assertEquals("E3", MerchantFactory.getByAccount(engine.app, account).getActiveEmployee().getId());
  }

  @Test
  public void employeeNotification() throws Exception {
    Account account = activate();
    connectEmployeeService(account);
    engine.android.runStartedServices();
    NotificationManager notifications = (NotificationManager) engine.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification id 3 is the login notification, awaited because it is posted from a started
    // service.
    Notification shown = engine.android.await(() -> shadowOf(notifications).getNotification(3));
    assertEquals("Logged in as Olga", shadowOf(shown).getContentTitle().toString());
    // The notification's first action logs the active employee out. The started service it sends
    // to must run before the active employee becomes null.
    shown.actions[0].actionIntent.send();
    engine.android.runStartedServices();
    engine.android.await(() -> MerchantFactory.getByAccount(engine.app, account).getActiveEmployee() == null);
    // Advances the main looper by one second so work posted with a delay of up to that runs. The
    // next started services then update the notification to say nobody is logged in.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    engine.android.runStartedServices();
    engine.android.await(() -> "No employee logged in".equals(String.valueOf(shadowOf(shadowOf(notifications).getNotification(3)).getContentTitle())));
  }

  @Test
  public void managerOverrideForReprint() throws Exception {
    Account account = activate();
    connectEmployeeService(account);
    // Eve is made active. The line item is already printed, so printing the order is a reprint.
    // M1's receipt settings require a manager for that, which starts the PIN pad.
    MerchantFactory.getByAccount(engine.app, account).setActiveEmployee("E3");
    Order order = new Order().setId("O1").setLineItems(Collections.singletonList(new LineItem().setId("L1").setName("Tea").setPrinted(true)));
    new StaticOrderPrintJob.Builder().order(order).build().print(engine.app, account);
    engine.android.runStartedServices();
    Intent asked = shadowOf(engine.app).getNextStartedActivity();
    assertEquals(AuthenticateEmployeeActivity.class.getName(), asked.getComponent().getClassName());

    AuthenticateEmployeeActivity activity = Robolectric.buildActivity(AuthenticateEmployeeActivity.class, asked).setup().get();
    // the active employee's own PIN is refused, a manager's passes and the print job is sent again
    enterPin(activity, "333333");
    engine.android.await(() -> "You do not have permission to do this".equals(errorText(activity)));
    enterPin(activity, "222222");
    engine.android.await(activity::isFinishing);
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("E2", shadowOf(activity).getResultIntent().getStringExtra("clover.intent.extra.EMPLOYEE_ID"));
    // Started services without a print job extra are skipped until the resent job turns up.
    Intent again = shadowOf(engine.app).getNextStartedService();
    while (!again.hasExtra("clover.intent.extra.PRINT_JOB")) {
      again = shadowOf(engine.app).getNextStartedService();
    }
    StaticOrderPrintJob job = again.getParcelableExtra("clover.intent.extra.PRINT_JOB");
    // The resent job carries the override, so the reprint is allowed.
    assertTrue(job.reprintAllowed);
  }

  @Test
  public void managerOverrideByCardAndFingerprint() throws Exception {
    Account account = activate();
    connectEmployeeService(account).setFingerprintId("E2", "7", new ResultStatus());
    // fingerprints are offered on the vendor's hardware with a reader
    ShadowBuild.setManufacturer(ReflectionHelpers.getStaticField(Platform.class, "MANUFACTURER"));
    shadowOf(engine.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    FingerprintManager fingerprints = (FingerprintManager) engine.app.getSystemService(Context.FINGERPRINT_SERVICE);
    ShadowFingerprintManager reader = Shadow.extract(fingerprints);
    reader.setIsHardwareDetected(true);
    // One enrolled fingerprint and detected hardware are needed for the activity to start
    // listening for a finger.
    reader.setDefaultFingerprints(1);
    Intent ask = new Intent(engine.app, AuthenticateEmployeeActivity.class).putExtra("clover.intent.extra.ACCOUNT", account)
        .putExtra("clover.intent.extra.CHECK_ROLE", true);

    AuthenticateEmployeeActivity bySwipe = Robolectric.buildActivity(AuthenticateEmployeeActivity.class, ask).setup().get();
    // Swipes arrive as a broadcast carrying the card number. This number is no employee's card, so
    // it is refused. Max's card number then passes as E2.
    swipe("4111111111111111");
    engine.android.await(() -> "That card is not allowed to do this".equals(errorText(bySwipe)));
    swipe("6011000000002222");
    engine.android.await(bySwipe::isFinishing);
    assertEquals("E2", shadowOf(bySwipe).getResultIntent().getStringExtra("clover.intent.extra.EMPLOYEE_ID"));

    AuthenticateEmployeeActivity byFinger = Robolectric.buildActivity(AuthenticateEmployeeActivity.class, ask).setup().get();
    // The shadow keeps the callback the activity registered in a static field. Calling it with
    // finger id 7 stands for the touch, and 7 was mapped to E2 above.
    FingerprintManager.AuthenticationCallback touched = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
    touched.onAuthenticationSucceeded(new FingerprintManager.AuthenticationResult(null, new Fingerprint("thumb", 0, 7, 0L), 0, false));
    engine.android.await(byFinger::isFinishing);
    assertEquals("E2", shadowOf(byFinger).getResultIntent().getStringExtra("clover.intent.extra.EMPLOYEE_ID"));
  }

  @Test
  public void managerOverrideRules() throws Exception {
    Account account = activate();
    connectEmployeeService(account);
    Intent ask = new Intent(engine.app, AuthenticateEmployeeActivity.class).putExtra("clover.intent.extra.ACCOUNT", account);

    // a named employee: only that one passes
    AuthenticateEmployeeActivity forMax = Robolectric.buildActivity(AuthenticateEmployeeActivity.class,
        new Intent(ask).putExtra("clover.intent.extra.EMPLOYEE_ID", "E2")).setup().get();
    // With an employee id named, Olga's admin PIN is refused: only E2's PIN is accepted.
    enterPin(forMax, "111111");
    engine.android.await(() -> "That passcode is not allowed to do this".equals(errorText(forMax)));
    enterPin(forMax, "222222");
    engine.android.await(forMax::isFinishing);

    // the account roles asked for: exactly those
    ArrayList<AccountRole> admins = new ArrayList<>(Collections.singletonList(AccountRole.ADMIN));
    AuthenticateEmployeeActivity forAdmin = Robolectric.buildActivity(AuthenticateEmployeeActivity.class,
        new Intent(ask).putParcelableArrayListExtra("clover.intent.extra.ACCOUNT_ROLES", admins)).setup().get();
    enterPin(forAdmin, "222222");
    engine.android.await(() -> "You do not have permission to do this".equals(errorText(forAdmin)));
    enterPin(forAdmin, "111111");
    engine.android.await(forAdmin::isFinishing);
    assertEquals("E1", shadowOf(forAdmin).getResultIntent().getStringExtra("clover.intent.extra.EMPLOYEE_ID"));

    // the fifth wrong PIN in a row locks the pad: then even the manager's PIN is not taken
    AuthenticateEmployeeActivity locked = Robolectric.buildActivity(AuthenticateEmployeeActivity.class,
        new Intent(ask).putExtra("clover.intent.extra.CHECK_ROLE", true)).setup().get();
    for (int i = 1; i <= 5; i++) {
      enterPin(locked, "999999");
      String expected = i < 5 ? "That passcode is not allowed to do this" : "Too many tries. Try again in 30 seconds";
      engine.android.await(() -> expected.equals(errorText(locked)));
      ((TextView) locked.findViewById(com.calvotro.common.R.id.errorText)).setVisibility(View.INVISIBLE);
    }
    // The pad is locked after the fifth failure, so even a manager's PIN leaves the screen open.
    enterPin(locked, "222222");
    assertFalse(locked.isFinishing());
  }

  @Test
  public void requestRole() {
    Account account = activate();
    Intent success = new Intent("com.example.pos.MANAGER_APPROVED");
    // The cast makes putExtra store the role through its Serializable overload.
    Intent intent = new Intent(engine.app, RequestRoleActivity.class).putExtra("account", account)
        .putExtra("com.calvotro.intent.extra.ROLE", (java.io.Serializable) AccountRole.ADMIN).putExtra("com.calvotro.intent.extra.TITLE", "Void the order")
        .putExtra("com.calvotro.intent.action.BROADCAST_SUCCESS_INTENT", success);
    RequestRoleActivity activity = Robolectric.buildActivity(RequestRoleActivity.class, intent).setup().get();
    assertEquals("Void the order", ((TextView) activity.findViewById(com.calvotro.engine.R.id.title)).getText().toString());
    // Max lacks ADMIN: the screen shows the required role and sends no success broadcast. Olga's
    // PIN then finishes it, returns E1 under "id" and sends the caller's success intent.
    enterPin(activity, "222222");
    assertEquals("You need the ADMIN role to do this",
        ((TextView) activity.findViewById(com.calvotro.common.R.id.errorText)).getText().toString());
    assertNull(lastBroadcast("com.example.pos.MANAGER_APPROVED"));
    enterPin(activity, "111111");
    assertTrue(activity.isFinishing());
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("E1", shadowOf(activity).getResultIntent().getStringExtra("id"));
    assertTrue(lastBroadcast("com.example.pos.MANAGER_APPROVED") != null);
  }

  @Test
  public void rolesSyncedAndDrivenFromTheDebugScreen() throws Exception {
    Account account = activate();
    addApp("A1", "com.example.pos");
    putRolesOnServer();
    // P1 is REFUND for app A1 with bit 1, and PR1 grants it to the manager role. After the sync
    // Max has it and Eve does not.
    engine.server.put("/v3/merchants/M1/permission_sets", "{\"id\":\"P1\",\"name\":\"REFUND\",\"label\":\"Refund\",\"app\":{\"id\":\"A1\"},\"permissions\":{\"bits\":1}}");
    engine.server.put("/v3/merchants/M1/permission_set_roles", "{\"id\":\"PR1\",\"role\":{\"id\":\"RMANAGER\"},\"permissionSet\":{\"id\":\"P1\"}}");
    RolesProviderTestActivity screen = Robolectric.buildActivity(RolesProviderTestActivity.class).setup().get();
    screen.findViewById(com.calvotro.engine.R.id.button_sync).performClick();
    engine.android.await(() -> syncRequests(account, "com.calvotro.roles") > 0);
    // Runs the sync the screen's button requested. syncsRun records each run as the authority plus
    // its outcome.
    engine.android.runRequestedSyncs();
    assertEquals("[com.calvotro.roles ok]", engine.android.syncsRun.toString());
    Roles roles = new Roles(engine.app, account);
    assertTrue(roles.isPermissionAllowed("REFUND", "com.example.pos", "E2"));
    assertFalse(roles.isPermissionAllowed("REFUND", "com.example.pos", "E3"));

    // a permission set added on the screen, given to the manager's role, then to the employee's
    type(screen, com.calvotro.engine.R.id.edit_permission_set_name, "VOID");
    type(screen, com.calvotro.engine.R.id.edit_permission_set_label, "Void");
    type(screen, com.calvotro.engine.R.id.edit_permission_set_role_id, "RMANAGER");
    type(screen, com.calvotro.engine.R.id.edit_permission_set_bits, "2");
    type(screen, com.calvotro.engine.R.id.edit_permission_set_app_id, "A1");
    // Inserting the set with role RMANAGER grants VOID to managers immediately, without another
    // sync.
    screen.findViewById(com.calvotro.engine.R.id.button_insert_permission_set).performClick();
    assertTrue(roles.isPermissionAllowed("VOID", "com.example.pos", "E2"));
    assertFalse(roles.isPermissionAllowed("VOID", "com.example.pos", "E3"));
    screen.findViewById(com.calvotro.engine.R.id.button_query).performClick();
    String text = ((TextView) screen.findViewById(com.calvotro.engine.R.id.text_query)).getText().toString();
    assertTrue(text, text.contains("Role{id=RMANAGER, name=Manager}"));
    // Takes the VOID set's id from the query text. The regex runs across lines and captures up to
    // the first comma after "PermissionSet{id=". With no match the whole text is returned
    // unchanged.
    String voidId = text.replaceAll("(?s).*PermissionSet\\{id=([^,]+), name=VOID.*", "$1");
    type(screen, com.calvotro.engine.R.id.edit_set_role_permission_set_id, voidId);
    type(screen, com.calvotro.engine.R.id.edit_set_role_role_id, "REMPLOYEE");
    screen.findViewById(com.calvotro.engine.R.id.button_set_role).performClick();
    assertTrue(roles.isPermissionAllowed("VOID", "com.example.pos", "E3"));

    // the screen has no unset button: unsetRole as another engine app calls it
    Bundle extras = new Bundle();
    extras.putParcelable("account", account);
    extras.putString("permissionSetId", voidId);
    extras.putString("roleId", "REMPLOYEE");
    // The provider's call method takes the account, the set id and the role id in the extras.
    // Removing the link takes VOID from Eve again.
    engine.app.getContentResolver().call(RolesContract.AUTHORITY_URI, "unsetRole", null, extras);
    assertFalse(roles.isPermissionAllowed("VOID", "com.example.pos", "E3"));
    type(screen, com.calvotro.engine.R.id.edit_permission_set_id, voidId);
    screen.findViewById(com.calvotro.engine.R.id.button_delete_permission_set).performClick();
    // Deleting VOID by id removes only that set; REFUND still exists.
    assertFalse(roles.isPermissionExists("VOID", "com.example.pos"));
    assertTrue(roles.isPermissionExists("REFUND", "com.example.pos"));
  }

  @Test
  public void permissionRules() throws Exception {
    Account account = activate();
    addApp("A1", "com.example.pos");
    addApp("A2", "com.calvotro.register");
    addApp("A3", "com.calvotro.manualtransaction");
    addApp("A4", "com.example.menu");
    putRolesOnServer();
    // P1 gives pos's _ACCESS to managers. P3 gives the manual transaction app's _ACCESS to
    // employees. A2 and A4 define no sets.
    engine.server.put("/v3/merchants/M1/permission_sets", "{\"id\":\"P1\",\"name\":\"_ACCESS\",\"app\":{\"id\":\"A1\"},\"permissions\":{\"bits\":1}}");
    engine.server.put("/v3/merchants/M1/permission_sets", "{\"id\":\"P3\",\"name\":\"_ACCESS\",\"app\":{\"id\":\"A3\"},\"permissions\":{\"bits\":1}}");
    engine.server.put("/v3/merchants/M1/permission_set_roles", "{\"id\":\"PR1\",\"role\":{\"id\":\"RMANAGER\"},\"permissionSet\":{\"id\":\"P1\"}}");
    engine.server.put("/v3/merchants/M1/permission_set_roles", "{\"id\":\"PR3\",\"role\":{\"id\":\"REMPLOYEE\"},\"permissionSet\":{\"id\":\"P3\"}}");
    // The roles authority sync must run before Roles reads the synced tables.
    ContentResolver.requestSync(account, RolesContract.AUTHORITY, new Bundle());
    engine.android.runRequestedSyncs();
    Roles roles = new Roles(engine.app, account);

    // a permission set the app does not define: the minimum role decides, and without one nobody passes
    assertTrue(roles.isPermissionAllowed("OPEN_DRAWER", "com.example.pos", "E2", AccountRole.MANAGER));
    assertFalse(roles.isPermissionAllowed("OPEN_DRAWER", "com.example.pos", "E3", AccountRole.MANAGER));
    assertTrue(roles.isPermissionAllowed("OPEN_DRAWER", "com.example.pos", "E1", AccountRole.ADMIN));
    assertFalse(roles.isPermissionAllowed("OPEN_DRAWER", "com.example.pos", "E2", AccountRole.ADMIN));
    assertTrue(roles.isPermissionAllowed("OPEN_DRAWER", "com.example.pos", "E3", AccountRole.EMPLOYEE));
    assertFalse(roles.isPermissionAllowed("OPEN_DRAWER", "com.example.pos", "E2"));
    // the register's manual transaction permission is the manual transaction app's access, both ways
    assertTrue(roles.isPermissionAllowed("ACCESS_MANUAL_TRANSACTION", "com.calvotro.register", "E3"));
    assertFalse(roles.isPermissionAllowed("ACCESS_MANUAL_TRANSACTION", "com.calvotro.register", "E2"));
    // no account or an app the merchant does not have: nothing is allowed
    assertFalse(new Roles(engine.app, null).isPermissionAllowed("_ACCESS", "com.example.pos", "E2"));
    assertFalse(roles.isPermissionAllowed("_ACCESS", "com.example.unknown", "E2", AccountRole.EMPLOYEE));

    // an app's screens open for the roles given its _ACCESS, and for all when it defines none
    Employee eve = new Employee().setId("E3");
    // pos's _ACCESS belongs to managers, so Eve is shut out and Max let in. menu defines no
    // _ACCESS, so Eve gets in.
    assertFalse(new PermissionsChecker("com.example.pos").checkAccessPermission(engine.app, account, eve));
    assertTrue(new PermissionsChecker("com.example.pos").checkAccessPermission(engine.app, account, new Employee().setId("E2")));
    assertTrue(new PermissionsChecker("com.example.menu").checkAccessPermission(engine.app, account, eve));
    // the permissions an app's checker is given are checked for the employee
    PermissionsChecker checker = new PermissionsChecker("com.example.pos");
    // The returned params are the key under which checkPermissions reports that permission's
    // result.
    PermissionsChecker.PermissionParams drawer = checker.addPermission("com.example.pos", "OPEN_DRAWER", AccountRole.MANAGER);
    assertEquals(true, checker.checkPermissions(engine.app, account, new Employee().setId("E2")).get(drawer));

    // another app may not change permission sets
    asApp("com.example.pos", () -> {
      try {
        roles.setRole("P1", "REMPLOYEE");
        fail("a foreign app set a role");
      } catch (SecurityException expected) {
      }
    });
    // Eve still lacks _ACCESS, so the refused setRole left the tables unchanged.
    assertFalse(roles.isPermissionAllowed("_ACCESS", "com.example.pos", "E3"));

    // the PIN pad checks the permission set of the app that called it, not of the app its package extra names
    connectEmployeeService(account);
    AuthenticateEmployeeActivity pad = Robolectric.buildActivity(AuthenticateEmployeeActivity.class, new Intent(engine.app,
        AuthenticateEmployeeActivity.class).putExtra("clover.intent.extra.ACCOUNT", account).putExtra("clover.intent.extra.PERMISSIONS",
        "_ACCESS").putExtra("clover.intent.extra.PACKAGE", "com.calvotro.manualtransaction")).setup().get();
    // The calling package is pos, whose _ACCESS needs a manager, so Eve is refused even though the
    // package extra names the manual transaction app.
    shadowOf(pad).setCallingPackage("com.example.pos");
    enterPin(pad, "333333");
    // If the pad finished, the await returns "passed" and the assertion fails at once instead of
    // waiting for an error.
    assertEquals("You do not have permission to do this", engine.android.await(() -> pad.isFinishing() ? "passed" : errorText(pad)));
    // As the manual transaction app, whose _ACCESS employees have, Eve's PIN finishes the pad.
    shadowOf(pad).setCallingPackage("com.calvotro.manualtransaction");
    enterPin(pad, "333333");
    engine.android.await(pad::isFinishing);
  }

  /** Runs the calls as the binder calls of another, not app-signed, app (uid 10123). */
  private void asApp(String packageName, ThrowingRunnable calls) throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.uid = 10123;
    // Installing the package with uid 10123 lets the package manager resolve both the package and
    // its uid for permission checks.
    shadowOf(engine.app.getPackageManager()).installPackage(info);
    shadowOf(engine.app.getPackageManager()).setPackagesForUid(10123, packageName);
    ShadowBinder.setCallingUid(10123);
    try {
      calls.run();
    } finally {
      // Resets the shadowed binder state even if the calls throw, so later calls in the test run
      // as the test process again.
      ShadowBinder.reset();
    }
  }

  private interface ThrowingRunnable {
    void run() throws Exception;
  }

  private void putRolesOnServer() {
    for (String role : new String[] { "ADMIN", "MANAGER", "EMPLOYEE" }) {
      // The name is the role capitalized, for example MANAGER becomes Manager. The debug screen
      // test looks for "Role{id=RMANAGER, name=Manager}".
      engine.server.put("/v3/merchants/M1/roles", "{\"id\":\"R" + role + "\",\"name\":\"" + role.charAt(0)
          + role.substring(1).toLowerCase() + "\",\"systemRole\":\"" + role + "\"}");
    }
  }

  /** An app the merchant has, as the apps sync keeps it. */
  private void addApp(String uuid, String packageName) {
    // Only the uuid and package matter to the permission rules. They tie a server permission set's
    // app id to a package name.
    ContentValues app = new ContentValues();
    app.put("uuid", uuid);
    app.put("package", packageName);
    app.put("name", packageName);
    app.put("date", "2026-01-01");
    app.put("version_code", 1);
    app.put("version_name", "1.0");
    app.put("apk_url", "http://" + engine.server.host() + "/" + packageName + ".apk");
    app.put("hash", "0");
    engine.app.getContentResolver().insert(AppInfoContract.AppInfo.CONTENT_URI, app);
  }

  private static void type(android.app.Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  private void swipe(String number) {
    engine.app.sendBroadcast(new Intent("com.calvotro.intent.action.EMPLOYEE_CARD_SWIPE").putExtra("CARD_NUM", number));
  }

  private static String errorText(android.app.Activity activity) {
    TextView error = activity.findViewById(com.calvotro.common.R.id.errorText);
    // Null while the error is hidden, so awaits see only a message that is showing.
    return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
  }

  /** The app's own connectors bind the employee service as another app does. */
  private IEmployeeService connectEmployeeService(Account account) {
    Intent bind = serviceIntent("com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3", account);
    IBinder binder = engine.android.bind(bind);
    // Registers the bound binder for this intent, so the engine's own bindService calls with it
    // connect to the same service.
    shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(engine.app, EmployeeService.class), binder);
    return IEmployeeService.Stub.asInterface(binder);
  }

  private static void enterPin(android.app.Activity activity, String pin) {
    int[] buttons = { com.calvotro.common.R.id.button0, com.calvotro.common.R.id.button1, com.calvotro.common.R.id.button2,
        com.calvotro.common.R.id.button3, com.calvotro.common.R.id.button4, com.calvotro.common.R.id.button5,
        com.calvotro.common.R.id.button6, com.calvotro.common.R.id.button7, com.calvotro.common.R.id.button8,
        com.calvotro.common.R.id.button9 };
    for (char digit : pin.toCharArray()) {
      // The digit's offset from '0' indexes the button array, for example '3' gives buttons[3].
      activity.findViewById(buttons[digit - '0']).performClick();
    }
    // Runs the work the clicks posted to the main looper before the caller checks the result.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  private static int syncRequests(Account account, String authority) {
    ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
    // No status exists before the first sync request, which counts as zero.
    return status == null ? 0 : status.syncRequests;
  }

  /**
   * Returns the last broadcast with the action, or null if none was sent.
   */
  private Intent lastBroadcast(String action) {
    Intent last = null;
    for (Intent intent : engine.android.broadcasts()) {
      if (action.equals(intent.getAction())) {
        last = intent;
      }
    }
    return last;
  }
}
