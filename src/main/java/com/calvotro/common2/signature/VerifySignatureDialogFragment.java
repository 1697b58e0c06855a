/*
 * Steps through a list of payments in a dialog, showing each payment's captured signature
 * read-only so the user can accept or reject it. mCurrentIndex is the shared cursor: once the
 * order loads, the current payment is shown. Verifying reports the payment to the host listener
 * and moves on. Rejecting first asks for confirmation, then voids the payment with reason
 * REJECT_SIGNATURE and only moves on once the void call returns. The dialog dismisses itself after
 * the last payment or when a payment's signature can't be found.
 */
package com.calvotro.common2.signature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvotro.common.R;
import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.Signature2;
import com.calvotro.common2.SignatureView2;
import com.calvotro.common2.orders.BaseOrderFragment;
import com.calvotro.common2.orders.OrderConnectorAsyncTask;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.PaymentDevice;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;
import com.calvotro.sdk.v3.order.VoidReason;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.ArrayList;

public class VerifySignatureDialogFragment extends BaseOrderFragment {
  private static final String TAG = VerifySignatureDialogFragment.class.getSimpleName();

  private PaymentDevice mPaymentDevice;
  private ArrayList<Payment> mPayments;
  /**
   * Index into mPayments of the payment on screen; it only ever increases, in goToNext.
   */
  private int mCurrentIndex = 0;
  private TextView mLabel;
  private SignatureView2 mSignatureView;

  /**
   * Set by both dismiss overrides so that a late onOrderLoaded does not load a payment into a
   * closed dialog.
   */
  private boolean mIsDismissed;
  private OnSignatureVerifyListener mOnSignatureVerifyListener;
  /**
   * Kept as a field so the cancel button's handler can dismiss the same dialog.
   */
  private Dialog voidDialog;

  public interface OnSignatureVerifyListener {
    void onSignatureVerified(String paymentId);
    void onSignatureRejected(String paymentId);
  }

  /**
   * The list travels in the fragment arguments under this key and is read back in onCreateView, so
   * it survives re-creation of the fragment.
   */
  public static VerifySignatureDialogFragment newInstance(ArrayList<Payment> paymentList) {
      VerifySignatureDialogFragment f = new VerifySignatureDialogFragment();

      Bundle args = new Bundle();
      args.putParcelableArrayList("clover.intent.extra.PAYMENT", paymentList);
      f.setArguments(args);

      return f;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // style 0 is the normal dialog style
    setStyle(0, com.calvotro.common.R.style.DialogTheme);
    // Back presses and outside touches can't close the dialog; it ends only through the flow's own
    // dismiss calls.
    setCancelable(false);
  }

  @Override
  public void onAttach(Activity activity){
      super.onAttach(activity);

      // Callbacks go only to a host activity that implements the interface; otherwise verify and
      // reject happen with no one notified.
      if(activity instanceof OnSignatureVerifyListener){
          mOnSignatureVerifyListener = (OnSignatureVerifyListener) activity;
      } else {
          mOnSignatureVerifyListener = null;
      }
  }

  @Override
  public void onDetach() {
      super.onDetach();
      // Cleared so that callbacks finishing after detach reach no activity.
      mOnSignatureVerifyListener = null;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.verify_signature_dialog_fragment, container, false);

    // mPayments is filled here, so onOrderLoaded and the button handlers depend on the view having
    // been created.
    mPayments = getArguments().getParcelableArrayList("clover.intent.extra.PAYMENT");
    mPaymentDevice = PaymentDevice.getDefault(getActivity());

    Button verifyButton = (Button)v.findViewById(R.id.verifyButton);
    verifyButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id is read before goToNext moves the index, so the listener gets the payment the
            // user just approved.
            String currentId = mPayments.get(mCurrentIndex).getId();

            if(mOnSignatureVerifyListener != null) {
                mOnSignatureVerifyListener.onSignatureVerified(currentId);
            }

            if(!goToNext()) {
              dismissAllowingStateLoss();
            }
        }
    });

    Button rejectButton = (Button)v.findViewById(R.id.rejectButton);
    rejectButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reject does not advance by itself; advancing happens in voidPayment only after the
            // void returns.
            showVoid(mPayments.get(mCurrentIndex));
        }
    });

    mLabel = (TextView)v.findViewById(R.id.label);
    mSignatureView = (SignatureView2)v.findViewById(R.id.signature);
    // Disabled so the view only shows the stored signature and takes no drawing input.
    mSignatureView.setEnabled(false);
    mSignatureView.setPaintColor(getResources().getColor(R.color.black_100));
    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The spinner stays up until the signature load in setDataForPayment hides it.
    showSetupProgress(true);
  }

  @Override
  protected void onOrderLoaded() {
    if (!mIsDismissed) {
      setDataForPayment(mPayments.get(mCurrentIndex));
    }
  }

  private boolean goToNext() {
    // With 3 payments the index goes 0, 1, 2; at 2 the test 2 < 2 fails, so it returns false and
    // the caller dismisses.
    if(mCurrentIndex < mPayments.size() - 1) {
      mCurrentIndex++;
      setDataForPayment(mPayments.get(mCurrentIndex));
      return true;
    }
    return false;
  }

  private void setDataForPayment(final Payment payment) {
    // The title shows a 1-based position: index 0 is shown as payment 1.
    getDialog().setTitle(getString(R.string.verify_signature_title, (mCurrentIndex + 1)));
    mLabel.setText(OrderUtils.getTypeAndLastFour(payment));

    new ConnectorSafeAsyncTask<Void, Void, Signature2>(this) {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        showSetupProgress(true);
      }

      @Override
      protected Signature2 doInBackground(Void... params) {
        Signature2 signature = null;
        // The payment device is asked first; the SignatureCache lookup by payment id runs only
        // when the device gives no signature.
        if(mPaymentDevice != null) {
          signature = mPaymentDevice.getSignatureForPayment(
                  getActivity(),
                  payment.getId()
          );
        }
        if (signature == null) {
          SignatureCache sc = SignatureCache.getInstance(getActivity());
          signature = sc.get(payment.getId());
        }
        return signature;
      }

      @Override
      protected void onSafePostExecute(Signature2 result) {
        showSetupProgress(false);
        if (result != null) {
          mSignatureView.setSignature(result);
        }
        else {
          // A missing signature ends the whole dialog, so any later payments in the list are never
          // shown.
          ALog.e(this, "Signature not found for payment: %s", payment.getId());
          dismissAllowingStateLoss();
        }
      }
    }.execute();
  }

  protected void voidPayment(
          final String orderId,
          final String paymentId,
          final VoidReason voidReason) {
    new OrderConnectorAsyncTask<Void>(this) {
      @Override
      protected Pair<Order, Void> doInBackgroundImpl(OrderConnector connector, Order currentOrder)
              throws RemoteException, ClientException,
              ServiceException, BindingException {
        // Runs against the loaded order and passes this app's package name along with the void
        // reason.
        final Order order = connector.voidPayment2(
                orderId,
                paymentId,
                null,
                voidReason,
                getActivity().getPackageName());
        return new Pair<>(order, null);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, Void aVoid) {
        // Rejection is reported only after the void call returns, then the flow moves to the next
        // payment just as verify does.
        if(mOnSignatureVerifyListener != null) {
          mOnSignatureVerifyListener.onSignatureRejected(paymentId);
        }
        if(!goToNext()) {
          dismissAllowingStateLoss();
        }
      }
    }.execute();
  }

  @Override
  protected boolean isShowSetupProgressAsSpinner() {
    // Makes the base class show setup progress as a spinner.
    return true;
  }

  @Override
  public void dismiss() {
    // The flag is set before the base dismiss runs, so any order callback after this sees the
    // dialog as closed.
    mIsDismissed = true;
    super.dismiss();
  }

  @Override
  public void dismissAllowingStateLoss() {
    mIsDismissed = true;
    super.dismissAllowingStateLoss();
  }

  private void showVoid(final Payment toVoid) {
    if (toVoid != null) {
      // The amount in the message is formatted with the merchant's currency from the base
      // fragment; a null payment shows no dialog.
      voidDialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.void_transaction)
              .setMessage(getString(R.string.void_confirmation,
                      OrderUtils.getFullTxnAmountString(toVoid, merchant.getCurrency())))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Confirming voids against the currently loaded order, with REJECT_SIGNATURE as
                  // the reason.
                  voidPayment(getOrder().getId(), toVoid.getId(), VoidReason.REJECT_SIGNATURE);
                }
              })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  voidDialog.dismiss();
                }
              })
              .create();
      voidDialog.show();
    }
  }
}
