package com.calvotro.common.providers;

import android.accounts.Account;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the TransactionProvider content provider.
 */
public class TransactionContract {
  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.transactions");

  public interface PaymentColumns {

    /**
     * UUID maps to the "id" column, not to BaseColumns' _ID.
     */
    static final String UUID = "id";
    static final String TENDER_ID = "tender_id";
    static final String ORDER_ID = "order_id";
    static final String EMPLOYEE_ID = "employee_id";
    static final String DEVICE_ID = "device_id";
    static final String AMOUNT = "amount";
    static final String TIP_AMOUNT = "tip_amount";
    static final String CREATED = "created_time";
    static final String MODIFIED = "modified_time";
    static final String BLOB = "blob";
    static final String TRANSACTION_NO = "transaction_no";
    static final String CLOSED_STATE = "closed_state";
    static final String RESULT = "result";
    static final String EXTERNAL_PAYMENT_ID = "external_payment_id";
    static final String CASH_ADVANCE_SERIAL_NO = "cash_adv_no";
    static final String PAYMENT_PLATFORM = "payment_platform";
    static final String SOURCE_TYPE = "source_type";
    static final String VOID_REASON = "void_reason";
    static final String VOID_CROSS_REF_ID = "void_cross_ref_id";
    static final String VOID_EMPLOYEE_ID = "void_employee_id";
    static final String VOID_CREATED_TIME = "void_created_time";
    static final String CARD_TRANSACTION_TYPE = "card_transaction_type";
    static final String OFFLINE = "offline";
  }

  public interface CreditRefundColumns {


    static final String UUID = "id";
    static final String TENDER_ID = "tender_id";
    static final String ORDER_ID = "order_id";
    static final String EMPLOYEE_ID = "employee_id";
    static final String DEVICE_ID = "device_id";
    static final String CREATED = "created_time";
    static final String MODIFIED = "modified_time";
    static final String BLOB = "blob";
    /**
     * Links a credit refund to its credit record.
     */
    static final String CREDIT_ID = "credit_id";
  }

  public interface CreditColumns {


    static final String UUID = "id";
    static final String TENDER_ID = "tender_id";
    static final String ORDER_ID = "order_id";
    static final String EMPLOYEE_ID = "employee_id";
    static final String DEVICE_ID = "device_id";
    static final String AMOUNT = "amount";
    static final String CREATED = "created_time";
    static final String MODIFIED = "modified_time";
    static final String BLOB = "blob";
  }

  public interface PaymentIdentityDocumentColumns {
    static final String UUID = "id";
    /**
     * Identity documents refer to their payment through payment_id. DELETED names a column called
     * deleted_time.
     */
    static final String PAYMENT_ID = "payment_id";
    static final String TYPE = "type";
    static final String NUMBER = "number";
    static final String CREATED = "created_time";
    static final String MODIFIED = "modified_time";
    static final String DELETED = "deleted_time";
    static final String BLOB = "blob";
  }

  public interface RefundColumns {

    static final String UUID = "id";
    static final String TENDER_ID = "tender_id";
    static final String ORDER_ID = "order_id";
    /**
     * Refunds refer to the refunded payment through payment_id, and VOIDED is a separate column.
     */
    static final String PAYMENT_ID = "payment_id";
    static final String EMPLOYEE_ID = "employee_id";
    static final String DEVICE_ID = "device_id";
    static final String AMOUNT = "amount";
    static final String CREATED = "created_time";
    static final String MODIFIED = "modified_time";
    static final String BLOB = "blob";
    static final String VOIDED = "voided";
  }

  /**
   * Unlike the other columns interfaces in this file, this one extends BaseColumns, which gives it
   * _ID and _COUNT.
   */
  public interface TransactionsColumns extends BaseColumns {

    static final String TENDER_ID = "tender_id";
    static final String EMPLOYEE_ID = "employee_id";
    static final String DEVICE_ID = "device_id";
    static final String CREATED = "created_time";
    static final String BLOB = "blob";
    static final String TRANSACTION_NO = "transaction_no";
    static final String RESULT = "result";
    /**
     * Reference columns here carry a transaction_ prefix. PAYMENT_ID is therefore
     * transaction_payment_id, while RefundColumns.PAYMENT_ID is payment_id, so a query must take
     * names from the right interface.
     */
    static final String PAYMENT_ID = "transaction_payment_id";
    static final String REFUND_ID = "transaction_refund_id";
    static final String CREDIT_ID = "transaction_credit_id";
    static final String CREDIT_REFUND_ID = "transaction_credit_refund_id";
    static final String EXTERNAL_PAYMENT_ID = "transaction_external_payment_id";
    /**
     * These four names are the same strings as in PaymentColumns.
     */
    static final String CASH_ADVANCE_SERIAL_NO = "cash_adv_no";
    static final String CARD_TRANSACTION_TYPE = "card_transaction_type";
    static final String OFFLINE = "offline";
    static final String CLOSED_STATE = "closed_state";
  }

  /**
   * This class implements both BaseColumns and PaymentColumns, so both _ID and UUID ("id") are
   * available as constants.
   */
  public static final class Payments implements BaseColumns, PaymentColumns {
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "payments");

    public static Uri contentUriWithAccount(Account account) {
      Uri.Builder builder = CONTENT_URI.buildUpon();
      builder.appendQueryParameter("account_name", account.name);
      builder.appendQueryParameter("account_type", account.type);
      return builder.build();
    }
  }
}
