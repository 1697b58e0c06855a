/*
 * Drives the roles content provider by hand from a test screen: each button reads its text fields,
 * builds a Role, PermissionSet or PermissionSetRole, and inserts, deletes or queries through the
 * content resolver or the Roles helper bound to the device account. Inserting a role reads the new
 * row back and copies its id into the permission-set role-id field, so a permission set can be
 * inserted for that role next. The query button writes roles, permission sets, a joined
 * permission-set-to-roles listing and the link rows into one text view. The sync button asks the
 * sync framework to run the roles sync.
 */
package com.calvotro.engine.providers;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.engine.R;
import com.calvotro.sdk.util.CloverAccount;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.employees.PermissionSet;
import com.calvotro.sdk.v3.employees.PermissionSetRole;
import com.calvotro.sdk.v3.employees.Permissions;
import com.calvotro.sdk.v3.employees.Role;
import com.calvotro.sdk.v3.employees.Roles;
import com.calvotro.sdk.v3.employees.RolesContract;

import java.util.Locale;

public class RolesProviderTestActivity extends Activity {
  private static final String TAG = "RolesProviderTestActivity";
  /**
   * Holds a role name, read both when inserting a role and when deleting roles by name.
   */
  private EditText editRole;

  private EditText editPermissionSetName;
  private EditText editPermissionSetLabel;
  /**
   * Filled in automatically with the id of the last role inserted, and read as the role a new
   * permission set is attached to.
   */
  private EditText editPermissionSetRoleId;
  private EditText editPermissionSetBits;
  private EditText editPermissionSetAppId;
  private EditText editPermissionSetId;
  private EditText editSetRolePermissionSetId;
  private EditText editSetRoleRoleId;

  private Button buttonInsertRole;
  private Button buttonInsertPermissionSet;
  private Button buttonDeleteRole;
  private Button buttonDeletePermissionSet;
  private Button buttonSetRole;
  private Button buttonUnSetRole;

  private TextView textQuery;
  private Button buttonQuery;
  private Button buttonSync;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_rolesprovidertest);

    // The click listeners below capture account and roles, but the insert-role, delete-role and
    // sync handlers look the account up again on each click.
    final Account account = CloverAccount.getAccount(this);
    final Roles roles = new Roles(this, account);

    editRole = (EditText) findViewById(R.id.edit_role);

    editPermissionSetName = (EditText) findViewById(R.id.edit_permission_set_name);
    editPermissionSetLabel = (EditText) findViewById(R.id.edit_permission_set_label);
    editPermissionSetRoleId = (EditText) findViewById(R.id.edit_permission_set_role_id);
    editPermissionSetBits = (EditText) findViewById(R.id.edit_permission_set_bits);
    editPermissionSetAppId = (EditText) findViewById(R.id.edit_permission_set_app_id);

    editPermissionSetId = (EditText) findViewById(R.id.edit_permission_set_id);

    editSetRolePermissionSetId = (EditText) findViewById(R.id.edit_set_role_permission_set_id);
    editSetRoleRoleId = (EditText) findViewById(R.id.edit_set_role_role_id);

    buttonInsertRole = (Button) findViewById(R.id.button_insert_role);
    buttonInsertRole.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String name = editRole.getText().toString();
        Uri uri = RolesContract.Roles.contentUriWithAccount(CloverAccount.getAccount(RolesProviderTestActivity.this));
        Cursor c = null;
        try {
          Role role = new Role();
          role.setName(name);
          ContentValues cv = RolesContract.Roles.toContentValues(role);
          // insert returns the URI of the new row, and querying that URI reads the row back as the
          // provider stored it, which gives the id the provider assigned.
          Uri roleUri = getContentResolver().insert(uri, cv);
          c = getContentResolver().query(roleUri, null, null, null, null);
          if (c.moveToFirst()) {
            role = RolesContract.Roles.fromCursor(c);
            // Pre-fills the permission-set role id so that the next permission-set insert links to
            // this role.
            editPermissionSetRoleId.setText(role.getId());
          }
        } finally {
          // The cursor is closed even when the insert or the query throws.
          if (c!=null) {
            c.close();
          }
        }
      }
    });
    buttonInsertPermissionSet = (Button) findViewById(R.id.button_insert_permission_set);
    buttonInsertPermissionSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String name = editPermissionSetName.getText().toString();
        String label = editPermissionSetLabel.getText().toString();
        String roleId = editPermissionSetRoleId.getText().toString();
        String bits = editPermissionSetBits.getText().toString();
        String appId = editPermissionSetAppId.getText().toString();
        PermissionSet permissionSet = new PermissionSet();
        permissionSet.setName(name);
        permissionSet.setLabel(label);
        permissionSet.setApp(toReference(appId));
        Permissions permissions = new Permissions();
        // bits must be a decimal long; an empty or non-numeric field makes Long.valueOf throw
        // NumberFormatException before anything is inserted.
        permissions.setBits(Long.valueOf(bits));
        permissionSet.setPermissions(permissions);
        // The role id is passed next to the permission set rather than stored inside it.
        roles.insertPermissionSet(permissionSet, roleId);
      }
    });
    buttonDeleteRole = (Button) findViewById(R.id.button_delete_role);
    buttonDeleteRole.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String name = editRole.getText().toString();
        Uri uri = RolesContract.Roles.contentUriWithAccount(CloverAccount.getAccount(RolesProviderTestActivity.this));
        try {
          // Deletes every role row whose name equals the field, so several roles that share a name
          // are all removed.
          getContentResolver().delete(uri, "name=?", new String[]{name});
        } finally {

        }
      }
    });
    buttonDeletePermissionSet = (Button) findViewById(R.id.button_delete_permission_set);
    buttonDeletePermissionSet.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String id = editPermissionSetId.getText().toString();
        roles.deletePermissionSet(id);
      }
    });
    textQuery = (TextView) findViewById(R.id.text_query);
    buttonQuery = (Button) findViewById(R.id.button_query);
    buttonQuery.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // All four sections append to one builder, and a section whose query returns null or no
        // rows adds nothing.
        StringBuilder sb = new StringBuilder();
        // Every section reuses this one cursor variable, and each section's finally block closes
        // the cursor that section opened.
        Cursor c = null;
        // roles
        try {
          Uri uri = RolesContract.Roles.contentUriWithAccount(account);
          c = getContentResolver().query(uri, null, null, null, null);
          if (c!=null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
              Role role = RolesContract.Roles.fromCursor(c);
              sb.append(String.format(Locale.US, "Role{id=%s, name=%s}", role.getId(), role.getName()));
              sb.append("\n");
              c.moveToNext();
            }
          }
        } finally {
          if (c != null) {
            c.close();
          }
        }
        // permission sets
        try {
          Uri uri = RolesContract.PermissionSets.contentUriWithAccount(account);
          c = getContentResolver().query(uri, null, null, null, null);
          if (c!=null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
              PermissionSet permissionSet = RolesContract.PermissionSets.fromCursor(c);
              // The app reference is optional, and a permission set without one prints appId=null.
              sb.append(String.format(Locale.US, "PermissionSet{id=%s, name=%s, label=%s, appId=%s}",
                  permissionSet.getId(),
                  permissionSet.getName(),
                  permissionSet.getLabel(),
                  permissionSet.getApp()!=null? permissionSet.getApp().getId() : null));
              sb.append("\n");
              c.moveToNext();
            }
          }
        } finally {
          if (c != null) {
            c.close();
          }
        }
        // permission set list
        try {
          // For the current permission set, each subquery joins permission_set_roles to roles, and
          // group_concat joins the matches with commas, so a set linked to roles r1 and r2 gives
          // role_ids "r1,r2". With no links, SQLite's group_concat yields NULL. The subqueries
          // refer to permission_sets.id, so they depend on the provider querying a table of that
          // name.
          String[] projection = new String[] {
              "_id",
              "id",
              "name",
              "(SELECT group_concat(roles.id,',') FROM permission_set_roles LEFT OUTER JOIN roles ON roles.id=permission_set_roles.role_id WHERE permission_sets.id=permission_set_roles.permission_set_id) AS role_ids",
              "(SELECT group_concat(roles.name,',') FROM permission_set_roles LEFT OUTER JOIN roles ON roles.id=permission_set_roles.role_id WHERE permission_sets.id=permission_set_roles.permission_set_id) AS role_names",
          };
          Uri uri = RolesContract.PermissionSets.contentUriWithAccount(account);
          c = getContentResolver().query(uri, projection, null, null, null);
          if (c!=null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
              // Columns are read by name because the projection is custom; getColumnIndex returns
              // -1 for an alias that is absent.
              String id = c.getString(c.getColumnIndex("id"));
              String name = c.getString(c.getColumnIndex("name"));
              String roleIds = c.getString(c.getColumnIndex("role_ids"));
              String roleNames = c.getString(c.getColumnIndex("role_names"));
              sb.append(String.format(Locale.US, "PermissionSetRoleList{id=%s, name=%s, roleIds=%s, roleNames=%s}",
                  id,
                  name,
                  roleIds,
                  roleNames));
              sb.append("\n");
              c.moveToNext();
            }
          }
        } finally {
          if (c != null) {
            c.close();
          }
        }
        // permission set roles
        try {
          Uri uri = RolesContract.PermissionSetRoles.contentUriWithAccount(account);
          c = getContentResolver().query(uri, null, null, null, null);
          if (c!=null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
              PermissionSetRole permissionSetRole = RolesContract.PermissionSetRoles.fromCursor(c);
              // Either side of a link can be absent, and an absent side prints as null.
              sb.append(String.format(Locale.US, "PermissionSetRole{id=%s, roleId=%s, permissionSetId=%s}",
                  permissionSetRole.getId(),
                  permissionSetRole.hasRole()? permissionSetRole.getRole().getId() : null,
                  permissionSetRole.hasPermissionSet()? permissionSetRole.getPermissionSet().getId() : null));
              sb.append("\n");
              c.moveToNext();
            }
          }
        } finally {
          if (c != null) {
            c.close();
          }
        }

        // This is reached only when all four sections found no rows.
        if (sb.length() == 0) {
          sb.append("NO RESULTS");
        }

        textQuery.setText(sb.toString());
      }
    });
    buttonSync= (Button) findViewById(R.id.button_sync);
    buttonSync.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // requestSync runs off the UI thread inside an AsyncTask, with extras that mark the
        // request as manual and expedited.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            Account account = CloverAccount.getAccount(RolesProviderTestActivity.this);
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, "com.calvotro.roles", bundle);
            return null;
          }
        }.execute();
      }
    });
    buttonSetRole = (Button) findViewById(R.id.button_set_role);
    buttonSetRole.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String permissionSetId = editSetRolePermissionSetId.getText().toString();
        String roleId = editSetRoleRoleId.getText().toString();
        roles.setRole(permissionSetId, roleId);

        // Builds a PermissionSetRole that refers to the permission set and the role by id only,
        // then inserts it at the PermissionSetRoles URI for the account.
        PermissionSetRole permissionSetRole = new PermissionSetRole();
        permissionSetRole.setPermissionSet(toReference(permissionSetId));
        permissionSetRole.setRole(toReference(roleId));

        ContentValues cv = RolesContract.PermissionSetRoles.toContentValues(permissionSetRole);
        Uri uri = RolesContract.PermissionSetRoles.contentUriWithAccount(account);
        getContentResolver().insert(uri, cv);
      }
    });
  }

  /**
   * Wraps a bare id in a Reference with no other fields set; it is used for a permission set's app
   * and for both sides of a link.
   */
  private static Reference toReference(String id) {
    Reference reference = new Reference();
    reference.setId(id);
    return reference;
  }
}
