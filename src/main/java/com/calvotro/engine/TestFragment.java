/*
 * Shows the merchant's notes-on-order flag and name, with a button that flips the flag. The
 * fragment listens for merchant changes only between onResume and onPause. Every change callback,
 * and the button, redraws the views through refresh.
 */
package com.calvotro.engine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantFragment;

public class TestFragment extends MerchantFragment implements Merchant.OnMerchantChangedListener {
  TextView t1;
  TextView t2;
  TextView name;
  Button b;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.test_fragment, container, false);

    t1 = (TextView)view.findViewById(R.id.textKey);
    t2 = (TextView)view.findViewById(R.id.textValue);
    b = (Button)view.findViewById(R.id.button1);
    // Toggles the flag on the merchant and redraws right away instead of waiting for a change
    // callback.
    b.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View v) {
        final Merchant m = getMerchant();
        m.setNotesOnOrder(!m.isNotesOnOrder());
        refresh();
      }
    });
    name = (TextView)view.findViewById(R.id.name);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    getMerchant().addOnMerchantChangedListener(this);
    refresh();
  }

  @Override
  public void onPause() {
    // Pairs with the registration in onResume, so callbacks arrive only while the fragment is
    // resumed.
    getMerchant().removeOnMerchantChangedListener(this);
    super.onPause();
  }

  /**
   * Writes to the views found in onCreateView, so it must only run once the view exists.
   */
  private void refresh() {
     final Merchant m = getMerchant();
     t1.setText("notesOnOrders");
     t2.setText(String.valueOf(m.isNotesOnOrder()));
     name.setText(m.getName());
  }

  @Override
  public void onActiveEmployeeChanged() {
    refresh();
  }

  @Override
  public void onMerchantPropertiesChanged() {
    refresh();
  }

  @Override
  public void onMerchantLocalPropertiesChanged() {
    refresh();
  }
}
