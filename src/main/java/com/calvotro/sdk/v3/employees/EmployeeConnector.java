/*
 * Binds to the employee service in the package named by getServiceIntentPackage and turns its
 * calls into blocking methods or callback methods through the ServiceConnector execute overloads.
 * For change notifications it keeps one binder, OnActiveEmployeeChangedListenerParent, registered
 * with the service. Registration happens when the first listener is added; removal happens when
 * remove empties the list or on disconnect. The service calls that binder on a binder thread, and
 * it posts each live listener's call to mHandler.
 */
package com.calvotro.sdk.v3.employees;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Binds to the engine's employee service (v3): the active employee, employees by id, card or fingerprint, and
 * logout. Listeners added here hear, on the main thread, when the active employee changes; they are held weakly.
 */
public class EmployeeConnector extends ServiceConnector<IEmployeeService> {

  private static final String TAG = "EmployeeConnector";

  public static final String ACTION_EMPLOYEE_SERVICE_V3 = "com.calvotro.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3";

  /**
   * Copy-on-write, so the binder thread can iterate while listeners are added or removed on other
   * threads. Entries are weak: one whose listener was collected is skipped at dispatch but stays
   * in the list until it is removed or cleared.
   */
  private final List<WeakReference<OnActiveEmployeeChangedListener>> mListeners =
      new CopyOnWriteArrayList<WeakReference<OnActiveEmployeeChangedListener>>();
  /**
   * Guarded by the connector's monitor: it is set inside the synchronized block of the registering
   * runnable and cleared by the synchronized unregisterListenerParent.
   */
  private OnActiveEmployeeChangedListenerParent mListenerParent;

  public EmployeeConnector(Context context, Account account, OnServiceConnectedListener listener) {
    super(context, account, listener);
  }

  public interface OnActiveEmployeeChangedListener {
    void onActiveEmployeeChanged(Employee employee);
  }

  /** A callback that only logs the outcome; subclasses override what they need. */
  public static class EmployeeCallback<T> implements Callback<T> {

    @Override
    public void onServiceSuccess(T result, ResultStatus status) {
      Log.d(TAG, "on service success: " + status);
    }

    @Override
    public void onServiceFailure(ResultStatus status) {
      Log.w(TAG, "on service failure: " + status);
    }

    @Override
    public void onServiceConnectionFailure() {
      Log.w(TAG, "on service connect failure");
    }
  }

  @Override
  protected String getServiceIntentAction() {
    return ACTION_EMPLOYEE_SERVICE_V3;
  }

  @Override
  protected String getServiceIntentPackage() {
    return "com.calvotro.engine";
  }

  @Override
  protected int getServiceIntentVersion() {
    return 1;
  }

  @Override
  protected IEmployeeService getServiceInterface(IBinder service) {
    return IEmployeeService.Stub.asInterface(service);
  }

  /** The active employee; null when nobody is logged in. */
  public Employee getEmployee() throws RemoteException, ClientException, ServiceException, BindingException {
    return execute(new ServiceCallable<IEmployeeService, Employee>() {
      @Override
      public Employee call(IEmployeeService service, ResultStatus status) throws RemoteException {
        return service.getActiveEmployee(status);
      }
    });
  }

  public Employee getEmployee(final String employeeId)
      throws RemoteException, ClientException, ServiceException, BindingException {
    return execute(new ServiceCallable<IEmployeeService, Employee>() {
      @Override
      public Employee call(IEmployeeService service, ResultStatus status) throws RemoteException {
        return service.getEmployee(employeeId, status);
      }
    });
  }

  /** The id of the employee enrolled with the fingerprint. */
  public String getEmployeeId(final int fingerprintId)
      throws RemoteException, ClientException, ServiceException, BindingException {
    return execute(new ServiceCallable<IEmployeeService, String>() {
      @Override
      public String call(IEmployeeService service, ResultStatus status) throws RemoteException {
        return service.getEmployeeId(fingerprintId, status);
      }
    });
  }

  /**
   * Only a callback form exists here; execute hands the Employee the service returns for the card
   * number to callback.
   */
  public void getEmployeeForCard(final String cardNumber, Callback<Employee> callback) {
    execute(new ServiceCallable<IEmployeeService, Employee>() {
      @Override
      public Employee call(IEmployeeService service, ResultStatus status) throws RemoteException {
        return service.getEmployeeForCard(cardNumber, status);
      }
    }, callback);
  }

  public void logout() throws RemoteException, ClientException, ServiceException, BindingException {
    execute(LOGOUT);
  }

  public void logout(Callback<Void> callback) {
    execute(LOGOUT, callback);
  }

  /**
   * Stateless, so one shared instance serves both logout forms.
   */
  private static final ServiceRunnable<IEmployeeService> LOGOUT = new ServiceRunnable<IEmployeeService>() {
    @Override
    public void run(IEmployeeService service, ResultStatus status) throws RemoteException {
      service.logout(status);
    }
  };

  /** The service listener is registered when the first listener is added. */
  public void addOnActiveEmployeeChangedListener(OnActiveEmployeeChangedListener listener) {
    // Checked before adding, so only an add that finds the list empty schedules registration.
    // Example: adding A schedules it, adding B does not, removing A keeps it, and removing B
    // unregisters.
    if (mListeners.isEmpty()) {
      execute(new ServiceRunnable<IEmployeeService>() {
        @Override
        public void run(IEmployeeService service, ResultStatus status) throws RemoteException {
          // The null check under the connector's lock keeps two racing first adds from registering
          // two binders, and keeps registration from interleaving with unregisterListenerParent.
          synchronized (EmployeeConnector.this) {
            if (mListenerParent == null) {
              mListenerParent = new OnActiveEmployeeChangedListenerParent(EmployeeConnector.this);
              service.addListener(mListenerParent, status);
            }
          }
        }
      }, new EmployeeCallback<Void>());
    }
    mListeners.add(new WeakReference<OnActiveEmployeeChangedListener>(listener));
  }

  /** The service listener is removed with the last listener. */
  public void removeOnActiveEmployeeChangedListener(OnActiveEmployeeChangedListener listener) {
    // Matches by identity and removes only the first match, so a listener added twice is still
    // held once. Removing inside this for-each is allowed because the copy-on-write iterator walks
    // a snapshot.
    for (WeakReference<OnActiveEmployeeChangedListener> ref : mListeners) {
      if (ref.get() == listener) {
        mListeners.remove(ref);
        break;
      }
    }
    if (mListeners.isEmpty()) {
      unregisterListenerParent();
    }
  }

  @Override
  public void disconnect() {
    // Listeners are dropped and the binder is unregistered before the superclass disconnects,
    // while mService may still point at the bound service.
    mListeners.clear();
    unregisterListenerParent();
    super.disconnect();
  }

  private synchronized void unregisterListenerParent() {
    if (mListenerParent == null) {
      return;
    }
    if (mService != null) {
      try {
        // Skipped when no service is bound. The fresh ResultStatus is never read, and a
        // RemoteException is only logged, so the detach below happens in every case.
        mService.removeListener(mListenerParent, new ResultStatus());
      } catch (RemoteException e) {
        Log.w(TAG, "removing the employee listener failed", e);
      }
    }
    // Clearing the back link turns any later call from the service into a no-op, even when the
    // remote removal failed or was skipped.
    mListenerParent.mConnector = null;
    mListenerParent = null;
  }

  /**
   * The binder the service calls back; it holds the connector through a field that is cleared on removal, so
   * the service process does not keep the connector alive.
   */
  private static class OnActiveEmployeeChangedListenerParent extends IEmployeeListener.Stub {
    /**
     * Volatile so a binder thread sees the null that unregisterListenerParent writes on another
     * thread.
     */
    private volatile EmployeeConnector mConnector;

    OnActiveEmployeeChangedListenerParent(EmployeeConnector connector) {
      mConnector = connector;
    }

    @Override
    public void onActiveEmployeeChanged(final Employee employee) {
      // Read once into a local so a concurrent clear cannot turn it null in the middle of the
      // loop.
      EmployeeConnector connector = mConnector;
      if (connector == null) {
        return;
      }
      for (WeakReference<OnActiveEmployeeChangedListener> ref : connector.mListeners) {
        final OnActiveEmployeeChangedListener listener = ref.get();
        if (listener != null) {
          // Each listener gets its own Runnable that holds it strongly until it runs, so a call
          // already posted still reaches a listener removed just after.
          connector.mHandler.post(new Runnable() {
            @Override
            public void run() {
              listener.onActiveEmployeeChanged(employee);
            }
          });
        }
      }
    }
  }
}
