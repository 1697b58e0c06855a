/*
 * Pairs a uuid with an int flag set. Equality treats null and empty uuids alike.
 */
package com.calvotro.common.providers;

import android.text.TextUtils;

public class PrintJobFlags {

  public PrintJobFlags() {
  }


  public String uuid;
  public int flags;

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    if(o == null || o.getClass() != getClass()) {
      return false;
    }
    if(o instanceof PrintJobFlags) {
      PrintJobFlags other = (PrintJobFlags) o;
      // When both uuids are empty or null, only the flags are compared. When one is empty and the
      // other is set, the objects are never equal.
      if(TextUtils.isEmpty(other.uuid) && TextUtils.isEmpty(this.uuid)){
        return other.flags ==  this.flags;

      }if(!TextUtils.isEmpty(other.uuid) && !TextUtils.isEmpty(this.uuid)) {
        return other.uuid.equals(this.uuid) && other.flags == this.flags;
      }
      return false;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // A null uuid hashes as 0; the uuid and then the flags are folded in with 17 and 31.
    int result = 17;
    result = 31 * result + (this.uuid == null ? 0: this.uuid.hashCode());
    result = 31 * result + flags;
    return result;
  }

}
