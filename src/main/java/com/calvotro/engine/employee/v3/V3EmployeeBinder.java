/*
 * Serves the remote employee service for one account: reads of employees, login cards and
 * fingerprint links come from the local merchant content provider, while creating, updating and
 * deleting employees and cards first sends the change to the server over HTTP and then mirrors the
 * server's answer into the local tables. Most service methods report outcomes through a
 * ResultStatus using HTTP-like codes, with -1 for failures that carry no code. Cursor and
 * ContentValues adapters translate rows to and from SDK objects so ServiceHelper can run the
 * queries. The binder listens to its merchant from construction until destroy, and passes each
 * active-employee change on to remote listeners from a background executor.
 */
package com.calvotro.engine.employee.v3;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.JsonHttpClientException;
import com.calvotro.common.http.NetworkErrorException;
import com.calvotro.common.http.RemoteAppException;
import com.calvotro.common.http.Result;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.NotifyExecutor;
import com.calvotro.engine.R;
import com.calvotro.engine.ServiceHelper;
import com.calvotro.engine.app.Permission;
import com.calvotro.engine.authenticator.AccountAuthenticator;
import com.calvotro.engine.authenticator.PinLoginActivity;
import com.calvotro.engine.employee.EmployeeBinder;
import com.calvotro.engine.io.http.CloverOkHttpClient;
import com.calvotro.provider.MerchantsContract;
import com.calvotro.sdk.Ids;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.internal.util.Strings;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.employees.AccountRole;
import com.calvotro.sdk.v3.employees.Employee;
import com.calvotro.sdk.v3.employees.EmployeeCard;
import com.calvotro.sdk.v3.employees.EmployeeCardStatus;
import com.calvotro.sdk.v3.employees.IEmployeeListener;
import com.calvotro.sdk.v3.employees.IEmployeeService;

import java.util.Collections;
import java.util.List;

/**
 * The V3 implementation of {@link IEmployeeService.Stub}.
 */
public class V3EmployeeBinder extends IEmployeeService.Stub implements EmployeeBinder, Merchant.OnMerchantChangedListener {

  private final Context context;
  private final Account account;
  private final ServiceHelper serviceHelper;
  private EngineMerchantImpl merchantImpl;
  /**
   * Remote listeners for active-employee changes; the RemoteCallbackList tracks binder death so
   * listeners of dead processes drop out on their own.
   */
  private final RemoteCallbackList<IEmployeeListener> listeners = new RemoteCallbackList<IEmployeeListener>();
  /**
   * Read once in the constructor, so every employee and card URL built later starts with the same
   * base.
   */
  private final String baseUrl;

  private static final int CARD_NUM_LENGTH = 16;

  /**
   * Used for every employee read in this class; it does not list unhashed_pin, which the cursor
   * adapter treats as optional.
   */
  private final static String[] EMPLOYEE_PROJECTION = {
    "id",
    "name",
    "nickname",
    "pin",
    "email",
    "role",
    "role_id",
    "modified",
    "active",
    "is_owner"
  };

  /**
   * Columns of the table linking an employee id to a fingerprint id, used for lookups in either
   * direction.
   */
  private final static String[] EMPLOYEE_FINGERPRINT_PROJECTION = {
    "employee_id",
    "employee_fingerprint_id"
  };

  /**
   * A single column, so getEnrolledFingerprints can read it by index 0.
   */
  private final static String[] FINGERPRINT_PROJECTION = {
    "employee_fingerprint_id"
  };

  /**
   * Builds an Employee from the current cursor row; any exception, such as an unknown role name,
   * propagates to the ServiceHelper call that drives the cursor.
   */
  private ServiceHelper.CursorObjectAdapter<Employee> employeeCursorObjectAdapter = new ServiceHelper.CursorObjectAdapter<Employee>() {
    @Override
    public Employee getObjectFromCursor(Cursor cursor) throws Exception {
      String id = cursor.getString(cursor.getColumnIndex("id"));
      String employeeName = cursor.getString(cursor.getColumnIndex("name"));
      String employeeNickName = cursor.getString(cursor.getColumnIndex("nickname"));
      String employeePin = cursor.getString(cursor.getColumnIndex("pin"));
      // getColumnIndex returns -1 when the cursor lacks the column, in which case the unhashed pin
      // stays null instead of failing.
      int unhashedPinIndex = cursor.getColumnIndex("unhashed_pin");
      String employeeUnhashedPin = unhashedPinIndex >= 0 ? cursor.getString(unhashedPinIndex) : null;
      String role = cursor.getString(cursor.getColumnIndex("role"));
      String email = cursor.getString(cursor.getColumnIndex("email"));
      // Only a stored 1 counts as owner; 0 or any other value yields false.
      Boolean isOwner = cursor.getInt(cursor.getColumnIndex("is_owner")) == 1;
      String roleId = cursor.getString(cursor.getColumnIndex("role_id"));

      Employee o = new Employee();
      o.setId(id);
      o.setName(employeeName);
      o.setNickname(employeeNickName);
      // The custom id is not stored locally, so every employee read here carries an empty one.
      o.setCustomId("");
      o.setEmail(email);
      o.setPin(employeePin);
      // valueOf needs the exact enum constant name; the write adapter stores getRole().toString(),
      // so the two match for enum constants that keep the default toString.
      o.setRole(AccountRole.valueOf(role));
      o.setIsOwner(isOwner);
      o.setUnhashedPin(employeeUnhashedPin);
      // Exactly one role reference is rebuilt from role_id, even when that column is null.
      o.setRoles(Collections.singletonList(toReference(roleId)));
      return o;
    }
  };

  /**
   * Turns an Employee into a row keyed by the given id, which callers take from the server's
   * response.
   */
  private ServiceHelper.ContentValuesAdapter<Employee> employeeContentValuesAdapter = new ServiceHelper.ContentValuesAdapter<Employee>() {
    @Override
    public ContentValues getContentValuesFromObject(String id, Employee employee) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("id", id);
      contentValues.put("name", employee.getName());
      contentValues.put("nickname", employee.getNickname());
      // The pin is written only when its length equals the merchant's pin length. For example, if
      // getPinLength(6) returns 4, a pin of "1234" is stored both as an MD5 hex digest and as-is,
      // while "12345" leaves both pin columns out of the values.
      if (employee.hasPin() && employee.getPin() != null && employee.getPin().length() == merchantImpl.getPinLength(6)) {
        String pin = employee.getPin();
        contentValues.put("pin", Ids.md5Hex(pin));
        contentValues.put("unhashed_pin", pin);
      }
      contentValues.put("role", employee.getRole().toString());
      contentValues.put("email", employee.getEmail());
      contentValues.put("is_owner", employee.getIsOwner());
      // Only the first role is stored locally.
      String roleId = employee.getRoles() != null && !employee.getRoles().isEmpty()
          ? employee.getRoles().get(0).getId()
          : null;
      contentValues.put("role_id", roleId);
      return contentValues;
    }
  };

  /**
   * The id argument is not used; the row's uuid comes from the card itself. The employee and
   * updater references must be non-null, which isValidEmployeeCard checks for the updater before
   * writes.
   */
  private ServiceHelper.ContentValuesAdapter<EmployeeCard> employeeCardContentValuesAdapter = new ServiceHelper.ContentValuesAdapter<EmployeeCard>() {
    @Override
    public ContentValues getContentValuesFromObject(String id, EmployeeCard employeeCard) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("assigned_to_employee_id", employeeCard.getEmployee().getId());
      contentValues.put("uuid", employeeCard.getId());
      contentValues.put("updated_by_employee_id", employeeCard.getUpdater().getId());
      contentValues.put("card_number", employeeCard.getNumber());
      contentValues.put("created_time", employeeCard.getCreatedTime());
      contentValues.put("modified_time", employeeCard.getModifiedTime());
      return contentValues;
    }
  };

  /**
   * Rebuilds a card with only references to the assigned and updating employees; their other
   * fields are not looked up.
   */
  private ServiceHelper.CursorObjectAdapter<EmployeeCard> employeeCardCursorObjectAdapter = new ServiceHelper.CursorObjectAdapter<EmployeeCard>() {
    @Override
    public EmployeeCard getObjectFromCursor(Cursor cursor) throws Exception {
      String assignedEmployeeId = cursor.getString(cursor.getColumnIndex("assigned_to_employee_id"));
      String cardId = cursor.getString(cursor.getColumnIndex("uuid"));
      String updaterEmployeeId = cursor.getString(cursor.getColumnIndex("updated_by_employee_id"));
      String cardNumber = cursor.getString(cursor.getColumnIndex("card_number"));
      long createdTime = cursor.getLong(cursor.getColumnIndex("created_time"));
      long modifiedTime = cursor.getLong(cursor.getColumnIndex("modified_time"));

      // The cursor carries no status, so cards read from it are reported as ACTIVE.
      EmployeeCardStatus status = EmployeeCardStatus.ACTIVE;

      return new EmployeeCard().setId(cardId)
          .setEmployee(new Reference().setId(assignedEmployeeId))
          .setUpdater(new Reference().setId(updaterEmployeeId))
          .setNumber(cardNumber)
          .setCreatedTime(createdTime)
          .setModifiedTime(modifiedTime)
          .setStatus(status);
    }
  };

  /**
   * Requires a merchant for the account, and registers this binder as a merchant listener that
   * destroy later removes.
   */
  public V3EmployeeBinder(Context context, Account account) {
    super();
    this.context = context;
    this.account = account;
    this.serviceHelper = new ServiceHelper(context, account);
    this.merchantImpl = MerchantFactory.getByAccount(context, account);
    if ( merchantImpl == null ) {
      throw new IllegalArgumentException("unable to obtain merchant for account: " + account);
    }
    merchantImpl.addOnMerchantChangedListener(this);
    baseUrl = CloverConfig.instance(context).get(C.uri.internal).toString();
  }

  @Override
  public Employee getEmployee(String employeeId, ResultStatus resultStatus) throws RemoteException {
    // The read and write methods accept a null ResultStatus by creating a throwaway one, so the
    // status is then lost to the caller.
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    // The permission check runs before argument checks, so a caller without read permission gets
    // its permission failure even for an empty id.
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, resultStatus)) {
      return null;
    }
    if (TextUtils.isEmpty(employeeId)) {
      resultStatus.setStatus(400, "Invalid employee ID");
      return null;
    }
    // Queries the local employees table by id; no server request is made.
    return serviceHelper.getResult(MerchantsContract.Employees.contentUriWithAccount(account), EMPLOYEE_PROJECTION,
        "id = ?", new String[] { employeeId }, resultStatus, employeeCursorObjectAdapter);
  }

  @Override
  public Employee getActiveEmployee(ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, resultStatus)) {
      return null;
    }
    // Picks the row whose active flag is 1 and maps it with the shared adapter.
    return serviceHelper.getResult(MerchantsContract.Employees.contentUriWithAccount(account), EMPLOYEE_PROJECTION, "active = ?",
                            new String[]{"1"}, resultStatus, employeeCursorObjectAdapter);
  }

  @Override
  public List<Employee> getEmployees(ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, resultStatus)) {
      return null;
    }
    // No selection or sort order, so all local employees are returned in the provider's default
    // order.
    return serviceHelper.getResultList(MerchantsContract.Employees.contentUriWithAccount(account), EMPLOYEE_PROJECTION, null, null, null, resultStatus, employeeCursorObjectAdapter);
  }

  @Override
  public Employee createEmployee(Employee employee, ResultStatus resultStatus) {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, resultStatus)) {
      return null;
    }
    if (employee == null) {
      resultStatus.setStatus(400, "Employee must not be null");
      return null;
    }
    // validate throws on an invalid employee; its message becomes the 400 status text.
    try {
      employee.validate();
    } catch (Exception e) {
      resultStatus.setStatus(400,"Invalid employee: " + e.getMessage());
      return null;
    }
    try {
      String userAgent = AccountAuthenticator.getCallerPackageAndVersion(context);
      // Posts the employee JSON to the collection URL with the merchant token and the caller's
      // package and version as user agent.
      Result     result = CloverOkHttpClient.instance(context)
          .post( getEmployeeUrl(null), employee.getJSONObject().toString(), merchantImpl.getToken(), userAgent );
      // The response body is parsed as the server's copy, which carries the id the server
      // assigned.
      Employee createdEmployee = new Employee((String) result.result);
      resultStatus.setStatusCode(201);
      // The local row is written only after the server call succeeds, so a failed request leaves
      // the local table unchanged.
      serviceHelper.createResult(MerchantsContract.Employees.contentUriWithAccount(account), createdEmployee.getId(), createdEmployee, employeeContentValuesAdapter, resultStatus);
      return createdEmployee;
    } catch ( Exception e ) {
      handleRequestException(e, resultStatus);
      // After handleRequestException, a code of -1 means the failure carried no server status, and
      // only those cases are logged.
      if ( resultStatus.getStatusCode() == -1 ) {
        ALog.w(this, e, "Unable to create employee");
      }
      return null;
    }
  }

  @Override
  public Employee updateEmployee(Employee employee, ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, resultStatus)) {
      return null;
    }
    if (employee == null || employee.getId() == null) {
      resultStatus.setStatus(400, "Employee must not be null");
      return null;
    }
    try {
      employee.validate();
    } catch (Exception e) {
      resultStatus.setStatus(400,"Invalid employee: " + e.getMessage());
      return null;
    }
    try {
      // The pin is cleared before sending and restored only for the case below, so a pin change
      // goes out only when the active employee is an admin and the unhashed pin has the merchant's
      // pin length.
      String pin = employee.getUnhashedPin();
      employee.setPin(null);
      // Passing null makes getActiveEmployee use its own status; if the caller lacks read
      // permission it returns null and the pin is not sent.
      Employee activeEmployee = getActiveEmployee(null);
      if ( activeEmployee != null && activeEmployee.getRole() == AccountRole.ADMIN && pin != null && pin.length() == merchantImpl.getPinLength(6)) {
        employee.setPin(pin);
        employee.setUnhashedPin(pin);
      }
      String userAgent = AccountAuthenticator.getCallerPackageAndVersion(context);
      Result     result = CloverOkHttpClient.instance(context)
          .post( getEmployeeUrl(employee.getId()), employee.getJSONObject().toString(), merchantImpl.getToken(), userAgent );
      // As in createEmployee, the server's response, not the caller's object, is what gets stored
      // and returned.
      Employee createdEmployee = new Employee((String) result.result);
      resultStatus.setStatusCode(201);
      // Updates the local row whose id matches the employee being changed.
      serviceHelper.updateResult(MerchantsContract.Employees.contentUriWithAccount(account), employee.getId(), createdEmployee, "id = ?", new String[] { employee.getId() }, employeeContentValuesAdapter, resultStatus);
      return createdEmployee;
    } catch ( Exception e ) {
      handleRequestException(e, resultStatus);
      if ( resultStatus.getStatusCode() == -1 ) {
        ALog.w(this, e, "Unable to update employee");
      }
      return null;
    }
  }

  @Override
  public Employee setEmployeePin(String employeeId, String pinCode, ResultStatus resultStatus) throws RemoteException {
    // Ignores its arguments and reports 501 with a null result.
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    // Not implemented
    resultStatus.setStatusCode(501);
    return null;
  }

  /**
   * Example: with base URL B, merchant id M and employee id E this yields
   * B/v3/merchants/M/employees/E?expand=roles; with a null id the /E segment is left out, giving
   * the collection URL used for creation.
   */
  private String getEmployeeUrl(String employeeId) {
    StringBuilder sb = new StringBuilder(baseUrl);
    sb.append("/v3/merchants/").append(merchantImpl.getId()).append("/employees");
    if ( employeeId != null ) {
      sb.append("/").append(employeeId);
    }
    // The roles expansion is requested on every employee call, so responses include role objects
    // for the role_id column.
    sb.append("?expand=roles");
    return sb.toString();
  }

  /**
   * Same shape as getEmployeeUrl but for employee_cards, with no query string.
   */
  private String getEmployeeCardUrl(String cardId) {
    StringBuilder sb = new StringBuilder(baseUrl);
    sb.append("/v3/merchants/").append(merchantImpl.getId()).append("/employee_cards");
    if ( cardId != null ) {
      sb.append("/").append(cardId);
    }
    return sb.toString();
  }

  @Override
  public void deleteEmployee(String employeeId, ResultStatus resultStatus) throws RemoteException {
    // Unlike the other methods, an empty id throws instead of setting a 400 status, and this check
    // runs before the permission check.
    if ( Strings.isNullOrEmpty(employeeId) ) {
      throw new IllegalArgumentException("employeeId cannot be null or empty");
    }
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, resultStatus)) {
      return;
    }

    try {
      // Deletes on the server first; the local row is removed only if this call does not throw.
      CloverOkHttpClient.instance(context)
          .delete( getEmployeeUrl(employeeId), merchantImpl.getToken());
      resultStatus.setStatusCode(200);
      serviceHelper.deleteResult(MerchantsContract.Employees.contentUriWithAccount(account), "id = ?", new String[] { employeeId }, resultStatus);
    } catch ( Exception e ) {
      handleRequestException(e, resultStatus);
      if ( resultStatus.getStatusCode() == -1 ) {
        ALog.w(this, e, "Unable to delete employee");
      }
    }
  }

  @Override
  public void logout(ResultStatus resultStatus) throws RemoteException {
    // Clears the caller's binder identity so the logout runs under this process's own identity;
    // the finally block restores it even if logout throws.
    long id = Binder.clearCallingIdentity();
    try {
      merchantImpl.logout();
      resultStatus.setStatusCode(200);
    }
    finally {
      Binder.restoreCallingIdentity(id);
    }
  }

  @Override
  public void login(ResultStatus resultStatus) throws RemoteException {
    // Only starts the PIN login screen; 200 is reported at once, before any login completes.
    PinLoginActivity.start(context, account);
    resultStatus.setStatusCode(200);
  }

  @Override
  public void addListener(IEmployeeListener listener, ResultStatus resultStatus)
      throws RemoteException {
    // The cookie object is not read anywhere in this class.
    listeners.register(listener, new Object());
    resultStatus.setStatusCode(200);
  }

  @Override
  public void removeListener(IEmployeeListener listener,
      ResultStatus resultStatus) throws RemoteException {
    listeners.unregister(listener);
    resultStatus.setStatusCode(200);
  }

  /**
   * A card needs an updater because the ContentValues adapter reads its id; any exception from
   * validate also counts as invalid.
   */
  private boolean isValidEmployeeCard(EmployeeCard card) {
    if (card == null || card.getUpdater() == null) {
      return false;
    }

    try {
      card.validate();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public EmployeeCard addEmployeeCard(EmployeeCard card, ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, resultStatus)) {
      return null;
    }
    if (!isValidEmployeeCard(card)) {
      resultStatus.setStatus(400, "Invalid employee card");
      return null;
    }

    // Callers that fail the AccountAuthenticator caller check get null with only a log entry, and
    // resultStatus keeps whatever the earlier checks set.
    if (!AccountAuthenticator.isCallerClover(context)) {
      ALog.e(this, "This is an internal API");
      return null;
    }

    try {
      String userAgent = AccountAuthenticator.getCallerPackageAndVersion(context);
      Result result = CloverOkHttpClient.instance(context)
          .post(getEmployeeCardUrl(null), card.getJSONObject().toString(), merchantImpl.getToken(), userAgent);
      EmployeeCard savedCard = new EmployeeCard((String) result.result);
      // Cards saved here are stored as ACTIVE regardless of the status in the response.
      savedCard.setStatus(EmployeeCardStatus.ACTIVE);

      resultStatus.setStatusCode(201);
      // If the local insert returns null the method returns null with status -1, although the
      // server has already accepted the card.
      if (serviceHelper.createResult(MerchantsContract.EmployeeLoginCard.contentUriWithAccount(account), savedCard.getId(),
          savedCard, employeeCardContentValuesAdapter, resultStatus) == null) {
        resultStatus.setStatus(-1, "Unable to add employee card to DB");
        return null;
      }
      return savedCard;
    } catch (Exception e) {
      handleRequestException(e, resultStatus);
      if (resultStatus.getStatusCode() == -1) {
        ALog.w(this, e, "Unable to create employee card");
      }
    }
    return null;
  }

  @Override
  public void deleteEmployeeCard(EmployeeCard card, ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_W, resultStatus)) {
      return;
    }
    if (!isValidEmployeeCard(card)) {
      resultStatus.setStatus(400, "Invalid employee card");
      return;
    }
    if (!AccountAuthenticator.isCallerClover(context)) {
      ALog.e(this, "This is an internal API");
      return;
    }

    try {
        // Removes the card on the server, then deletes the local row by uuid.
        CloverOkHttpClient.instance(context)
          .delete( getEmployeeCardUrl(card.getId()), merchantImpl.getToken());
        resultStatus.setStatusCode(200);
        // Marks the passed card object DISABLED after the server delete.
        card.setStatus(EmployeeCardStatus.DISABLED);
        int rows = serviceHelper.deleteResult(
            MerchantsContract.EmployeeLoginCard.contentUriWithAccount(account),
            "uuid=?", new String[] { card.getId()}, resultStatus);
        // A missing local row is only logged; the status stays 200 because the server delete
        // succeeded.
        if (rows == 0) {
          ALog.e(this, "Unable to delete employee card from DB");
        }
    } catch (Exception e) {
        handleRequestException(e, resultStatus);
        if (resultStatus.getStatusCode() == -1) {
          ALog.w(this, e, "Unable to delete employee card");
        }
    }
  }

  @Override
  public void setFingerprintId(String id, String fingerId, ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;
    // Only the AccountAuthenticator caller check guards this write; there is no employee
    // permission check, and a failing caller returns without a status.
    if (!AccountAuthenticator.isCallerClover(context)) {
      return;
    }
    ContentValues cv = new ContentValues();
    cv.put("employee_id", id);
    cv.put("employee_fingerprint_id", fingerId);
    // Inserts one row linking the employee id to the fingerprint id.
    if (serviceHelper.createResult(MerchantsContract.EmployeeFingerprint.contentUriWithAccount(account), cv, resultStatus) == null) {
      resultStatus.setStatus(-1, "Unable to add Fingerprint PIN to DB");
    }
    else {
      resultStatus.setStatusCode(200);
    }
  }

  @Override
  public void deleteFingerprintId(String id, ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;

    // Throws on an empty id before the caller check, like deleteEmployee.
    if ( Strings.isNullOrEmpty(id) ) {
      throw new IllegalArgumentException("employeeId cannot be null or empty");
    }
    if (!AccountAuthenticator.isCallerClover(context)) {
      ALog.i(this, "Attempt to delete fingerprint by non-Clover app");
      return;
    }
    try {
      serviceHelper.deleteResult(MerchantsContract.EmployeeFingerprint.contentUriWithAccount(account), "employee_id = ?", new String[] { id }, resultStatus);
      resultStatus.setStatusCode(200);
    } catch ( Exception e ) {
      // A local delete failure is not one of the HTTP exception types, so handleRequestException
      // leaves the code at -1 and the warning is logged.
      resultStatus.setStatusCode(-1);
      handleRequestException(e, resultStatus);
      if ( resultStatus.getStatusCode() == -1 ) {
        ALog.w(this, e, "Unable to delete employee fingerprint");
      }
    }
  }

  @Override
  public int getFingerprintId(String id, ResultStatus resultStatus) throws RemoteException {
    if ( Strings.isNullOrEmpty(id) ) {
      throw new IllegalArgumentException("employeeId cannot be null or empty");
    }
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;

    Cursor c=null;
    int fingerId=-1;
    try {
      // Reads directly through the ContentResolver rather than ServiceHelper, and uses only the
      // first matching row.
      c = context.getContentResolver().query(
        MerchantsContract.EmployeeFingerprint.contentUriWithAccount(account),
        EMPLOYEE_FINGERPRINT_PROJECTION,
        "employee_id = ?",
        new String[] { id }, null);
      // A null cursor leaves the status untouched and the result at -1.
      if (c != null) {
        if (c.moveToFirst()) {
          fingerId = c.getInt(c.getColumnIndex("employee_fingerprint_id"));
          resultStatus.setStatusCode(200);
        } else {
          resultStatus.setStatus(404, "Object not found in local DB");
        }
      }
    } catch ( Exception e ) {
      // lookup failed; -1 is returned
    } finally {
      if ( c != null ) c.close();
    }
    return fingerId;
  }

  @Override
  public int[] getEnrolledFingerprints(ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;

    Cursor c=null;
    // Starts empty so callers get a zero-length array, not null, when nothing is enrolled or the
    // query fails.
    int[] ret = new int[]{};
    try {
      c = context.getContentResolver().query(
          MerchantsContract.EmployeeFingerprint.contentUriWithAccount(account),
          FINGERPRINT_PROJECTION,
          null, null, null);
      // Example: three enrolled rows give an int[3] filled in cursor order; an empty or null
      // cursor gives 404 and the empty array.
      if(c!=null && c.getCount()>0) {
        ret = new int[c.getCount()];
        c.moveToFirst();

        int i = 0;
        do {
          // Index 0 is the only column in FINGERPRINT_PROJECTION.
          ret[i] = c.getInt(0);
          i++;
        } while(c.moveToNext());
        
        resultStatus.setStatusCode(200);
      }
      else {
        resultStatus.setStatus(404, "Object not found in local DB");
      }
    } catch ( Exception e ) {
      ALog.e(this, "Error getting enrolled fingerprints " + e);
    } finally {
      if ( c != null ) c.close();
    }
    return ret;
  }

  @Override
  public String getEmployeeId(int fingerprintId, ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;

    Cursor c=null;
    String employeeId = null;
    try {
      // The reverse lookup: the fingerprint id is passed as its decimal string, and the first
      // matching row's employee id is returned.
      c = context.getContentResolver().query(
          MerchantsContract.EmployeeFingerprint.contentUriWithAccount(account),
          EMPLOYEE_FINGERPRINT_PROJECTION,
          "employee_fingerprint_id == ?",
          new String[] { String.valueOf(fingerprintId) }, null);
      if (c != null) {
        if (c.moveToFirst()) {
          employeeId = c.getString(c.getColumnIndex("employee_id"));
          resultStatus.setStatusCode(200);
        } else {
          resultStatus.setStatus(404, "Object not found in local DB");
        }
      }
    } catch ( Exception e ) {
      // lookup failed; null is returned
    } finally {
      if ( c != null ) c.close();
    }
    return employeeId;
  }

  @Override
  public List<EmployeeCard> getEmployeeCards(String employeeId, ResultStatus resultStatus)
      throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;

    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, resultStatus)) {
      return null;
    }

    if (!AccountAuthenticator.isCallerClover(context)) {
      ALog.e(this, "This is an internal API");
      return null;
    }
    // Returns every local card assigned to the employee, with all columns and the highest card
    // number first.
    String[] whereArgs = new String[] { employeeId };
    return serviceHelper.getResultList(MerchantsContract.EmployeeLoginCard.contentUriWithAccount(account), null,
        "assigned_to_employee_id=?", whereArgs,
        "card_number DESC",
        resultStatus, 
        employeeCardCursorObjectAdapter);
  }

  @Override
  public Employee getEmployeeForCard(String cardNumber, ResultStatus resultStatus) throws RemoteException {
    resultStatus = resultStatus == null ? new ResultStatus() : resultStatus;

    // An empty card number returns null before any check, without setting a status.
    if (TextUtils.isEmpty(cardNumber)) {
      return null;
    }
    if (!serviceHelper.hasPermission(Permission.EMPLOYEES_R, resultStatus)) {
      return null;
    }

    if (!AccountAuthenticator.isCallerClover(context)) {
      ALog.e(this, "This is an internal API");
      return null;
    }
    // Example: card number 1234 gives EMPLOYEE_FOR_CARD_URI/1234?account_name=...&account_type=...
    // from this account; the provider resolves the employee from the path, so no selection is
    // passed.
    Uri.Builder builder = MerchantsContract.EmployeeLoginCard.EMPLOYEE_FOR_CARD_URI.buildUpon();
    builder.appendPath(cardNumber);
    builder.appendQueryParameter("account_name", account.name);
    builder.appendQueryParameter("account_type", account.type);
    Uri uri = builder.build();
    return serviceHelper.getResult(uri, EMPLOYEE_PROJECTION, null, null, resultStatus, employeeCursorObjectAdapter);
  }

  @Override
  public void destroy() {
    // kill unregisters every remote listener; removing the merchant listener stops further change
    // callbacks to this binder.
    listeners.kill();
    merchantImpl.removeOnMerchantChangedListener(this);
  }

  @Override
  public void onMerchantPropertiesChanged() {
    // ignore; does not affect employee binder
  }

  @Override
  public void onMerchantLocalPropertiesChanged() {
    // ignore; does not affect employee binder
  }

  @Override
  public void onActiveEmployeeChanged() {
    // The query and remote callbacks run on NotifyExecutor, not on the thread that reported the
    // merchant change.
    NotifyExecutor.getInstance().execute( () -> {
      notifyOnActiveEmployeeChangedListeners();
    } );
  }

  private void notifyOnActiveEmployeeChangedListeners() {
    Employee activeEmployee;
    try {
      // Looked up once and sent to every listener; if the lookup throws, no listener is notified.
      activeEmployee = getActiveEmployee(new ResultStatus());
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }

    // beginBroadcast and finishBroadcast must be paired, and an exception from one listener is
    // caught so the rest still get called.
    int count = listeners.beginBroadcast();
    for (int i = 0; i < count; i++) {
      try {
        listeners.getBroadcastItem(i).onActiveEmployeeChanged(activeEmployee);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    listeners.finishBroadcast();
  }

  public static void broadcastActiveEmployeeChanged(Context context, String employeeId, android.accounts.Account account) {
    // Static so code without a binder instance can announce a change, carrying the employee id and
    // account as extras.
    Intent intent = new Intent("com.calvotro.sdk.employee.intent.action.ACTIVE_EMPLOYEE_CHANGED");
    intent.putExtra("clover.intent.extra.EMPLOYEE_ID", employeeId);
    intent.putExtra("clover.intent.extra.ACCOUNT", account);
    context.sendBroadcast(intent);
  }

  private void handleRequestException(Exception e, ResultStatus resultStatus) {
    // Maps a request failure to a status. Example: a JsonHttpClientException with status 404 gives
    // code 404 and its message; a NetworkErrorException keeps -1 with a localized network error
    // message; any other exception gives -1 with a null message.
    int code = -1; // Unknown error
    String message = null;
    if ( e != null ) {

      if ( e instanceof JsonHttpClientException) {
        code = ((JsonHttpClientException)e).getStatusCode();
        message = e.getMessage();
      } else if ( e instanceof RemoteAppException){
          // For remote app errors the code comes from the error response body, not from an HTTP
          // status.
          code = ((RemoteAppException)e).getErrorResponse().getCode();
          message = e.getMessage();
      } else if ( e instanceof NetworkErrorException) {
          message = context.getString(R.string.L_engine_NETWORK_ERROR);
      }
      resultStatus.setStatus(code, message);
    } else {
        // A null exception still produces -1, with an empty message.
        resultStatus.setStatus(code, "");
    }
  }

  /**
   * A null id gives a reference with a null id rather than no reference.
   */
  private static Reference toReference(String id){
    Reference reference = new Reference();
    reference.setId(id);
    return reference;
  }

}
