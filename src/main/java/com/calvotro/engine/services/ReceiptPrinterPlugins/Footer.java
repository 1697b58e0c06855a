/*
 * Fills a receipt footer template by swapping placeholder tokens for values taken from the order:
 * its id, the first customer's names, a printer date string and the amount paid, formatted in the
 * order's currency. Each call to substitute builds a fresh token map through getTokens. It then
 * replaces every occurrence of each token that has a non-null value.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.text.TextUtils;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.v3.customers.Customer;
import com.calvotro.sdk.v3.order.Order;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Footer
{
	private final Order order;

	public Footer(Order order)
	{
		this.order=order;
	}

	private Map<String, String> getTokens()
	{
		Map<String,String> tokens = new HashMap<String,String>();
		tokens.put("${ORDER_ID}", this.order.getId());
		// These defaults keep the greeting readable when the order has no customer or blank names.
		// Each name is replaced on its own, so a customer with only a first name prints as that
		// name followed by "customer".
		String custFirst = "valued";
		String custLast = "customer";
		List<Customer> customers = order.getCustomers();
		Customer cust = null;
		if (customers != null && !customers.isEmpty())
		{
			cust = customers.get(0);
		}
		if (cust != null)
		{
			if (!TextUtils.isEmpty(cust.getFirstName()))
			{
				custFirst = cust.getFirstName();
			}
			if (!TextUtils.isEmpty(cust.getLastName()))
			{
				custLast = cust.getLastName();
			}
		}

		tokens.put("${CUSTOMER_FIRST}", custFirst);
		tokens.put("${CUSTOMER_LAST}", custLast);

		tokens.put("${DATE}", OrderUtils.printerDateString(this.order));

		tokens.put("${AMOUNT_PAID}", CurrencyUtils.longToAmountString(Currency.getInstance(this.order.getCurrency()), OrderUtils.amountPaid(this.order)));

		return tokens;	
	}

	/**
	 * Maps a Clover currency to the Java currency, falling back to USD.
	 * @param currency
	 */
	public static Currency getJavaCurrency(com.calvotro.sdk.Currency currency) {
		return Currency.getInstance(currency != null ? currency.name(): "USD");
	}

	public String substitute(String footer)
	{
		if(footer == null)
		{
			return null;
		}
		String repl ;
		Map<String,String> tokenMap = getTokens();
		for(String k : tokenMap.keySet())
		{
			repl = tokenMap.get(k);
			// A token with a null value stays in the text as written; an order with no id keeps
			// "${ORDER_ID}" literally.
			if(repl == null)
			{
				continue;
			}
			// String.replace matches literally rather than as a regex, so the "$" and braces in
			// the tokens need no escaping, and every occurrence is replaced.
			footer=footer.replace(k, repl);
		}
		return footer;
	}

}
