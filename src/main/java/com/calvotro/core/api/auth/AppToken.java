package com.calvotro.core.api.auth;

import java.util.List;

/**
 * An app's token for a merchant and the permissions it grants. lastValidCheckTs is the local time
 * of the last check against the server (0 for never).
 */
public class AppToken {
  public String id;
  public String uuid;
  public String packageName;
  public String token;
  public List<String> permissions;
  public long lastValidCheckTs;
}
