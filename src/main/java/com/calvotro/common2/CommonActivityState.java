/*
 * Holds per-activity setup and lifecycle fields with package access: auth result, a pending
 * activity result, setup listeners and tasks, the running setup task and its creator, and
 * lifecycle flags.
 */
package com.calvotro.common2;

import android.content.Intent;

import com.calvotro.sdk.util.CloverAuth;

import java.util.ArrayList;
import java.util.List;

class CommonActivityState {
    CloverAuth.AuthResult authResult = null;

    Intent activityResultData = null;
    /**
     * Boxed so that null can mean no result has been recorded.
     */
    Integer activityResultRequestCode = null;
    Integer activityResultResultCode = null;
    /**
     * Final lists: the list objects are never reassigned, only their contents.
     */
    final List<OnSetupCompleteListener> onSetupListeners = new ArrayList<>();
    final List<SetupTasks.SetupCallable> setupTasks = new ArrayList<>();

    SetupAsyncTask setupTask;

    SetupAsyncTask.SetupAsyncTaskCreator setupTaskCreator;

    long resumeTimestamp;

    boolean stopped;
    boolean resumed;
    boolean destroyed;
    boolean setupComplete;
}
