/*
 * Read-only view over a MerchantTender. The getters return its fields, and the isSystem checks
 * compare its label key with fixed keys to recognise built-in tender kinds. All methods except
 * getMerchantTender read from the wrapped tender, so wrapping null makes them throw
 * NullPointerException.
 */
package com.calvotro.core;

import com.calvotro.core.api.tenders.MerchantTender;

/**
 * Convenience wrapper around a MerchantTender.
 */
public class MerchantTenderWrapper {

	private MerchantTender mMerchantTender;

	public MerchantTenderWrapper(MerchantTender tender) {
		mMerchantTender = tender;
	}

	public String getId() {
		return mMerchantTender.id;
	}

	public boolean getEditable() {
		return mMerchantTender.editable;
	}

	public String getLabel() {
		return mMerchantTender.label;
	}

	public String getLabelKey() {
		return mMerchantTender.labelKey;
	}

	public boolean getOpensCashDrawer() {
		return mMerchantTender.opensCashDrawer;
	}

	public boolean getEnabled() {
		return mMerchantTender.enabled;
	}

	public String getInstruction() {
		return mMerchantTender.instruction;
	}

	public MerchantTender getMerchantTender() {
		return mMerchantTender;
	}

	public boolean isSystemCreditCard() {
		return isLabelKey("com.calvotro.tender.credit_card");
	}

	public boolean isSystemExternalCredit() {
		return isLabelKey("com.calvotro.tender.external_payment");
	}

	public boolean isSystemCash() {
		return isLabelKey("com.calvotro.tender.cash");
	}

	public boolean isSystemCheck() {
		return isLabelKey("com.calvotro.tender.check");
	}

	public boolean isSystemLevelUp() {
		return isLabelKey("com.calvotro.tender.level_up");
	}

	/**
	 * Calls equals on the argument, so a null argument throws, while a null labelKey on the tender
	 * simply gives false. Matching is exact and case-sensitive.
	 */
	public boolean isLabelKey(String labelKey) {
		return labelKey.equals(mMerchantTender.labelKey);
	}
}
