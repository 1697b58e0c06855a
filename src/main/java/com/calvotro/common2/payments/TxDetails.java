/*
 * Carries per-transaction state (input method, approval method, result, cashback, TransactionInfo,
 * reference number, print mode and flags) across processes. writeToParcel flattens it into one
 * Bundle and CREATOR rebuilds it. Enums travel as ordinals with -1 for null, so reordering any
 * enum constant breaks reading data written earlier. The nested enums turn EMV tag data into
 * decisions: InputMethod from a tag's first byte, PrintMode from the AID, transaction type, amount
 * limit and receipt-flags tags.
 */
package com.calvotro.common2.payments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.common2.ReflectiveToString;
import com.calvotro.core.EntryType;
import com.calvotro.core.api.terminal.ApplicationIdentifier;
import com.calvotro.core.external.tlv.emv.Tag;
import com.calvotro.core.external.tlv.emv.TagCollection;
import com.calvotro.core.external.tlv.emv.Type;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.TransactionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds data gathered during a transaction.
 */
public class TxDetails implements Parcelable {

	/**
	 * Starts as an empty TransactionInfo; CREATOR replaces it with the parcelled one.
	 */
	private TransactionInfo transactionInfo = new TransactionInfo();
	// Input method of this transaction.
	private InputMethod inputMethod = InputMethod.UNKNOWN;
	private ApprovalMethod approvalMethod = null;
	private Result result = null;
  private boolean msrDebit = false;
	/**
	 * Null means no cashback. It is parcelled as -1, so a cashback of exactly -1 would come back
	 * as null.
	 */
	private Long cashbackAmount = null;
	private ArrayList<AdditionalChargeAmount> additionalChargeAmountList = new ArrayList<AdditionalChargeAmount>(1);
	private boolean emvSwipeFallback = false;
  private boolean hasUnsupportedAid = false;
  private String refundAid = null;
  private String cvv = null;

	private String refNum = null;
	public InputMethod getInputMethod() {
		return inputMethod;
	}

  private PrintMode printMode = PrintMode.DEFAULT;

  private boolean validateExpDateOnManualEntry = true;

  @Override
  public String toString() {
    return new ReflectiveToString(this).toString();
  }

  public static final Creator<TxDetails> CREATOR = new Creator<TxDetails>() {
    public TxDetails createFromParcel(Parcel in) {
      TxDetails txDetails = new TxDetails();
      Bundle bundle = in.readBundle(TxDetails.class.getClassLoader());
      // Bundle.getInt gives 0 for a missing key, which maps to the first constant (UNKNOWN,
      // ONLINE, APPROVED, DEFAULT), not null. Only a stored -1 restores null.
      int inputMethodId = bundle.getInt("im");
      int selectedMethodId = bundle.getInt("am");
      int resultId = bundle.getInt("r");
      long cashback = bundle.getLong("cb");
      if (inputMethodId != -1) {
        txDetails.inputMethod = InputMethod.values()[inputMethodId];
      }
      if (selectedMethodId != -1) {
        txDetails.approvalMethod = ApprovalMethod.values()[selectedMethodId];
      }
      if (resultId != -1) {
        txDetails.result = Result.values()[resultId];
      }
      if(cashback != -1) {
        txDetails.cashbackAmount = cashback;
      }
      txDetails.msrDebit = bundle.getBoolean("md");
      txDetails.emvSwipeFallback = bundle.getBoolean("ef");
      txDetails.transactionInfo = (TransactionInfo)bundle.getParcelable("ti");
      txDetails.refNum = bundle.getString("rn");
      int printModeId = bundle.getInt("pm");
      if(printModeId != -1) {
        txDetails.printMode = PrintMode.values()[printModeId];
      }
      // Replaces the initial empty list, and becomes null if the bundle has no "addchrg" entry.
      txDetails.additionalChargeAmountList = bundle.getParcelableArrayList("addchrg");
      // getBoolean defaults to false, so a bundle without "vexpm" turns expiry validation off even
      // though the field starts as true.
      txDetails.validateExpDateOnManualEntry = bundle.getBoolean("vexpm");
      return txDetails;
    }

    @Override
    public TxDetails[] newArray(int size) {
      return new TxDetails[size];
    }
  };

  @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// hasUnsupportedAid, refundAid and cvv are not written, so a rebuilt instance holds their
		// initial values.
		int inputMethodId = inputMethod != null ? inputMethod.ordinal() : -1;
		int selectedMethodId = approvalMethod != null ? approvalMethod.ordinal() : -1;
		int resultId = result != null ? result.ordinal() : -1;
		long cashback = cashbackAmount != null ? cashbackAmount : -1;
    int printModeId = printMode != null ? printMode.ordinal() : -1;

    Bundle bundle = new Bundle(TxDetails.class.getClassLoader());
    bundle.putParcelableArrayList("addchrg", additionalChargeAmountList);
		bundle.putInt("im", inputMethodId);
		bundle.putInt("am", selectedMethodId);
		bundle.putInt("r", resultId);
		bundle.putLong("cb", cashback);
    bundle.putBoolean("md", msrDebit);
		bundle.putBoolean("ef", emvSwipeFallback);
		bundle.putParcelable("ti",transactionInfo);
		bundle.putString("rn",refNum);
    bundle.putInt("pm", printModeId);
    bundle.putBoolean("vexpm", validateExpDateOnManualEntry);
    dest.writeBundle(bundle);
	}

  /**
   * Each flag byte is the value a terminal receipt-flags tag uses to select that mode.
   */
  public enum PrintMode {
    DEFAULT((byte)0),
    FORCE_PRINT((byte)1),
    SKIP_PRINT((byte)2);

    private byte flag;

    PrintMode(byte flag) {
      this.flag = flag;
    }

    byte getFlag() {
      return flag;
    }

    /**
     * A null tag collection gives DEFAULT. For an INTERAC_CANADA AID with contactless input, the
     * Interac rules may choose FORCE_PRINT, and txDetails must be non-null in that case. A valid
     * one-byte receipt-flags tag then overrides whatever was chosen.
     */
    public static PrintMode fromPacket(TagCollection tags, TxDetails txDetails, TagCollection paymentScheme) {
      PrintMode result = DEFAULT;
      if (tags == null) {
        return result;
      }
      //Interac override
      Tag aidTag = tags.findEmvTag(Type.APPLICATION_IDENTIFIER_AID_TERMINAL);
      ApplicationIdentifier appId = aidTag != null ? ApplicationIdentifier.valueOf(aidTag.getData()): null;
      if (appId == ApplicationIdentifier.INTERAC_CANADA && txDetails.getInputMethod().isContactless()) {
        Tag txTypeTag = tags.findEmvTag(Type.TRANSACTION_TYPE);
        // A one-byte transaction type equal to 0x20 forces printing with no amount check.
        if (txTypeTag != null && txTypeTag.getData().length == 1 && txTypeTag.getData()[0] == (byte) 0x20) {
          result = FORCE_PRINT;
        } else if(paymentScheme != null) {
          // Force print when the authorised amount reaches the receipt-required limit.
          Tag amountTag = tags.findEmvTag(Type.AMOUNT_AUTHORISED_NUMERIC);
          // Only the first receipt-required-limit tag in the payment scheme is used.
          List<Tag> receiptRequiredList = paymentScheme.findContactlessTags(Type.CL_9F5D_RECEIPT_REQUIRED_LIMIT);
          Tag receiptRequired = null;
          if (receiptRequiredList.size() > 0) {
            receiptRequired = receiptRequiredList.get(0);
          }
          // Both hex strings are parsed as decimal numbers. For example, amount "000000001500"
          // gives 1500 and limit "000000001000" gives 1000, and since 1500 >= 1000 printing is
          // forced. Hex text with letters or a value over Integer.MAX_VALUE throws
          // NumberFormatException.
          if (amountTag != null
              && amountTag.getData() != null
              && amountTag.getData().length > 0
              && receiptRequired != null
              && receiptRequired.getData() != null
              && receiptRequired.getData().length > 0
              && Integer.parseInt(amountTag.getDataHex()) >= Integer.parseInt(receiptRequired.getDataHex())) {
            result = FORCE_PRINT;
          }
        }
      }
      //Set flags from terminal
      Tag receiptFlagsTag = tags.findCustomTag(Type.RECEIPT_FLAGS);
      // The tag must be exactly one byte long; otherwise the earlier result stands.
      if (receiptFlagsTag == null || receiptFlagsTag.getData() == null || receiptFlagsTag.getData().length != 1) {
        return result;
      }
      // Byte 0 gives DEFAULT, 1 gives FORCE_PRINT and 2 gives SKIP_PRINT. Any other byte leaves
      // the earlier result.
      for (PrintMode printMode : values()) {
        if (printMode.flag == receiptFlagsTag.getData()[0]) {
          return printMode;
        }
      }
      //If not found, then leave as default
      return result;
    }
  }

	public enum InputMethod {
		UNKNOWN(new byte[] { 0x00 }),
		CONTACT_ICC(new byte[] { 0x05 }),
		CONTACTLESS_ICC(new byte[] { 0x07 }),
		MSR(new byte[]{(byte)0x90}),
		MANUAL(new byte[] {
		    0x01,
		    0x08,
		    0x79
		    }),
		CONTACTLESS_MSR(new byte[]{(byte)0x91}),

		CONTACTLESS_UNDETERMINED(new byte[]{(byte)0xff});

    private final byte[] values;
		private InputMethod(final byte[] values) {
			this.values = values;
		}

    /**
     * Only the first data byte is read, so empty data throws ArrayIndexOutOfBoundsException.
     * Constants are searched in declaration order and MANUAL matches any of its three bytes, so
     * 0x08 gives MANUAL. A byte matching no constant gives null.
     */
    public static InputMethod valueOf(Tag nfcTransactionTypeVisa) {
      if (nfcTransactionTypeVisa == null || nfcTransactionTypeVisa.getData() == null) {
        return null;
      }
      final byte responseData = nfcTransactionTypeVisa.getData()[0];
      InputMethod[] values = InputMethod.values();
      for (InputMethod methodEnum : values) {
        for (byte value : methodEnum.values) {
          if (value == responseData) {
            return methodEnum;
          }
        }
      }
      return null;
    }

    public EntryType toEntryType() {
      if (this == CONTACT_ICC) {
        return EntryType.EMV_CONTACT;
      } else if (this == CONTACTLESS_ICC || this == CONTACTLESS_UNDETERMINED) {
        return EntryType.EMV_CONTACTLESS;
      } else if (this == CONTACTLESS_MSR) {
        return EntryType.MSD_CONTACTLESS;
      } else if (this == MSR) {
        return EntryType.SWIPED;
      } else if (this == MANUAL) {
        return EntryType.KEYED;
      } else {
        return null; // UNKNOWN
      }
    }


    /**
     * CONTACTLESS_MSR is contactless and gets both ICC and MSR containers but is not EMV.
     * CONTACTLESS_UNDETERMINED is contactless but gets neither container.
     */
    public boolean isContactless() {
      return this == CONTACTLESS_ICC || this == CONTACTLESS_MSR || this == CONTACTLESS_UNDETERMINED;
		}
    public boolean isEmv() {
      return this == CONTACTLESS_ICC || this == CONTACT_ICC;
    }
    public boolean includeIccContainer() {
      return this == CONTACTLESS_ICC || this == CONTACT_ICC || this == CONTACTLESS_MSR;
    }
    public boolean includeMsrContainer() {
      return this == CONTACTLESS_MSR || this == MSR;
    }
	}

	public enum Result {
		APPROVED,
		DECLINED
	}
	public enum ApprovalMethod {
		ONLINE,
		OFFLINE
	}

}
