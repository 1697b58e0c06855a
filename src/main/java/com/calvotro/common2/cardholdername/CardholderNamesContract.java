package com.calvotro.common2.cardholdername;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This class defines the contents of the database for cardholder names
 */
public final class CardholderNamesContract {

  /**
   * Authority of the cardholder name provider; each table URI below is built by appending a path
   * to it.
   */
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.cardholder_name");

  /**
   * Cardholder name columns.
   */
  public interface CardholderNameColumns {
    /**
     * A string containing the cardholder name.
     * <P>Type: TEXT</P>
     */
    public static final String CARDHOLDER_NAME = "cardholder_name";

    /**
     * A string containing the payment id.
     * <p>Type: TEXT</p>
     */
    public static final String PAYMENT_ID = "payment_id";
  }

  public static final class CardholderNames implements BaseColumns, CardholderNameColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "cardholder_names");
  }
}
