/*
 * Pairs a crash submit request with the file it came from. Equality and hashing look only at the
 * file, so two elements for the same path count as duplicates whatever their requests hold.
 */
package com.calvotro.engine.crash;

import com.calvotro.core.api.performance.requests.CrashSubmitRequest;

import java.io.File;

class CrashSendElement {
  final CrashSubmitRequest request;
  final File file;

  CrashSendElement(CrashSubmitRequest request, File file) {
    this.request = request;
    this.file = file;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CrashSendElement that = (CrashSendElement) o;

    if (!file.equals(that.file)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return file.hashCode();
  }

  @Override
  public String toString() {
    return file.toString();
  }
}
