/*
 * Content provider that answers two extra call methods from the raw JSON that the simple-sync base
 * returns. For "get_all_mcc" it returns every parsed Mcc. For "get_mcc" it returns the one whose
 * code matches the extra_code int. Both forward "get" to the base, decode its "data" bytes with
 * Utils.elementsResponseToList, and pass any other method straight to the base.
 */
package com.calvotro.engine.mcc;

import android.os.Bundle;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.simplesync.SimpleSyncProvider;
import com.calvotro.sdk.v3.merchant.Mcc;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.ArrayList;

import org.json.JSONObject;

public class MccProvider extends SimpleSyncProvider {


  public static final String AUTHORITY = "com.calvotro.mcc";

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if ("get_all_mcc".equals(method)) {
      Bundle output = new Bundle();

      Bundle out = super.call("get", arg, extras);

      // With no stored data the Bundle comes back empty, without an extra_all_mcc key.
      if (out != null && out.containsKey("data")) {
        byte[] data = out.getByteArray("data");
        ArrayList<Mcc> list = parseMccs(data);
        output.putParcelableArrayList("extra_all_mcc", list);
      }
      return output;
    } else if ("get_mcc".equals(method)) {
      Bundle output = new Bundle();
      // Checked up front because getInt would otherwise return 0 for a missing key and search for
      // code 0.
      if (!extras.containsKey("extra_code")) {
        ALog.e(this, "missing code argument");
        return output;
      }

      Bundle out = super.call("get", arg, extras);

      if (out != null && out.containsKey("data")) {
        int code = extras.getInt("extra_code");
        byte[] data = out.getByteArray("data");
        Mcc mcc = filterMcc(data, code);
        output.putParcelable("extra_mcc", mcc);
        return output;
      }
      return output;
    }
    return super.call(method, arg, extras);
  }

  /**
   * Re-parses the whole payload and scans it linearly on every call. It returns null when nothing
   * matches or the payload is empty or unparseable, so the caller then stores a null extra_mcc.
   */
  private Mcc filterMcc(byte[] data, Integer code) {
    ArrayList<Mcc> mccs = parseMccs(data);
    for (Mcc mcc : mccs) {
      if (mcc.getCode()!=null && code.equals(mcc.getCode())) {
        return mcc;
      }
    }
    return null;
  }

  private Mcc parseMcc(byte[] data) {
    if (data != null && data.length > 0) {
      return new Mcc(new String(data));
    }
    return null;
  }

  /**
   * Parse errors are printed and swallowed, so callers always get a list: empty for null,
   * zero-length or malformed data.
   */
  private ArrayList<Mcc> parseMccs(byte[] data) {
    if (data != null && data.length > 0) {
      try {
        return (ArrayList<Mcc>) Utils.elementsResponseToList(new String(data),
            new StdConverter<JSONObject, Mcc>() {
              @Override
              public Mcc convert(JSONObject value) {
                return new Mcc(value);
              }
            });

      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return new ArrayList<Mcc>();
  }


  @Override
  protected String getAuthority() {
    return AUTHORITY;
  }


}
