package com.calvotro.sdk;

import android.app.Activity;
import android.app.Fragment;

/**
 * Fragment base for screens of the active merchant: the merchant of its activity when that is a
 * MerchantSource, else the application's.
 */
public class MerchantFragment extends Fragment {

  protected Merchant getMerchant() {
    Activity activity = getActivity();
    if (activity instanceof MerchantSource) {
      return ((MerchantSource) activity).getMerchant();
    }
    return activity != null ? MerchantApplication.getMerchant(activity) : null;
  }
}
