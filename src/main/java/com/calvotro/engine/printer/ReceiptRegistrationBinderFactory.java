/*
 * Creates receipt-registration binders. The version argument is not used, so each call returns a
 * new V1ReceiptRegistrationBinder for the account.
 */
package com.calvotro.engine.printer;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.engine.printer.v1.V1ReceiptRegistrationBinder;

public class ReceiptRegistrationBinderFactory {

	public static ReceiptRegistrationBinder getBinder(Context context, Account account, int version) {
		return new V1ReceiptRegistrationBinder(context, account);
	}
}
