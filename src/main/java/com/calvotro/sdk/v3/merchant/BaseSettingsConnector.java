/*
 * Turns settings-provider data into Setting objects: getSetting maps the current cursor row, and
 * getAnySettings sends a named provider call with a list of setting names and unpacks the returned
 * Setting list. Subclasses choose the method name for each request.
 */
package com.calvotro.sdk.v3.merchant;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.sdk.internal.util.UnstableCallClient;
import com.calvotro.sdk.v1.CallConnector;
import com.calvotro.sdk.v3.base.Reference;

import java.util.List;

public class BaseSettingsConnector extends CallConnector {

  public BaseSettingsConnector(Context c, Uri authority) {
    super(c, authority);

  }

  public static final String KEY_SETTINGS = "KEY_SETTINGS";
  public static final String KEY_SETTING_NAMES = "KEY_SETTING_NAMES";

  /**
   * Returns null for a null or closed cursor. The category column must hold a SettingCategoryType
   * constant name, or valueOf throws; readOnly is true only when the stored int is exactly 1.
   */
  public static Setting getSetting(Cursor cursor) {
    if (cursor != null && !cursor.isClosed()) {
      Setting item = new Setting();
      item.setId(cursor.getString(cursor.getColumnIndex("id")));
      item.setName(cursor.getString(cursor.getColumnIndex("name")));
      item.setValue(cursor.getString(cursor.getColumnIndex("value")));
      item.setCategory(SettingCategoryType.valueOf(cursor.getString(cursor.getColumnIndex("category"))));
      item.setReadOnly(cursor.getInt(cursor.getColumnIndex("readOnly")) == 1);
      item.setCreatedTime(cursor.getLong(cursor.getColumnIndex("createdTime")));
      item.setModifiedTime(cursor.getLong(cursor.getColumnIndex("modifiedTime")));
      // A stored 0 becomes null, so 0 means the setting was never deleted.
      item.setDeletedTime(cursor.getLong(cursor.getColumnIndex("deletedTime")) == 0 ? null :  cursor.getLong(cursor.getColumnIndex("deletedTime")));
      // Both references are always created, even when the column is null, so getId() can be called
      // without a null check on the reference.
      item.setMerchantRef(new Reference().setId(cursor.getString(cursor.getColumnIndex("merchantRef"))));
      item.setDevice(new Reference().setId(cursor.getString(cursor.getColumnIndex("device"))));
      return item;
    } else {
      return null;
    }
  }

  /**
   * Returns null when the provider call returns no bundle; null settingNames throws
   * IllegalArgumentException before any call is made.
   */
  protected List<Setting> getAnySettings(String method, String... settingNames) {
    checkForNullArgument(settingNames);

    final Bundle bodyBundle = new Bundle();
    bodyBundle.putStringArray(KEY_SETTING_NAMES, settingNames);

    Bundle args = new Bundle();
    UnstableCallClient requestClient = new UnstableCallClient(context.getContentResolver(), SettingsContract.AUTHORITY_URI);

    final Bundle result = requestClient.call(method,
      null,
      bodyBundle,
      args);

    if (result != null) {
      // Needed so the Setting parcelables in the bundle can be unmarshalled.
      result.setClassLoader(Setting.class.getClassLoader());
      return result.getParcelableArrayList(KEY_SETTINGS);
    }

    return null;
  }

  protected static <T> void checkForNullArgument(T object) {
    if(object == null) {
      throw new IllegalArgumentException();
    }
  }

}
