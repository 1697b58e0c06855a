/*
 * Lists the lifecycle states of a task, with two groups that split them into unprocessed and
 * processed. Parcel support writes each state as its ordinal.
 */
package com.calvotro.taskqueue;

import android.os.Parcel;
import android.os.Parcelable;

public enum TaskState implements Parcelable {
  PENDING,    // enqueued, not yet processed
  REQUESTING, // processing started
  FAILED,     // processing failed
  SUCCEEDED,  // terminal state, successfully processed
  ABANDONED;  // terminal state, given up

  /**
   * Together the two groups hold all five states, each exactly once.
   */
  static TaskState[] UNPROCESSED_STATES = new TaskState[] { PENDING, REQUESTING, FAILED };
  static TaskState[] PROCESSED_STATES = new TaskState[] { SUCCEEDED, ABANDONED };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // The ordinal depends on declaration order. Reordering or inserting constants changes how a
    // stored int decodes; for example, 2 reads back as FAILED today.
    parcel.writeInt(ordinal());
  }

  public static final Parcelable.Creator<TaskState> CREATOR
      = new Parcelable.Creator<TaskState>() {
    @Override
    public TaskState createFromParcel(Parcel parcel) {
      return TaskState.values()[parcel.readInt()];
    }

    @Override
    public TaskState[] newArray(int i) {
      return new TaskState[i];
    }
  };
}
