/*
 * Thread-safe pooled HTTP connection manager from Apache HttpClient that only swaps in
 * CloverClientConnectionOperator as the object that opens and prepares connections.
 */
package com.calvotro.engine.io.http;

import com.calvotro.http.CloverClientConnectionOperator;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class CloverThreadSafeClientConnManager extends
    ThreadSafeClientConnManager {

  public CloverThreadSafeClientConnManager(HttpParams params, SchemeRegistry schreg) {
    super(params, schreg);
  }
  
  /**
   * ThreadSafeClientConnManager obtains its operator through this factory during construction, so
   * this override changes how every pooled connection is opened.
   */
  @Override
  protected ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
    return new CloverClientConnectionOperator(schreg);
  }

}
