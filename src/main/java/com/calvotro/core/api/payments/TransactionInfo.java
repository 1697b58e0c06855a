/*
 * Per-transaction terminal details: masked track data, terminal and merchant identifiers,
 * installment plan data, sequence counters, batch and receipt numbers, reversal data and the
 * transaction result. Sequence numbers are mostly strings, but stan and reversalStan are boxed
 * Integers that stay null when unset.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.api.customers.IdentityDocument;

public class TransactionInfo {

	// The masked Track 2 data.
	public String maskedTrack2;

	// The terminal ID used to generate the payment
	public String terminalIdentification;

	public String panMask;

	public String applicationPanSequenceNumber;

	public String transactionTags;

	public String merchantNameLocation;

	public String languageIndicator;

	/**
	 * Boxed so that a missing installment count stays null instead of reading as 0.
	 */
	public Integer installmentsQuantity;
	public String installmentsPlanCode;
	public String installmentsPlanDesc;
    public String installmentsPlanId;

	public String transactionSequenceCounterUpdate;

	public TxFormat txFormat;

	public IdentityDocument identityDocument;

	/**
	 * Boxed flag, where null means unset rather than false.
	 */
	public Boolean emergencyFlag;

	public String cardSymbol;

	public String cardTypeLabel;

    public ReversalReason reversalReason;

	public String reversalMac;
	public String reversalMacKsn;
	public String transactionSequenceCounter;
	public String batchNumber;

	public String transactionLocale;
	public String merchantIdentifier;
	public String receiptNumber;
    public String fiscalInvoiceNumber;


	public String origTransactionSequenceCounter;

	public String reversalStanRefNum;

    public SelectedService selectedService;
    public Integer stan;
    public Integer reversalStan;
    public String receiptExtraData;
    public PromotionalMessage promotionalMessage;
    public String accountSelection;
    public TransactionResult transactionResult;

}
