/*
 * Displays a receipt web page for an order, payment, refund or credit inside a WebView. The static
 * show methods put the receipt kind and id into an Intent and start the activity in a new task.
 * onCreate inflates the layout, enables JavaScript, makes the done button finish the activity, and
 * reads the kind and id back from the extras. The URL is only built and loaded in onSetupComplete,
 * from getClover()'s base web URL, so onCreate must have set type and id by then.
 */
package com.calvotro.common2.receipt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.calvotro.common.R;
import com.calvotro.common.views.ProtectedWebViewClient;
import com.calvotro.common2.CommonActivity;

/**
 * Activity shows web receipts.
 * <p/>
 * {@link com.calvotro.common.views.ProtectedWebViewClient} is set
 * as the WebViewClient when loading the receipts.
 */
public class WebReceiptActivity extends CommonActivity {

    /**
     * An enum is Serializable, so a constant can travel as an intent extra and be cast back in
     * onCreate.
     */
    private enum Type {
        ORDER,
        PAYMENT,
        REFUND,
        CREDIT
    }

    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_ID = "id";

    private WebView webView;

    private Type type;
    private String id;

    private Button doneButton;

    public static void showOrder(Context context, String orderId) {
        show(context, Type.ORDER, orderId);
    }

    public static void showPayment(Context context, String paymentId) {
        show(context, Type.PAYMENT, paymentId);
    }

    public static void showRefund(Context context, String refundId) {
        show(context, Type.REFUND, refundId);
    }

    public static void showCredit(Context context, String creditId) {
        show(context, Type.CREDIT, creditId);
    }

    private static void show(final Context context,
                             final Type type,
                             final String id) {
        Intent startIntent = new Intent(context, WebReceiptActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity Context, such as an application
        // context, to startActivity.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra(EXTRA_TYPE, type);
        startIntent.putExtra(EXTRA_ID, id);
        context.startActivity(startIntent);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_webreceipt);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);

        doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initialize state from intent
        type = (Type)getIntent().getSerializableExtra(EXTRA_TYPE);
        // The type extra must be present, which the show methods ensure; a null type would make
        // the switch in onSetupComplete throw.
        id = getIntent().getStringExtra(EXTRA_ID);

    }

    @Override
    protected boolean onSetupComplete() {
        // Nothing loads until the parent's setup succeeds, so getClover() is only reached after
        // that.
        if (!super.onSetupComplete()) {
            return false;
        }

        String baseUrl = getClover().getBaseWebUrl();
        WebReceiptUrl webReceiptUrl = new WebReceiptUrl(this, baseUrl);
        String url;
        switch (type) {
            case PAYMENT:
                url = webReceiptUrl.getPayment(id);
                break;
            case REFUND:
                url  = webReceiptUrl.getRefund(id);
                break;
            case CREDIT:
                url = webReceiptUrl.getCredit(id);
                break;
            // ORDER is handled here, so any type not listed above gets the order URL.
            default:
                url = webReceiptUrl.getOrder(id);
                break;
        }
        // The client is set before loadUrl so the first navigation already passes through it.
        webView.setWebViewClient(new ProtectedWebViewClient(this, url));
        webView.loadUrl(url);

        return true;
    }

}
