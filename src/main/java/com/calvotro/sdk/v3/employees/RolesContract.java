/*
 * Maps roles, permission sets and the links between them onto rows of the provider at AUTHORITY,
 * which is also the authority the Roles connector calls. Each nested class pairs a table URI, a
 * per-merchant form of that URI built by withAccount, and two converters: toContentValues for
 * writes and fromCursor for reads. The package helpers turn a missing or NULL column into null and
 * wrap foreign-key ids in Reference objects, so a PermissionSet or PermissionSetRole read back
 * links to other rows by id only.
 */
package com.calvotro.sdk.v3.employees;

import android.accounts.Account;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.calvotro.sdk.v3.base.Reference;

/**
 * The engine's roles provider (engine/providers/RolesProvider): roles, permission sets and the permission sets
 * given to roles, per merchant (account query parameters), with the calls of Roles on the authority.
 */
public final class RolesContract {

  public static final String AUTHORITY = "com.calvotro.roles";
  public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

  private RolesContract() {
  }

  static Uri withAccount(Uri uri, Account account) {
    return uri.buildUpon().appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type).build();
  }

  /** A column's text, or null when the cursor lacks it or holds NULL. */
  static String getString(Cursor cursor, String column) {
    int index = cursor.getColumnIndex(column);
    // getColumnIndex gives -1 for a column the cursor lacks, so a missing column and a NULL value
    // both return null instead of throwing.
    return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
  }

  static Reference toReference(String id) {
    // A null id still gives a Reference, one whose id is null, so the linked fields set in
    // fromCursor are never null themselves.
    return new Reference().setId(id);
  }

  /** Columns id, name, system_role (an AccountRole name). */
  public static final class Roles implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "roles");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    /** A role without a system role is stored as an EMPLOYEE. */
    public static ContentValues toContentValues(Role role) {
      ContentValues values = new ContentValues();
      // The id is left out of the values when it is unset, so those values then carry no id column
      // at all.
      if (role.getId() != null) {
        values.put("id", role.getId());
      }
      values.put("name", role.getName());
      // EMPLOYEE is used when the role has no system role, so the column always holds an
      // AccountRole name that fromCursor can read back with valueOf.
      values.put("system_role", (role.getSystemRole() != null ? role.getSystemRole() : AccountRole.EMPLOYEE).name());
      return values;
    }

    public static Role fromCursor(Cursor cursor) {
      // AccountRole.valueOf throws NullPointerException when system_role is missing or NULL, and
      // IllegalArgumentException for a name that is no AccountRole constant.
      return new Role().setId(getString(cursor, "id")).setName(getString(cursor, "name"))
          .setSystemRole(AccountRole.valueOf(getString(cursor, "system_role")));
    }
  }

  /** Columns id, name, label, app_id, bits. */
  public static final class PermissionSets implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "permission_sets");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    /** A permission set without permissions is stored with no bits (0). */
    public static ContentValues toContentValues(PermissionSet permissionSet) {
      ContentValues values = new ContentValues();
      if (permissionSet.getId() != null) {
        values.put("id", permissionSet.getId());
      }
      values.put("name", permissionSet.getName());
      values.put("label", permissionSet.getLabel());
      // Only the app's id is stored; a set without an app gets a null app_id.
      values.put("app_id", permissionSet.getApp() != null ? permissionSet.getApp().getId() : null);
      Permissions permissions = permissionSet.getPermissions();
      // The bits default to 0 when there is no Permissions object or no mask in it: a set whose
      // Permissions holds 5 stores 5, and one with none stores 0.
      values.put("bits", permissions != null && permissions.getBits() != null ? permissions.getBits() : 0L);
      return values;
    }

    public static PermissionSet fromCursor(Cursor cursor) {
      // bits is the one column read with getLong rather than getString; the app comes back as a
      // Reference that holds only app_id.
      return new PermissionSet().setId(getString(cursor, "id")).setName(getString(cursor, "name"))
          .setLabel(getString(cursor, "label")).setApp(toReference(getString(cursor, "app_id")))
          .setPermissions(new Permissions().setBits(cursor.getLong(cursor.getColumnIndex("bits"))));
    }
  }

  /** Columns id, role_id, permission_set_id. */
  public static final class PermissionSetRoles implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "permission_set_roles");

    public static Uri contentUriWithAccount(Account account) {
      return withAccount(CONTENT_URI, account);
    }

    public static ContentValues toContentValues(PermissionSetRole permissionSetRole) {
      ContentValues values = new ContentValues();
      if (permissionSetRole.getId() != null) {
        values.put("id", permissionSetRole.getId());
      }
      // Each link is stored by id alone, and is null when the role or permission set is unset;
      // fromCursor rebuilds both links as Reference objects holding only those ids.
      values.put("role_id", permissionSetRole.getRole() != null ? permissionSetRole.getRole().getId() : null);
      values.put("permission_set_id",
          permissionSetRole.getPermissionSet() != null ? permissionSetRole.getPermissionSet().getId() : null);
      return values;
    }

    public static PermissionSetRole fromCursor(Cursor cursor) {
      return new PermissionSetRole().setId(getString(cursor, "id"))
          .setRole(toReference(getString(cursor, "role_id")))
          .setPermissionSet(toReference(getString(cursor, "permission_set_id")));
    }
  }
}
