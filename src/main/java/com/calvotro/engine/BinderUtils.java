package com.calvotro.engine;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

public class BinderUtils {
  public interface CleanIdentityCallable<T> {
    T call(int callingPid) throws Exception;
  }

  /**
   * Calls a method without a Binder calling identity
   *
   * @param context The Context
   * @param work The work to perform, given the original calling pid
   * @param <T> The type that work returns
   * @return T the result of calling work
   * @throws RemoteException
   */
  public static <T> T withCleanCallingIdentity(Context context,
      CleanIdentityCallable<T> work) throws RemoteException {
    // Read before clearing, because after clearing this returns the current process's own pid.
    int callingPid = Binder.getCallingPid();
    long token = Binder.clearCallingIdentity();
    try {
      return work.call(callingPid);
    } catch (Error | RuntimeException | RemoteException e) {
      throw e;
    } catch (Throwable e) {
      throw new RuntimeException(e);
    } finally {
      // Restored in finally so the caller's identity returns even when work throws.
      Binder.restoreCallingIdentity(token);
    }
  }
}
