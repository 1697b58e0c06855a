/*
 * Serves the employee remote service for one account. Reads come from the local merchants content
 * provider, scoped to the account. Create, update and delete call the server's v3 employees
 * endpoint first and then mirror the result into the local table. The public calls that read or
 * change employees first check a read or write permission through ServiceHelper, and outcomes are
 * reported through a ResultStatus. The constructor registers the binder as a merchant change
 * listener, active-employee changes are pushed to remote listeners on NotifyExecutor, and
 * destroy() undoes both registrations.
 */
package com.calvotro.engine.employee.v1;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.common.metrics.Counters;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.NotifyExecutor;
import com.calvotro.engine.R;
import com.calvotro.engine.ServiceHelper;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.authenticator.PinLoginActivity;
import com.calvotro.engine.employee.EmployeeBinder;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.internal.util.Strings;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.base.Reference;
import com.calvotro.sdk.v1.employee.AccountRole;
import com.calvotro.sdk.v1.employee.Employee;
import com.calvotro.sdk.v1.employee.IEmployeeListener;
import com.calvotro.sdk.v1.employee.IEmployeeService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class V1EmployeeBinder extends IEmployeeService.Stub implements EmployeeBinder, Merchant.OnMerchantChangedListener {
  /**
   * RemoteCallbackList drops a listener when its process dies; every walk over it must sit between
   * beginBroadcast and finishBroadcast.
   */
  private final RemoteCallbackList<IEmployeeListener> listeners = new RemoteCallbackList<IEmployeeListener>();
  private final Context context;
  private final Account account;
  private final ServiceHelper serviceHelper;
  private EngineMerchantImpl merchantImpl;
  /**
   * Read once in the constructor, so later config changes are not seen by getEmployeeUrl.
   */
  private final String baseUrl;

  public V1EmployeeBinder(Context context, Account account) {
    this.context = context;
    this.account = account;
    this.serviceHelper = new ServiceHelper(context, account);

    // Construction fails before any listener registration, so every binder that exists holds a
    // non-null merchant.
    merchantImpl = MerchantFactory.getByAccount(context, account);
    if (merchantImpl == null) {
      throw new IllegalArgumentException("unable to obtain merchant for account: " + account);
    }
    merchantImpl.addOnMerchantChangedListener(this);
    baseUrl = CloverConfig.instance(context).get(C.uri.internal).toString();
  }

  @Override
  public Employee getEmployee(String employeeId, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, status)) {
      return null;
    }

    if (TextUtils.isEmpty(employeeId)) {
      status.setStatus(400, "Invalid employee ID");
      return null;
    }

    // The projection does not request unhashed_pin; the cursor adapter treats that column as
    // optional and leaves the unhashed PIN null.
    return serviceHelper.getResult(
        MerchantsContract.Employees.contentUriWithAccount(account),
        new String[] {"id", "name", "nickname", "pin", "email", "role", "role_id", "modified", "active", "is_owner"},
        "id = ?",
        new String[] {employeeId},
        status,
        employeeCursorObjectAdapter);
  }

  @Override
  public Employee getActiveEmployee(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, status)) {
      return null;
    }

    // Matches rows whose active flag is stored as 1; with no such row the caller gets whatever
    // getResult returns for an empty cursor.
    return serviceHelper.getResult(MerchantsContract.Employees.contentUriWithAccount(account),
            new String[] { "id", "name", "nickname", "pin", "email", "role", "role_id", "modified", "active", "is_owner" },
            "active = ?",
            new String[] { "1" },
            status,
            employeeCursorObjectAdapter);
  }

  @Override
  public List<Employee> getEmployees(ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, status)) {
      return null;
    }

    // Null selection, arguments and sort order return every employee row for this account, in
    // provider order.
    return serviceHelper.getResultList(
        MerchantsContract.Employees.contentUriWithAccount(account),
        new String[] {"id", "name", "nickname", "pin", "email", "role", "role_id", "modified", "active", "is_owner"},
        null,
        null,
        null,
        status,
        employeeCursorObjectAdapter);
  }

  @Override
  public Employee createEmployee(Employee employee, ResultStatus status) {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, status)) {
      return null;
    }

    // Null or invalid input answers 400 and stops before any network call; the validation message
    // is passed on to the caller.
    if (employee == null) {
      status.setStatus(400, "Employee must not be null");
      return null;
    }
    else {
      try {
        employee.validate();
      }
      catch (Exception e) {
        status.setStatus(400, "Invalid employee: " + e.getMessage());
        return null;
      }
    }

    try
    {
      // create employee on server
      Result result = CloverOkHttpClient.instance(context).post(getEmployeeUrl(null), employee.getJSONObject().toString(), merchantImpl.getToken(), null);
      Employee serverEmployee = new Employee((String) result.result, false);

      // create employee locally
      status.setStatusCode(201);
      // The local row is keyed by the server-assigned id from the response, not by anything in the
      // request.
      serviceHelper.createResult(MerchantsContract.Employees.contentUriWithAccount(account), serverEmployee.getId(), serverEmployee, employeeContentValuesAdapter, status);
      return serverEmployee;
    }
    catch (Exception e)
    {
      ALog.i(this, e, "Unable to create employee");
      handleRequestException(e, status);
      return null;
    }
  }

  @Override
  public Employee updateEmployee(Employee employee, ResultStatus status) throws RemoteException {
    if (status == null) {
      status = new ResultStatus();
    }

    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, status)) {
      return null;
    }

    if (employee == null || employee.getId() == null) {
      status.setStatus(400, "Employee must not be null");
      return null;
    }
    else {
      try {
        employee.validate();
      }
      catch (Exception e) {
        status.setStatus(400, "Invalid employee: " + e.getMessage());
        return null;
      }
    }

    try
    {
      // do not allow the PIN to be updated
      String pin = employee.getUnhashedPin();
      // The copy is built with a null PIN, so the PIN is dropped unless the admin branch below
      // puts it back.
      Employee updateEmployee = new Employee(
              employee.getId(),
              employee.getName(),
              employee.getNickname(),
              employee.getCustomId(),
              employee.getEmail(),
              null,
              employee.getRole(),
              employee.getIsOwner(),
              employee.getShifts(),
              employee.getRoles()
      );

      // If the active user is an admin, then allow the PIN to be updated. If the user isn't
      // an admin, the PIN that was provided will simply be ignored.
      Employee activeEmployee = getActiveEmployee(null);
      if (activeEmployee != null && activeEmployee.getRole() == AccountRole.ADMIN) {
        // The PIN must have exactly the merchant's configured length (6 is the default passed in).
        // For example, with a length of 4, "1234" is kept and "123456" is silently dropped.
        if (pin != null && pin.length() == merchantImpl.getPinLength(6)) {
          updateEmployee.setPin(pin);
          updateEmployee.setUnhashedPin(pin);
        }
      }

      // update employee on server
      Result result = CloverOkHttpClient.instance(context).post(getEmployeeUrl(updateEmployee.getId()), updateEmployee.getJSONObject().toString(), merchantImpl.getToken(), null);
      Employee serverEmployee = new Employee((String) result.result, false);

      // update employee locally
      status.setStatusCode(201);
      // The local row is written from the request copy updateEmployee, while the caller receives
      // the copy parsed from the server response.
      serviceHelper.updateResult(MerchantsContract.Employees.contentUriWithAccount(account),  updateEmployee.getId(), updateEmployee, "id = ?", new String[]{updateEmployee.getId()}, employeeContentValuesAdapter, status);
      return serverEmployee;
    }
    catch (Exception e) {
      ALog.i(this, e, "Unable to update employee");
      handleRequestException(e, status);
      return null;
    }
  }

  @Override
  public Employee setEmployeePin(String employeeId, String pin, ResultStatus status) throws RemoteException
  {
    // Not implemented; updateEmployee is used instead.
    if (status == null)
    {
      status = new ResultStatus();
    }

    // Answers 501 and null for any arguments, without a permission check.
    status.setStatusCode(HttpURLConnection.HTTP_NOT_IMPLEMENTED);
    return null;
  }

  /**
   * Builds an Employee from one row. Custom id is fixed to "" and shifts to null. role_id becomes
   * a one-element roles list. An is_owner of 1 is true and any other value is false. An unknown or
   * null role makes getRoleFromString throw, and that exception leaves this method.
   */
  private final ServiceHelper.CursorObjectAdapter<Employee> employeeCursorObjectAdapter = new ServiceHelper.CursorObjectAdapter<Employee>() {
    @Override
    public Employee getObjectFromCursor(Cursor cursor) throws Exception {
      String id = cursor.getString(cursor.getColumnIndex("id"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
      String pin = cursor.getString(cursor.getColumnIndex("pin"));
      // getColumnIndex returns -1 for a column missing from the cursor, so the unhashed PIN is
      // read only when that column was projected.
      int unhashedPinIndex = cursor.getColumnIndex("unhashed_pin");
      String unhashedPin = unhashedPinIndex >= 0 ? cursor.getString(unhashedPinIndex) : null;
      String role = cursor.getString(cursor.getColumnIndex("role"));
      String roleId = cursor.getString(cursor.getColumnIndex("role_id"));
      String email = cursor.getString(cursor.getColumnIndex("email"));
      Boolean isOwner = cursor.getInt(cursor.getColumnIndex("is_owner")) == 1;

      List<Reference> roles = null;
      if (roleId != null) {
        roles = new ArrayList<Reference>();
        roles.add(toReference(roleId));
      }
      Employee employee = new Employee(id, name, nickname, "", email, pin, getRoleFromString(role), isOwner, null, roles);
      employee.setUnhashedPin(unhashedPin);
      return employee;
    }
  };

  private final ServiceHelper.ContentValuesAdapter<Employee> employeeContentValuesAdapter = new ServiceHelper.ContentValuesAdapter<Employee>() {
    @Override
    public ContentValues getContentValuesFromObject(String id, Employee object) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("id", id);
      contentValues.put("name", object.getName());
      contentValues.put("nickname", object.getNickname());
      // The pin columns are written only when the PIN has the exact configured length, as both its
      // MD5 hex and the raw value. Otherwise neither key is put, so these values carry no PIN at
      // all.
      if (object.hasPin() && object.getPin().length() == merchantImpl.getPinLength(6)) {
        String unhashedPin = object.getPin();
        contentValues.put("pin", Ids.md5Hex(unhashedPin));
        contentValues.put("unhashed_pin", unhashedPin);
      }
      // Needs a non-null role; the stored string is what getRoleFromString compares against when
      // reading back.
      contentValues.put("role", object.getRole().toString());
      // Only the first role reference is stored, since the table has a single role_id column.
      if (object.getRoles() != null && !object.getRoles().isEmpty()) {
        contentValues.put("role_id", ((Reference) object.getRoles().get(0)).getId());
      }
      contentValues.put("email", object.getEmail());
      contentValues.put("is_owner", object.getIsOwner());
      return contentValues;
    }
  };

  /**
   * Compares against each enum constant's toString; null and any other string throw instead of
   * falling back to a default.
   */
  private AccountRole getRoleFromString(String role) {
    if (role == null) {
      throw new IllegalArgumentException("Role must not be null");
    }
    else if (role.equals(AccountRole.MANAGER.toString())) {
      return AccountRole.MANAGER;
    }
    else if (role.equals(AccountRole.ADMIN.toString())) {
      return AccountRole.ADMIN;
    }
    else if (role.equals(AccountRole.EMPLOYEE.toString())) {
      return AccountRole.EMPLOYEE;
    }
    else {
      throw new IllegalArgumentException("Unrecognized role");
    }
  }

  /**
   * With merchant id M1 and employee id E1 this yields baseUrl +
   * "/v3/merchants/M1/employees/E1?access_token=" + token. With a null id the path stops at
   * "/employees".
   */
  private String getEmployeeUrl(String employeeId)
  {
    StringBuilder sb = new StringBuilder(baseUrl);
    sb.append("/v3/merchants/").append(merchantImpl.getId()).append("/employees");
    if (employeeId != null)
    {
      sb.append("/").append(employeeId);
    }
    sb.append("?access_token=").append(merchantImpl.getToken());
    return sb.toString();
  }

  @Override
  public void deleteEmployee(String employeeId, ResultStatus resultStatus) throws RemoteException {
    if (resultStatus == null) {
      resultStatus = new ResultStatus();
    }

    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, resultStatus)) {
      return;
    }

    // Unlike the other checks, an empty id throws rather than writing a 400 into the status.
    if (Strings.isNullOrEmpty(employeeId)) {
      throw new IllegalArgumentException("employeeId cannot be null or empty");
    }

    try {
      // delete employee on server
      CloverOkHttpClient.instance(context).delete(getEmployeeUrl(employeeId), merchantImpl.getToken());

      // delete employee locally
      resultStatus.setStatusCode(HttpURLConnection.HTTP_OK);
      serviceHelper.deleteResult(MerchantsContract.Employees.contentUriWithAccount(account), "id = ?", new String[] { employeeId }, resultStatus);
    }
    catch (Exception e) {
      ALog.i(this, e, "Unable to delete employee");
      handleRequestException(e, resultStatus);
    }
  }

  @Override
  public void logout(ResultStatus status) throws RemoteException {
    // No permission check here; the status must be non-null.
    merchantImpl.logout();
    status.setStatusCode(HttpURLConnection.HTTP_OK);
  }

  @Override
  public void login(ResultStatus status) throws RemoteException {
    // Reports 200 once the PIN login screen is started, not when a login completes.
    PinLoginActivity.start(context, account);
    status.setStatusCode(HttpURLConnection.HTTP_OK);
  }

  @Override
  public void addListener(IEmployeeListener listener, ResultStatus status) throws RemoteException {
    // The cookie object passed here is not read anywhere in this class.
    listeners.register(listener, new Object());
    status.setStatusCode(HttpURLConnection.HTTP_OK);
  }

  @Override
  public void removeListener(IEmployeeListener listener, ResultStatus status) throws RemoteException {
    listeners.unregister(listener);
    status.setStatusCode(HttpURLConnection.HTTP_OK);
  }

  @Override
  public void destroy() {
    // Kills the callback list so that later registrations are refused, then stops merchant
    // callbacks to this binder.
    listeners.kill();
    merchantImpl.removeOnMerchantChangedListener(this);
  }

  @Override
  public void onMerchantPropertiesChanged() {}

  @Override
  public void onMerchantLocalPropertiesChanged() {}

  @Override
  public void onActiveEmployeeChanged() {
    // Runs the notification off the calling thread; the active employee is looked up when the task
    // runs, not when the change was signalled.
    NotifyExecutor.getInstance().execute(new Runnable() {
      @Override
      public void run() {
        notifyOnActiveEmployeeChangedListeners();
      }
    });
  }

  /**
   * Uses its own ResultStatus. If the read permission is denied, listeners are still called, with
   * a null employee. A RemoteException is counted under a key such as
   * "V1EmployeeBinder.exception.RemoteException", and no broadcast is made.
   */
  private void notifyOnActiveEmployeeChangedListeners() {
    Employee employee;
    try {
      ResultStatus resultStatus = new ResultStatus();
      employee = getActiveEmployee(resultStatus);
    } catch (RemoteException e) {
      e.printStackTrace();
      Counters.instance(context).increment(V1EmployeeBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      return;
    }

    int count = listeners.beginBroadcast();
    for (int i = 0; i < count; ++i) {
      try {
        // A failure from one listener is counted and the loop continues, so the remaining
        // listeners are still notified.
        listeners.getBroadcastItem(i).onActiveEmployeeChanged(employee);
      }
      catch (Exception e) {
        e.printStackTrace();
        Counters.instance(context).increment(V1EmployeeBinder.class.getSimpleName() + ".exception." + e.getClass().getSimpleName());
      }
    }
    // Must run before the next beginBroadcast on this list, or that call throws.
    listeners.finishBroadcast();
  }

  /**
   * A static helper that sends a context-wide broadcast carrying the employee id and the account;
   * it uses no instance state.
   */
  public static void broadcastActiveEmployeeChanged(Context context, String employeeId, Account account) {
    Intent intent = new Intent("com.calvotro.sdk.employee.intent.action.ACTIVE_EMPLOYEE_CHANGED");
    intent.putExtra("clover.intent.extra.EMPLOYEE_ID", employeeId);
    intent.putExtra("clover.intent.extra.ACCOUNT", account);
    context.sendBroadcast(intent);
  }

  /**
   * Maps failures to a status. JsonHttpClientException gives its HTTP code and message.
   * RemoteAppException gives the error response code and its message. NetworkErrorException gives
   * -1 and a localized network-error message. Any other exception gives -1 and a null message, and
   * a null exception gives -1 and "".
   */
  private void handleRequestException(Exception ex, ResultStatus status) {

    int resultCode = -1;
    String resultMessage = null;
    if (ex != null) {
      if (ex instanceof JsonHttpClientException) {
        resultCode = ((JsonHttpClientException) ex).getStatusCode();
        resultMessage = ex.getMessage();
      }
      else if (ex instanceof RemoteAppException) {
        resultCode = ((RemoteAppException) ex).getErrorResponse().getCode();
        resultMessage = ex.getMessage();
      }
      else if (ex instanceof NetworkErrorException) {
        resultMessage = context.getString(R.string.L_engine_NETWORK_ERROR);
      }

      status.setStatus(resultCode, resultMessage);
    }
    else {
      status.setStatus(-1, "");
    }
  }

  /**
   * If Reference construction throws a JSONException this returns null, and the cursor adapter
   * then puts that null into the roles list.
   */
  private static Reference toReference(String id) {
    try {
      return new Reference(id, null, null);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }
}
