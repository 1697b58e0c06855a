/*
 * Forwards payments, refunds, credits and credit refunds, plus payment updates, payment voids and
 * credit updates, to the transactions content provider as named provider calls. Each method first
 * checks that the provider resolves and that the record has an id. It then packs the account and
 * the record into a Bundle under fixed keys, calls the method by name and reports the "success"
 * boolean of the reply. A failed check, a null reply or an IllegalArgumentException all give
 * false. No state is shared except the static default reply.
 */
package com.calvotro.common2.payments;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.calvotro.common.providers.TransactionContract;
import com.calvotro.sdk.internal.util.UnstableCallClient;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;

public class TransactionEvents {
  /**
   * Passed as the default reply to every call. If the client hands this bundle back, callers see
   * false. Because it is shared, changing it would change the default for all calls.
   */
  static private Bundle DEFAULT_RESULT = new Bundle();
  static
  {
    DEFAULT_RESULT.putBoolean("success", false);
  }

  /**
   * resolveContentProvider returns null when no provider holds the "com.calvotro.transactions"
   * authority. A NullPointerException thrown while resolving also counts as absent.
   */
  private static boolean transactionsProviderExists(Context context) {
    boolean providerExists = false;
    try {
      providerExists = context.getPackageManager().resolveContentProvider("com.calvotro.transactions", 0) != null;
    }
    catch (NullPointerException ex) {
      providerExists = false;
    }
    return providerExists;
  }

  public static boolean addPayment(Context context, Account account, Payment payment) {
    // The provider check runs first, so a missing provider returns false even for a null payment.
    // With the provider present, a null payment throws here and a payment without an id returns
    // false.
    if (!transactionsProviderExists(context) || payment.getId() == null) return false;

    Bundle args = new Bundle();
    args.putParcelable("account", account);
    args.putParcelable("payment", payment);
    try {
      // A new client is built for each call. An IllegalArgumentException from building it or
      // calling is turned into false.
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), TransactionContract.AUTHORITY_URI);
      Bundle result = client.call("addPayment", null, args, DEFAULT_RESULT);
      // A reply without a "success" key counts as failure.
      return result != null && result.getBoolean("success", false);
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  public static boolean addRefund(Context context, Account account, Refund refund) {
    if (!transactionsProviderExists(context) || refund.getId() == null) return false;

    Bundle args = new Bundle();
    args.putParcelable("account", account);
    args.putParcelable("refund", refund);
    try {
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), TransactionContract.AUTHORITY_URI);
      Bundle result = client.call("addRefund", null, args, DEFAULT_RESULT);
      return result != null && result.getBoolean("success", false);
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  public static boolean addCredit(Context context, Account account, Credit credit) {
    if (!transactionsProviderExists(context) || credit.getId() == null) return false;

    Bundle args = new Bundle();
    args.putParcelable("account", account);
    args.putParcelable("credit", credit);
    try {
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), TransactionContract.AUTHORITY_URI);
      Bundle result = client.call("addCredit", null, args, DEFAULT_RESULT);
      return result != null && result.getBoolean("success", false);
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  public static boolean addCreditRefund(Context context, Account account, CreditRefund creditRefund) {
    if (!transactionsProviderExists(context) || creditRefund.getId() == null) return false;

    Bundle args = new Bundle();
    args.putParcelable("account", account);
    // The key is "credit_refund", not the class name, and the provider must read it under that
    // name.
    args.putParcelable("credit_refund", creditRefund);
    try {
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), TransactionContract.AUTHORITY_URI);
      Bundle result = client.call("addCreditRefund", null, args, DEFAULT_RESULT);
      return result != null && result.getBoolean("success", false);
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * Sends the same keys as addPayment; only the method name "updatePayment" tells the provider to
   * update rather than add.
   */
  public static boolean updatePayment(Context context, Account account, Payment payment) {
    if (!transactionsProviderExists(context) || payment.getId() == null) return false;

    Bundle args = new Bundle();
    args.putParcelable("account", account);
    args.putParcelable("payment", payment);
    try {
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), TransactionContract.AUTHORITY_URI);
      Bundle result = client.call("updatePayment", null, args, DEFAULT_RESULT);
      return result != null && result.getBoolean("success", false);
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  /**
   * Sends only the id, under "paymentId", to the provider method "voidPayment"; a null id returns
   * false without a call.
   */
  public static boolean voidPaymentId(Context context, Account account, String paymentId) {
    if (!transactionsProviderExists(context) || paymentId == null) return false;

    Bundle args = new Bundle();
    args.putParcelable("account", account);
    args.putString("paymentId", paymentId);
    try {
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), TransactionContract.AUTHORITY_URI);
      Bundle result = client.call("voidPayment", null, args, DEFAULT_RESULT);
      return result != null && result.getBoolean("success", false);
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }

  public static boolean updateCredit(Context context, Account account, Credit credit) {
    if (!transactionsProviderExists(context) || credit.getId() == null) return false;

    Bundle args = new Bundle();
    args.putParcelable("account", account);
    args.putParcelable("credit", credit);
    try {
      UnstableCallClient client = new UnstableCallClient(context.getContentResolver(), TransactionContract.AUTHORITY_URI);
      Bundle result = client.call("updateCredit", null, args, DEFAULT_RESULT);
      return result != null && result.getBoolean("success", false);
    } catch (IllegalArgumentException ex) {
      return false;
    }
  }
}
