/*
 * Collects a street address and postal code for an address verification check and passes them to
 * the hosting activity, which has to implement AvsEntryListener or the casts throw. Views are
 * bound in onCreateView, click and editor listeners attach in onActivityCreated, and
 * onSetupComplete then restricts the fields by merchant country and payment gateway. Continue, the
 * keyboard Enter or Done action, and Cancel each report back through that interface.
 */
package com.calvotro.common2.orders;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common2.CommonFragment;
import com.calvotro.common2.clover.MerchantGateway;

/**
 * Fragment to display a simple AVS postal code entry screen
 */
public class AvsEntryFragment extends CommonFragment implements ExtendedEditText.KeyboardClosedListener {
  protected EditText postalCodeEditText;
  protected EditText streetAddressEditText;
  protected View cancelBtn;
  protected View continueBtn;
  protected String postalCode;
  protected String streetAddress;
  protected View postalCodeLabelView;

  /**
   * Used with String.contains, so an inserted chunk passes only when it is a run of consecutive
   * characters from this string, such as "5" or "123" but not "13"; an empty source, as sent for
   * deletions, always passes.
   */
  private static final String ALLOWED_CHARS = "1234567890";

  public static AvsEntryFragment newInstance() {
    AvsEntryFragment avsEntryFragment = new AvsEntryFragment();
    return avsEntryFragment;
  }

  protected int getLayout () {
    return R.layout.avs_entry_fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(getLayout(), container, false);
    postalCodeEditText = (EditText) view.findViewById(R.id.edit_postalcode);
    // Looked up in the activity's hierarchy rather than the inflated fragment view, so the label
    // has to be in the activity layout for the country check in onSetupComplete to hide it.
    postalCodeLabelView = getActivity().findViewById(R.id.label_postalcode);

    streetAddressEditText = (EditText) view.findViewById(R.id.edit_streetaddress);
    cancelBtn = view.findViewById(R.id.phone_btn_cancel);
    continueBtn = view.findViewById(R.id.btn_continue);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onCancelBtnClicked();
      }
    });

    continueBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onContinueBtnClicked();
      }
    });


    streetAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {


        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
          String postalCodeStringTemp = postalCodeEditText.getText().toString();
          String addressStringTemp = streetAddressEditText.getText().toString();
          // With both fields empty the action is not consumed, so the keyboard's default handling
          // runs and nothing is reported.
          if ( TextUtils.isEmpty(postalCodeStringTemp) && TextUtils.isEmpty(addressStringTemp)){
            return false;
          }
          // Unlike the Continue button path, this path trims both values before storing and
          // reporting them.
          postalCodeStringTemp = postalCodeStringTemp.trim();
          addressStringTemp = addressStringTemp.trim();
          postalCode = postalCodeStringTemp;
          streetAddress = addressStringTemp;
          ((AvsEntryListener)getActivity()).onAvsEntryContinueClicked(streetAddress, postalCode);
          return true;

        }
        else {
          // Do nothing
          return false;
        }
      }
    });

  }

  protected void onContinueBtnClicked () {
    postalCode = postalCodeEditText.getText().toString();
    streetAddress = streetAddressEditText.getText().toString();
    ((AvsEntryListener)getActivity()).onAvsEntryContinueClicked(streetAddress, postalCode);
  }

  protected void onCancelBtnClicked() {
    // The fields are cleared before the activity is told, while the stored postalCode and
    // streetAddress keep their last values.
    postalCodeEditText.setText(null);
    streetAddressEditText.setText(null);
    ((AvsEntryListener)getActivity()).onAvsEntryCancelClicked();
  }

  /**
   * Disable or enable the postal code entry fields based on country
   */
  @Override protected void onSetupComplete() {
    super.onSetupComplete();
    if (merchant.getAddress() != null) {
      String countryCode = merchant.getAddress().getCountry();
      // Postal code entry stays visible only for US and GB merchants; with no merchant address the
      // whole country block is skipped.
      if (!"US".equals(countryCode) && !"GB".equals(countryCode)) {
        postalCodeEditText.setVisibility(View.GONE);
        postalCodeLabelView.setVisibility(View.GONE);
      }

      if ("US".equals(countryCode)) {
        postalCodeEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        InputFilter usaPostalCodeFilter = new InputFilter() {
          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // A chunk is accepted only while the existing text is at most 8 characters, so typing
            // one digit at a time stops at 9: the ninth digit is checked against 8 and kept, the
            // tenth against 9 and dropped.
            return ((source == null || (ALLOWED_CHARS.contains(source) && dest.length() <= 8)) ? null : "");
          }
        };
        postalCodeEditText.setFilters(new InputFilter[]{usaPostalCodeFilter});
      }

      InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          // Same digit rule with a limit of 29, so single-character typing allows up to 30 digits
          // in the street address field.
          return ((source == null || (ALLOWED_CHARS.contains(source) && dest.length() <= 29)) ? null : "");
        }
      };
      streetAddressEditText.setFilters(new InputFilter[]{filter});
      streetAddressEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    // Runs after the country block and replaces the street address filter array and input type, so
    // for the "ipg" gateway that field takes any text; the check against 5 lets single-character
    // typing reach 6 characters.
    MerchantGateway mg = clover.getMerchantGateway();
    if (mg != null && "ipg".equalsIgnoreCase(mg.getPaymentGatewayApi())) {
      InputFilter ipgPostalCodeFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          return ((source == null || (dest.length() <= 5)) ? null : "");
        }
      };
      streetAddressEditText.setFilters(new InputFilter[]{ipgPostalCodeFilter});
      streetAddressEditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
  }

  public void clearEntryFields() {
    postalCodeEditText.setText(null);
    streetAddressEditText.setText((null));
  }

  @Override public void onKeyboardClosed(ExtendedEditText v) {
  }

  public interface AvsEntryListener {
    void onAvsEntryContinueClicked(String streetAddress, String postalCode);

    void onAvsEntryCancelClicked();
  }
}
