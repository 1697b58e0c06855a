/*
 * Binds a list of order adjustments (Discount objects) to rows that show a name and a
 * currency-formatted amount. The constructor fixes once whether rows use the customer-facing
 * layout. getView reuses recycled rows through a ViewHolder tag and renames a "Tax" entry when tax
 * was removed from the order.
 */
package com.calvotro.common2.orders;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;
import com.calvotro.sdk.v3.order.Discount;

import java.util.Currency;
import java.util.List;

public class AdjustmentAdapter extends ArrayAdapter<Discount> {
  final boolean noTax;
  final Currency currency;
  /**
   * Set once in the constructor and never changed, so every recycled row was inflated from the
   * same layout and its cached ViewHolder views always match.
   */
  private boolean isCustomerMode = false;


  public AdjustmentAdapter(Context context, int textViewResourceId, List<Discount> adjustments, boolean taxWasRemoved, Currency currency) {
    super(context, textViewResourceId, adjustments);
    this.noTax = taxWasRemoved;
    this.currency = currency;
    if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
      // With the customer-mode feature, any state other than DISABLED counts as customer mode;
      // without it, portrait orientation is used instead.
      isCustomerMode = CustomerMode.getState(context) != CustomerMode.State.DISABLED;
    } else {
      isCustomerMode = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    ViewHolder holder;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (isCustomerMode) {
        convertView = inflater.inflate(R.layout.customer_adjustment_item, parent, false);
      } else {
        convertView = inflater.inflate(R.layout.adjustment_item, parent, false);
      }
      holder = new ViewHolder();
      holder.type = (TextView) convertView.findViewById(R.id.adjustmentItemType);
      holder.amount = (TextView) convertView.findViewById(R.id.adjustmentItemAmount);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    //Handle overrides of the tax -- otherwise it has the title Tax which is inappropriate
    Discount discount = getItem(pos);
    String t = discount.getName();

    // Only an exact, case-sensitive "Tax" name is replaced, and only when the adapter was built
    // with taxWasRemoved set.
    if (t.equals("Tax") && noTax) {
      t = getContext().getString(R.string.orderTaxRemoved);
    }

    holder.type.setText(t);
    holder.amount.setText(CurrencyUtils.longToAmountString(currency, discount.getAmount()));

    return convertView;
  }

  static class ViewHolder {
    TextView type;
    TextView amount;
  }

}
