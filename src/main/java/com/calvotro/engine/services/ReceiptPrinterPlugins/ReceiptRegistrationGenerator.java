/*
 * Turns a list of content URIs into views appended to a receipt layout. The URIs come either from
 * the footer URIs in the receipt data or, when those are absent, from the receipt registrations
 * stored for the account. Query parameters describing the merchant, account, flags, order and
 * receipt width are added to each URI first. Each URI is then resolved on a shared thread pool
 * into an image view or a column of centered text lines, and generate waits a bounded time for
 * each result before adding it, in URI order.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.engine.printer.ReceiptRegistrationServiceImpl;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v1.printer.ReceiptRegistration;
import com.calvotro.sdk.v3.order.Order;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ReceiptRegistrationGenerator {
  private final ViewGroup layout;
  private final Order order;
  private final Account account;
  private final Merchant merchant;
  private final FontManager fontManager;
  private final Context context;
  private final int flags;
  private int receiptWidth;
  private ReceiptData receiptData;


  /**
   * Each URI gets at most this many seconds; past that, generate moves on and that URI adds
   * nothing.
   */
  private static final long RUN_TIMEOUT = 2; // seconds
  /**
   * Static, so all instances share these four threads, named after this class.
   */
  private static final ExecutorService EXEC = Executors.newScheduledThreadPool(4, new NamingThreadFactory(ReceiptRegistrationGenerator.class.getName()));

  public ReceiptRegistrationGenerator(final Context context, Merchant merchant, ViewGroup layout,
                                      ReceiptGenerator receiptGenerator, ReceiptData receiptData) {
    this.context = context;
    this.account = merchant.getAccount();
    this.order = receiptData.order;
    this.layout = layout;
    // Font manager and width are read once here, so later changes to the generator's fields are
    // not seen.
    this.fontManager = receiptGenerator.mFontManager;
    this.receiptWidth = receiptGenerator.mReceiptWidth;
    this.merchant = merchant;
    this.flags = receiptData.flags;
    this.receiptData = receiptData;
  }

  /**
   * Adds merchant_id, account_name, account_type, flags and receipt_width to each URI, plus
   * order_id only when there is an order.
   */
  private Uri appendQueryParams(Uri uri) {
    Uri.Builder builder = uri.buildUpon()
        .appendQueryParameter("merchant_id", merchant.getId())
        .appendQueryParameter("account_name", account.name)
        .appendQueryParameter("account_type", account.type)
        .appendQueryParameter("flags", Integer.toString(flags));

    if (order != null) {
      builder.appendQueryParameter("order_id", order.getId());
    }

    builder
        .appendQueryParameter("receipt_width", String.valueOf(receiptWidth));

    uri = builder.build();
    return uri;
  }

  private List<Uri> generateUris() {
    List<Uri> retList = new ArrayList<Uri>();
    // Footer URIs given in the receipt data take priority over the registered ones
    if (receiptData.footerUris != null) {
      List<String> rawUris = receiptData.footerUris;
      for (int i = 0; i < rawUris.size(); i++) {
        Uri uri = Uri.parse(rawUris.get(i));
        uri = appendQueryParams(uri);
        retList.add(uri);
      }
    } else {
      ReceiptRegistrationServiceImpl service = new ReceiptRegistrationServiceImpl(context, account);
      List<ReceiptRegistration> registrations = service.get();
      for (ReceiptRegistration reg : registrations) {
        Uri uri = reg.uri;
        uri = appendQueryParams(uri);
        retList.add(uri);
      }
    }
    return retList;
  }

  public void generate() {
    // URIs are handled one at a time: each task is submitted and then waited on, so the total wait
    // can reach the timeout times the URI count.
    for (final Uri uri : generateUris()) {
      Callable<View> r =
        new Callable<View>() {
          @Override
          public View call() {
            String contentType = context.getContentResolver().getType(uri);
            try {
              // A provider that reports no type is treated as serving an image.
              if (contentType == null || contentType.equals("vnd.android.cursor.dir/receipt_image")) {
                // assume this is image
                InputStream is = null;
                try {
                  is = context.getContentResolver().openInputStream(uri);
                  // BitmapFactory returns null for data it cannot decode, so the image view may
                  // end up with no bitmap but is still returned.
                  Bitmap bitmap = BitmapFactory.decodeStream(is);
                  ImageView imageView = new ImageView(context);
                  imageView.setImageBitmap(bitmap);
                  return imageView;
                } catch (FileNotFoundException e) {
                  e.printStackTrace();
                } finally {
                  try {
                    if (is != null) {
                      is.close();
                    }
                  } catch (IOException e) {
                    // ignore close failures
                  }
                }
                // Reached only after the stream could not be opened.
                return null;
              } else if (contentType.equals("vnd.android.cursor.dir/receipt_text")) {
                Cursor c = null;
                try {
                  c = context.getContentResolver().query(uri, null, null, null, null);
    
                  if (c != null) {
                    if (c.moveToFirst()) {
                      // Only the first row's "text" column is used; it is split on newlines and
                      // each piece becomes its own centered line.
                      String text = c.getString(c.getColumnIndex("text"));
                      String[] lines = text.split("\\n");
                      LinearLayout res = new LinearLayout(context);
                      res.setOrientation(LinearLayout.VERTICAL);
                      res.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                      for (String line : lines) {
                        res.addView(createTextViewNormal(line, Gravity.CENTER));
                      }
    
                      return res;
                    }
                  }
    
                } finally {
                  if (c != null) {
                    c.close();
                  }
                }
              } else {
                // Any other type is logged and falls through to return null, so it adds nothing.
                ALog.w(this, "unhandled content type: %s", contentType);
              }
            } catch (Throwable throwable) {
              throwable.printStackTrace();
            }
            return null;
          }
        };
    
      Future<View> future = EXEC.submit(r);
      try {
        View createdView = future.get(RUN_TIMEOUT, TimeUnit.SECONDS);
        // A null result adds neither a view nor its divider.
        if (createdView != null) {
          layout.addView(createdView);
          // An empty text line leaves a blank gap after each added view.
          View infoDivider = createTextViewNormal("", Gravity.LEFT);
          layout.addView(infoDivider);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (ExecutionException e) {
        e.printStackTrace();
      } catch (TimeoutException e) { //took too long to generate a view
        e.printStackTrace();
      }
    }
  }

  /**
   * Text size is set in pixels, color is opaque black and font padding is removed, so line height
   * follows the font size alone.
   */
  private TextView createTextView(Typeface typeface, int style, int size, int justification, String info) {
    TextView infoTextView = new TextView(context);

    String infoFixed = info;
    infoTextView.setText(infoFixed);
    infoTextView.setGravity(justification);
    infoTextView.setTypeface(typeface, style);
    infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    infoTextView.setIncludeFontPadding(false);
    infoTextView.setTextColor(0xFF000000);

    return infoTextView;
  }

  private TextView createTextViewNormal(String text, int gravity) {
    // Normal text is 28 pixels in the receipt font, not styled bold or italic.
    return createTextView(fontManager.getReceiptFont(), Typeface.NORMAL, 28, gravity, text);
  }

}
