/*
 * Fills the German-mode receipt fields inherited from ReceiptData: a masked card number and expiry
 * date cut from the transaction's track 2 data, the transaction date and time as zero-padded
 * strings, and the terminal's current date. It also decides whether a customer signature is
 * needed, adding an ELV receipt-format check. That check reads the transaction or, failing that,
 * the order's first payment or first credit. initOperationModeSpecificData reads the inherited
 * trans and isCustomerCopy values, so the masking and expiry output depend on them. The given
 * context is returned without localization.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;

import com.calvotro.common2.orders.v3.CustomerUtils;
import com.calvotro.common2.payments.TxDetails;
import com.calvotro.common2.printer.SignatureHelperV3;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class GermanReceiptData extends ReceiptData
{
	private class GerTrack2 {
		
		private String cardTrack2 = null;
		/**
		 * Stays 0 when the track is null and becomes -1 when no separator exists; the card number
		 * is only extracted when it is above 0.
		 */
		private int index = 0;
		private int tracklen = 0;
		
		public GerTrack2(String track2) {
			cardTrack2 = track2;
			if (cardTrack2 != null) {
				tracklen = cardTrack2.length();
				// position of the '=' separator
				index = cardTrack2.indexOf(0x3D);
			}
		}
		
		public String getGerCardPan(boolean isCustomerCopy) {
			String retVal = null;
			
			if ((cardTrack2 != null) && (index > 0)) {
				retVal = cardTrack2.substring(0, index);
				
				if (isCustomerCopy) {
					// send back full pan but replace leading (len - 4) digits with 'x'
					String regPan = retVal;
					int len = regPan.length();
					StringBuffer sb = new StringBuffer();

					// append(CharSequence, start, end) takes the first len-4 characters of the run
					// of x; a 16-digit number becomes twelve x followed by its last four digits.
					sb.append("xxxxxxxxxxxxxxxxxxx", 0, len-4).append(regPan.substring(len-4, len));
					retVal = sb.toString();
				} else {
					// On the merchant copy, a number that is already masked from its seventh
					// character also has its first six characters masked, e.g. "411111xxxxxx1111"
					// becomes "xxxxxxxxxxxx1111".
					if (retVal.charAt(6) == 'x') {
						retVal = "xxxxxx" + retVal.substring(6);
					}
				}
			}
			
			return (retVal);
		}
		
		public String getGerExpDate(boolean isCustomerCopy) {
			String retVal = null;
			
			// The expiry is only given on the merchant copy. It is null for the customer copy, for
			// a null track, or when the separator is the last character, and otherwise it is
			// everything after the separator.
			if (!isCustomerCopy) {
				if ((cardTrack2 != null)  &&
					(index >= 0)          &&
					(index + 1 != tracklen)) {
					retVal = cardTrack2.substring(index + 1, tracklen);
				} 
			}
			
			return (retVal);
		}
	}
	
	private class GerCalendar {
		/**
		 * Uses the default time zone and locale, so printed times follow the device's settings.
		 */
		private Calendar calendar = GregorianCalendar.getInstance();
		
		public GerCalendar(long createdTime) {
			calendar.setTimeInMillis(createdTime);
		}
		
		String formatGermanTime() {
			String retVal;
			
			if (calendar == null) {
				retVal = null;
			} else {
				// 24-hour "HH:mm" with both parts padded, e.g. 9:05 gives "09:05".
				retVal =
					(calendar.get(Calendar.HOUR_OF_DAY) <= 9 ? "0" : "") + calendar.get(Calendar.HOUR_OF_DAY) +
					":" +
					(calendar.get(Calendar.MINUTE)      <= 9 ? "0" : "") + calendar.get(Calendar.MINUTE);
			}
			return(retVal);
		}
		
		String formatGermanDate() {
			String retVal;
			
			if (calendar == null) {
				retVal = null;
			} else {
				// "DD/MM" with no year. Calendar.MONTH is zero-based, so the "< 9" test pads
				// months before October and +1 gives the printed month; March (2) prints "03".
				retVal =
						(calendar.get(Calendar.DATE)  <= 9 ? "0" : "") + calendar.get(Calendar.DATE)  + "/" +
						(calendar.get(Calendar.MONTH) < 9  ? "0" : "") + (calendar.get(Calendar.MONTH)+1);
			}
			
			return(retVal);
		}
	}
	
	public GermanReceiptData(ReceiptData.Builder builder) {
		super(builder);
	}

	@Override
    public void initOperationModeSpecificData()
	{
		if ((trans != null) && (trans.getGermanInfo() != null) && (trans.getGermanInfo().getCardTrack2() != null)) {
			GerTrack2 track2 = new GerTrack2(trans.getGermanInfo().getCardTrack2());
			
			cardPan = track2.getGerCardPan(isCustomerCopy);
			expirationDate = track2.getGerExpDate(isCustomerCopy);
		}
		strDateAtTerminal = getDateAtTerminal();
		
        // When the transaction has no created time, strTxDate and strTxTime are not set here.
        if ((trans != null) && (trans.getCreatedTime() != null)) {
        	GerCalendar gerCalendar = new GerCalendar(trans.getCreatedTime());
        	
        	strTxDate = gerCalendar.formatGermanDate();	
        	strTxTime = gerCalendar.formatGermanTime();
        }
    }

	@Override
	public String getMerchantAddressString(Merchant merchant) 
	{
		return CustomerUtils.addressToString(merchant.getAddress1(), merchant.getAddress2(), merchant.getAddress3(), merchant.getZip(), merchant.getCity(),
                merchant.getState(), ", ", ", ", " ", "\n");
	}

	@Override
	public boolean isRequiresCustomerSignature(boolean skipSignature, SignatureHelperV3 signatureHelper, boolean hasCardPayment, boolean hasExtSignatureData) {
		// No signature is needed when skipSignature is set, when there is no transaction, or for
		// Alipay or WeChat payments. Otherwise any one of paper signature, card payment, external
		// signature data or an ELV format rule requires it.
		return !skipSignature && (trans != null && !trans.isAlipay() && !trans.isWeChat() && (signatureHelper.isRequiresOnPaperSignature() || hasCardPayment || hasExtSignatureData || germanElvRequiresCustomerSignature()));
    }

	private boolean germanElvRequiresCustomerSignature() {
		boolean retVal = false;
		String elvReceiptType = null;
		
		// The transaction's German info wins when it has an ELV format. Otherwise the order's
		// first payment is used, and the first credit only when there are no payments. A format
		// only counts when the transaction-case text contains the APPROVED result name.
		if ((trans != null) && (trans.getGermanInfo() != null) && (trans.getGermanInfo().getSepaElvReceiptFormat() != null)) {
			if ((trans.getGermanInfo().getTransactionCaseGermany() != null) &&
					(trans.getGermanInfo().getTransactionCaseGermany().indexOf(TxDetails.Result.APPROVED.toString()) >= 0)) {
				elvReceiptType = trans.getGermanInfo().getSepaElvReceiptFormat();
			}
		} else if (order != null) {
			List<Payment> orderPayments = order.getPayments();
			if (orderPayments != null && orderPayments.size() > 0) {
				Payment payment = orderPayments.get(0);
				if ((payment != null) &&
					(payment.getGermanInfo() != null) &&
					(payment.getGermanInfo().getSepaElvReceiptFormat() != null)) {
					
						if ((payment.getGermanInfo().getTransactionCaseGermany() != null) &&
								(payment.getGermanInfo().getTransactionCaseGermany().indexOf(TxDetails.Result.APPROVED.toString()) >= 0)) {
						elvReceiptType = payment.getGermanInfo().getSepaElvReceiptFormat();
					}
				}
			} else {
				List<Credit> orderCredits = order.getCredits();
				if (orderCredits != null && orderCredits.size() > 0) {
					Credit credit = orderCredits.get(0);
					if ((credit != null) &&
						(credit.getGermanInfo() != null) &&
						(credit.getGermanInfo().getSepaElvReceiptFormat() != null)) {
							
							if ((credit.getGermanInfo().getTransactionCaseGermany() != null) &&
									(credit.getGermanInfo().getTransactionCaseGermany().indexOf(TxDetails.Result.APPROVED.toString()) >= 0)) {
								elvReceiptType = credit.getGermanInfo().getSepaElvReceiptFormat();
							}
					}
				}
			}
		}
		// two-character ELV receipt formats starting with 3 or 4 need a signature
		if ((elvReceiptType != null) && (elvReceiptType.length() == 2)) {
			// For example, "31" requires a signature, while "21" or a one-character "3" does not.
			String first = elvReceiptType.substring(0,1);
			if (first.equals("3") || first.equals("4")) retVal = true;
		}

		return retVal;
	}

	/**
	 * Unlike strTxDate, this is the current terminal time and includes the year, e.g. "07/03/2024"
	 * for "DD/MM/YYYY".
	 */
	private String getDateAtTerminal() {
		StringBuilder sbDate = new StringBuilder();
		GregorianCalendar calendar = new GregorianCalendar();
		sbDate.append((calendar.get(Calendar.DATE)  <= 9 ? "0" : "") + calendar.get(Calendar.DATE)  + "/" );
		sbDate.append( (calendar.get(Calendar.MONTH) < 9  ? "0" : "") + (calendar.get(Calendar.MONTH)+1));
		sbDate.append("/" + calendar.get(Calendar.YEAR));

		return sbDate.toString();
	}

	@Override
	public Context getLocalizedContext(Context context, boolean requiresCustomerSignature) {
        // no localization: the given context is used as is
        return context;
    }

}
