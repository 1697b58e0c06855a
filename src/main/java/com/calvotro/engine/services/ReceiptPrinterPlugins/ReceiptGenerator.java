/*
 * Builds Android view trees for printed receipts: order tickets, gift receipts, gift card and
 * balance slips, batch reports, token requests and payment receipts, all sized to a fixed receipt
 * width in pixels. Each create method starts from a white vertical root from generateMainLayout,
 * fills it with text views and row layouts made by the shared helpers below, then calls
 * layoutAndMeasureView so the detached tree gets a final size at that width. Payment and token
 * receipts are delegated to a ReceiptData built through its Builder, and the result is kept in the
 * public receiptData field, which each such call replaces. The other receipt kinds are assembled
 * here, with the merchant's receipt properties and the caller's flags deciding which sections
 * appear. Text sizes come from fixed pixel constants with a per-call large-font switch, and
 * typefaces come from a FontManager built for the same width.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.orders.v3.DateTimeUtils;
import com.calvotro.common2.orders.v3.LineItemEntry;
import com.calvotro.common2.orders.v3.LineItemGroup;
import com.calvotro.common2.orders.v3.LineItemUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.printer.SignatureHelperV3;
import com.calvotro.common2.receipt.WebReceiptUrl;
import com.calvotro.common2.terminalparams.TerminalParamsSyncClient;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.regionalization.RegionalPaymentRules;
import com.calvotro.core.regionalization.RegionalRulesFactory;
import com.calvotro.engine.R;
import com.calvotro.engine.printer.PrintData;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.ReceiptProperties;
import com.calvotro.sdk.v3.device.Device;
import com.calvotro.sdk.v3.merchant.MerchantDevicesV2Connector;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.Batch;
import com.calvotro.sdk.v3.payments.BatchCardTotal;
import com.calvotro.sdk.v3.payments.BatchTotalStats;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.DeviceTotalStats;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.ServerTotalStats;
import com.calvotro.sdk.v3.payments.TokenRequest;
import com.calvotro.sdk.v3.payments.TxType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReceiptGenerator
{
  /**
   * Holds the ReceiptData from the most recent createPaymentView or createTokenRequestBasedView
   * call; each of those calls overwrites it, so it only describes the last receipt built by this
   * instance.
   */
  public ReceiptData receiptData = null;

  public static final int BITMAP_MAX_HEIGHT = 2048;
  public static final boolean FOOTER_QRCODE = false;
  /**
   * One unit of vertical space; createVerticalSpace multiplies its unit count by this, so two
   * units give a 30 pixel minimum height.
   */
  private static final int VERTICAL_SPACE_PX = 15;

  /**
   * Text sizes in pixels, because createTextView sets them with unit 0 (pixels). Each text helper
   * picks one of two steps: the smaller by default and the next size up when useLargeFont is true.
   */
  private static final float FONT_SIZE_XXS = 16.0F;
  private static final float FONT_SIZE_XS = 20.0F;
  private static final float FONT_SIZE_S = 28.0F;
  private static final float FONT_SIZE_M = 36.0F;
  private static final float FONT_SIZE_L = 44.0F;
  private static final float FONT_SIZE_XL = 52.0F;
  /**
   * Barcode width used by the three-argument constructor; it is handed on to BarcodeElement
   * together with the receipt width.
   */
  private static final int BARCODE_WIDTH_PERCENT_DEFAULT = 70;


  public Context mContext;
  public final ReceiptGenerationProvider mReceiptGenerationProvider;
  public final FontManager mFontManager;
  public final int barcodeWidthPercent;


  /**
   * Row widths in pixels, all fixed at construction. mReceiptWidth is the width every root layout
   * and layoutAndMeasureView call uses; the two minimum widths are fractions of it.
   */
  final int mReceiptWidth, mCountMinWidth, mPriceMinWidth;

  /**
   * Regional rules resolved once from the terminal parameters in the constructor and then returned
   * unchanged by getPaymentRules.
   */
  private RegionalPaymentRules paymentRules;

  /**
   * Delegates to the full constructor with the default barcode width percentage.
   */
  public ReceiptGenerator(Context context, ReceiptGenerationProvider receiptGenerationProvider, int receiptWidth) {
      this(context, receiptGenerationProvider, receiptWidth, BARCODE_WIDTH_PERCENT_DEFAULT);
  }

  public ReceiptGenerator(Context context,
                          ReceiptGenerationProvider receiptGenerationProvider,
                          int receiptWidth,
                          int barcodeWidthPercent)
  {
    this.mContext = context;
    this.mReceiptGenerationProvider = receiptGenerationProvider;
    // FontManager gets the same width, so font choice and layout both follow one page width.
    this.mFontManager = new FontManager(this.mContext, receiptWidth);
    this.mReceiptWidth = receiptWidth;
    this.barcodeWidthPercent = barcodeWidthPercent;
    // Column minimums scale with the page. With a 576 pixel receipt the count column is
    // (int)(0.086805556 * 576) = 50 pixels and the price column is (int)(0.305555556 * 576) = 176
    // pixels; the casts truncate toward zero.
    this.mCountMinWidth = (int)(0.086805556D * this.mReceiptWidth);
    this.mPriceMinWidth = (int)(0.305555556D * this.mReceiptWidth);

    // Terminal parameters are read during construction, so the regional payment rules reflect the
    // parameters present when this generator was created.
    TerminalParamsSyncClient terminalParamsSynClient = new TerminalParamsSyncClient(context);
    paymentRules = RegionalRulesFactory.newRegionalPaymentRules(terminalParamsSynClient.getTerminalParams());
  }

  public int getPageWidth()
  {
    return this.mReceiptWidth;
  }

  /**
   * Classifies the page width through WidthClass.valueOf, using the width given to the
   * constructor.
   */
  public WidthClass getWidthClass() {
      return WidthClass.valueOf(getPageWidth());
  }

  /**
   * Wraps a PaymentRequest in a PaymentRequestTransaction and builds its signature helper from the
   * request and flags, then uses the shared builder with no agreement text.
   */
  public View createPaymentView(Merchant merchant, Order order, PaymentRequest paymentRequest, String reason, String binName, int flags, List<String> footerUris)
  {
      SignatureHelperV3 sigHelperV3 = new SignatureHelperV3(merchant, paymentRequest, flags);

      return createPaymentView(merchant, order, new PaymentRequestTransaction(merchant, paymentRequest),
                              reason, binName, flags, null /* agreementString */, sigHelperV3, footerUris);
  }

  public View createPaymentView(Merchant merchant, int flags, String agreementString, PrintData printData)
  {
      AbstractTransaction abstractTx;
      // A payment response takes priority over a credit; when PrintData carries neither, the
      // receipt is built with a null transaction.
      if (printData.paymentResponse != null) abstractTx = new PaymentTransaction(merchant, printData.paymentResponse);
      else if (printData.credit != null) abstractTx = new CreditTransaction(merchant, printData.credit);
      else abstractTx = null;

      // The signature helper receives the order, payment response and credit directly, including
      // any that are null.
      SignatureHelperV3 sigHelperV3 = new SignatureHelperV3(merchant, printData.order,
              printData.paymentResponse, printData.credit, flags);

      return createPaymentView(merchant, printData.order, abstractTx, printData.reason, printData.binName, flags, agreementString, sigHelperV3, printData.footerUris);
  }

  /**
   * Shared path for both public payment overloads: collects every input into ReceiptData, stores
   * it in receiptData, lets its element produce the body view, and wraps that view in a root of
   * receipt width.
   */
  private View createPaymentView(Merchant merchant, Order order, AbstractTransaction abstractTx, String reason, String binName, int flags, String agreementString, SignatureHelperV3 sigHelperV3, List<String> footerUris)
 {
        LinearLayout layout = generateMainLayout();

        ReceiptData.Builder builder = new ReceiptData.Builder(this);
        receiptData = builder.order(order)
            .merchant(merchant)
            .abstractTransaction(abstractTx)
            .flags(flags)
            .signatureHelperV3(sigHelperV3)
            .binName(binName)
            .reason(reason)
            .footerUris(footerUris)
            .agreementString(agreementString)
            .build();

        View view = receiptData.getReceiptDataElement().generateView();

        layout.addView(view);

      // Measuring last fixes the final height of the wrapped content before the root is returned
      // to the caller.
      layoutAndMeasureView(layout, this.mReceiptWidth);
      return layout;
  }


  /**
   * Returns null whenever the merchant receipt logo setting is off, so callers must accept a
   * missing drawable. Otherwise each known card type maps to its own logo resource, and any other
   * type gets the default small logo.
   */
  public Drawable loadBrandImage(CardType cardType, String headAndLast) {
      Drawable localDrawable;

      if (mReceiptGenerationProvider.isPrintedMerchantReceiptLogoEnabled())
      {
          switch (cardType) {
              case MC:
                  localDrawable = this.mContext.getResources().getDrawable(R.drawable.logo_mastercard);
          break;
              case MAESTRO:
                  localDrawable = this.mContext.getResources().getDrawable(R.drawable.logo_maestro);
                  break;
              case DINERS_CLUB:
                  localDrawable = this.mContext.getResources().getDrawable(R.drawable.logo_diners);
                  break;
              case DISCOVER:
                  localDrawable = this.mContext.getResources().getDrawable(R.drawable.logo_discover);
                  break;
              case VISA:
                  localDrawable = this.mContext.getResources().getDrawable(R.drawable.logo_visa_azul);
                  break;
              // An OTHER card whose headAndLast text starts with "MC DEBIT" gets its own debit
              // logo; any other OTHER card falls through into default. headAndLast is only read
              // here, and it must be non-null when the card type is OTHER.
              case OTHER:
                  if (headAndLast.startsWith("MC DEBIT")) {
                      localDrawable = this.mContext.getResources().getDrawable(R.drawable.logo_mastercard_debit);
                      break;
                  }
              default:
                  localDrawable = this.mContext.getResources().getDrawable(R.drawable.first_data_logo_small);
          }
      } else {
          localDrawable = null;
      }

      return localDrawable;
  }

  /**
   * Builds a label followed by a web receipt address. The base address is read from the config
   * entry for the pretty URI, and WebReceiptUrl forms the path for the order, refund, credit or
   * payment.
   */
  public String getReceiptURL(Order order, AbstractTransaction abstractTx, boolean isRefund)
  {
      StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append(this.mContext.getString(R.string.L_engine__nOnline__));

    CloverConfig cloverConfig = CloverConfig.instance(this.mContext);
    String url = cloverConfig.get(C.uri.pretty).toString();

    WebReceiptUrl webReceiptUrl = new WebReceiptUrl(mContext, url);

    // Order of checks matters: with no transaction the order id is used and isRefund is ignored;
    // isRefund is tested before isCredit, so a refund link wins even for a credit transaction.
    if (abstractTx == null) {
          stringBuilder.append(webReceiptUrl.getOrder(order.getId()));
    } else if (isRefund) {
          stringBuilder.append(webReceiptUrl.getRefund(abstractTx.getId()));
    } else if (abstractTx.isCredit()) {
        stringBuilder.append(webReceiptUrl.getCredit(abstractTx.getId()));
    } else {
        stringBuilder.append(webReceiptUrl.getPayment(abstractTx.getId()));
    }

      return stringBuilder.toString();
  }

  /**
   * Unlike the other two-argument helpers, the small variant defaults to the larger step, 20
   * pixels rather than 16.
   */
  public TextView createTextViewSmall(CharSequence text, int gravity)
  {
      return createTextViewSmall(text, gravity, true);
  }

  public TextView createTextViewNormal(CharSequence text, int gravity)
  {
      return createTextViewNormal(text, gravity, false);
  }

  public TextView createTextViewItalic(String text, int gravity)
  {
      return createTextViewItalic(text, gravity, false);
  }

  public TextView createTextViewBold(String text, int gravity)
  {
      return createTextViewBold(text, gravity, false);
  }

  public TextView createTextViewTitle(String text, int gravity)
  {
      return createTextViewTitle(text, gravity, false);
  }

  public TextView createTextViewLarge(String text, int gravity)
  {
      return createTextViewLarge(text, gravity, false);
  }

  /**
   * Each helper pairs a typeface with a size step. For example, createTextViewNormal gives 28
   * pixels by default and 36 with useLargeFont, while createTextViewLarge gives 44 or 52 in the
   * bold receipt font.
   */
  public TextView createTextViewSmall(CharSequence text, int gravity, boolean useLargeFont)
  {
      return createTextView(mFontManager.getReceiptFont(), Typeface.NORMAL, useLargeFont ? FONT_SIZE_XS : FONT_SIZE_XXS, gravity, text);
  }

  public TextView createTextViewNormal(CharSequence text, int gravity, boolean useLargeFont)
  {
      return createTextView(mFontManager.getReceiptFont(), Typeface.NORMAL, useLargeFont ? FONT_SIZE_M : FONT_SIZE_S, gravity, text);
  }

  public TextView createTextViewItalic(String text, int gravity, boolean useLargeFont)
  {
      return createTextView(mFontManager.getReceiptFont(), Typeface.ITALIC, useLargeFont ? FONT_SIZE_M : FONT_SIZE_S, gravity, text);
  }

  public TextView createTextViewBold(String text, int gravity, boolean useLargeFont)
  {
      return createTextView(mFontManager.getReceiptFontBold(), Typeface.BOLD, useLargeFont ? FONT_SIZE_M : FONT_SIZE_S, gravity, text);
  }

  public TextView createTextViewTitle(String text, int gravity, boolean useLargeFont)
  {
      return createTextView(mFontManager.getReceiptFontBold(), Typeface.BOLD, useLargeFont ? FONT_SIZE_L : FONT_SIZE_M, gravity, text);
  }

  public TextView createTextViewMedium(String text, int gravity, boolean useLargeFont)
  {
    return createTextView(mFontManager.getReceiptFont(), Typeface.NORMAL, useLargeFont ? FONT_SIZE_L : FONT_SIZE_M, gravity, text);
  }

  public TextView createTextViewLarge(String text, int gravity, boolean useLargeFont)
  {
      return createTextView(mFontManager.getReceiptFontBold(), Typeface.BOLD, useLargeFont ? FONT_SIZE_XL : FONT_SIZE_L, gravity, text);
  }

  /**
   * Creates an empty spacer whose minimum height is units times VERTICAL_SPACE_PX; zero units
   * gives a spacer with no minimum height.
   */
  public View createVerticalSpace(int units)
  {
    View view = new View(mContext);
    view.setMinimumHeight(units * VERTICAL_SPACE_PX);
    return view;
  }

  /**
   * Common factory for every receipt text view, so all of them share black text, pixel sizing and
   * the same padding and antialias settings.
   */
  private TextView createTextView(Typeface typeface, int style, float textSize, int gravity, CharSequence text)
  {
      TextView localTextView = new TextView(mContext);
      localTextView.setText(text);
      localTextView.setGravity(gravity);
      localTextView.setTypeface(typeface, style);

      // Unit 0 means the size is in raw pixels, so text does not scale with screen density and
      // stays consistent with the pixel-based receipt width.
      localTextView.setTextSize(0, textSize);
      // Dropping font padding removes the extra space above and below each line, so stacked text
      // views sit closer together on the receipt.
      localTextView.setIncludeFontPadding(false);
      // With antialiasing off, glyph edges are drawn only in the text color, with no grey blended
      // pixels.
      localTextView.getPaint().setAntiAlias(false);
      localTextView.setTextColor(Color.BLACK);

      return localTextView;
  }

  //unused
  @Deprecated private void addTwoColumn(ViewGroup parent, View view, TextView textView, int minWidth)
  {
      parent.addView(createTwoColumn(view, textView, minWidth));
  }

  /**
   * The first view fills the remaining width at weight 1. The right-aligned text keeps at least
   * minWidth pixels.
   */
  public LinearLayout createTwoColumn(View view, TextView textView, int minWidth)
  {
      // Width -1 (match parent), height -2 (wrap content) and weight 1 let the first view take
      // whatever width the right-hand text leaves. Gravity 5 right-aligns that text inside its own
      // minimum width.
      LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
      textView.setMinimumWidth(minWidth);
      textView.setGravity(5);

      LinearLayout localLinearLayout = new LinearLayout(mContext);
      localLinearLayout.addView(view, localLayoutParams);
      localLinearLayout.addView(textView);

      return localLinearLayout;
  }

  /**
   * Horizontal row: count and price wrap their content but keep their minimum widths, and the item
   * view takes the remaining width with weight 1. For example, with a 576 pixel receipt and 50 and
   * 176 pixel minimums, the item column gets at most 350 pixels.
   */
  public void addThreeColumnItemReceipt(ViewGroup parent, TextView count, int countMinWidth, TextView item, TextView price, int priceMinWidth)
  {
      LinearLayout.LayoutParams localLayoutParamsContent = new LinearLayout.LayoutParams(-2, -2);
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
    count.setMinWidth(countMinWidth);
    price.setMinWidth(priceMinWidth);
    price.setGravity(5);

    LinearLayout localLinearLayout = new LinearLayout(mContext);
    localLinearLayout.setOrientation(0);
    localLinearLayout.addView(count, localLayoutParamsContent);
    localLinearLayout.addView(item, localLayoutParams);
    localLinearLayout.addView(price, localLayoutParamsContent);
    parent.addView(localLinearLayout);
  }

  /**
   * The parameter order differs from addThreeColumnItemReceipt. The second view gets the second
   * minimum width, and the third view takes all remaining width with weight 1. Both
   * createOrderView and createGiftView depend on this order.
   */
  private void addThreeColumnItemOrder(ViewGroup parent, TextView count, int countMinWidth, TextView item, int priceMinWidth, TextView price)
  {
      LinearLayout.LayoutParams localLayoutParamsContent = new LinearLayout.LayoutParams(-2, -2);
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
    count.setMinWidth(countMinWidth);
    item.setMinWidth(priceMinWidth);

    LinearLayout localLinearLayout = new LinearLayout(mContext);
    localLinearLayout.setOrientation(0);
    localLinearLayout.addView(count, localLayoutParamsContent);
    localLinearLayout.addView(item, localLayoutParamsContent);
    localLinearLayout.addView(price, localLayoutParams);
    parent.addView(localLinearLayout);
  }

  /**
   * The first view wraps its content above its minimum width. The two following views each have
   * weight 1, so they split the remaining width equally. The row is returned so the caller can
   * adjust it.
   */
  public View addThreeColumnTipReceipt(ViewGroup parent, TextView tip, int tipTextMinWidth, TextView text1, TextView text2)
  {
      LinearLayout.LayoutParams localLayoutParamsContent = new LinearLayout.LayoutParams(-2, -2);
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
    tip.setMinWidth(tipTextMinWidth);

      LinearLayout localLinearLayout = new LinearLayout(mContext);
    localLinearLayout.setOrientation(0);
    localLinearLayout.addView(tip, localLayoutParamsContent);
    localLinearLayout.addView(text1, localLayoutParams);
    localLinearLayout.addView(text2, localLayoutParams);
    parent.addView(localLinearLayout);

    return localLinearLayout;
  }

  /**
   * Gravity 3 puts the first column on the left, gravity 5 puts the last on the right, and the
   * count is centered. The outer columns have width 0 and weight 1, so they split evenly whatever
   * the wrap-content count column leaves.
   */
  public LinearLayout addThreeColumnBatch(ViewGroup parent, String header, String counts, String totals, boolean isBoldedText)
  {
      TextView typeView = isBoldedText ? createTextViewBold(header, 3) : createTextViewNormal(header, 3);
      TextView countsView = isBoldedText ? createTextViewBold(counts, Gravity.CENTER) : createTextViewNormal(counts, Gravity.CENTER);
      TextView totalsView = isBoldedText ? createTextViewBold(totals, 5) : createTextViewNormal(totals, 5);
    LinearLayout.LayoutParams localLayoutParamsContent = new LinearLayout.LayoutParams(0, -2, 1.0F);
    LinearLayout.LayoutParams localLayoutParamsCount = new LinearLayout.LayoutParams(-2, -2);
    LinearLayout.LayoutParams localLayoutParamsTotals = new LinearLayout.LayoutParams(0, -2, 1.0F);
    // The count column may use at most a third of the page, for example 192 of 576 pixels, so each
    // outer column keeps at least a third.
    countsView.setMaxWidth(this.mReceiptWidth / 3);

    LinearLayout localLinearLayout = new LinearLayout(mContext);
    localLinearLayout.addView(typeView, localLayoutParamsContent);
    localLinearLayout.addView(countsView, localLayoutParamsCount);
    localLinearLayout.addView(totalsView, localLayoutParamsTotals);
    parent.addView(localLinearLayout);

    return localLinearLayout;
  }

  /**
   * Both columns have width 0 and weight 1, so each gets exactly half the row; the left text is
   * left-aligned and the right text right-aligned.
   */
  public LinearLayout addTwoColumnBatch(ViewGroup parent, String countText, String totalText, boolean isBoldedText)
  {
      TextView count = isBoldedText ? createTextViewBold(countText, 3) : createTextViewNormal(countText, 3);
      TextView total = isBoldedText ? createTextViewBold(totalText, 5) : createTextViewNormal(totalText, 5);
      LinearLayout.LayoutParams content = new LinearLayout.LayoutParams(0, -2, 1.0F);
      LinearLayout.LayoutParams totals = new LinearLayout.LayoutParams(0, -2, 1.0F);

    LinearLayout layout = new LinearLayout(mContext);
    layout.addView(count, content);
    layout.addView(total, totals);

    parent.addView(layout);
    return layout;
  }

  public void addFourColumn(ViewGroup parent, TextView column1, TextView column2, TextView column3, TextView column4)
  {
      LinearLayout.LayoutParams localLayoutParamsContent = new LinearLayout.LayoutParams(-2, -2);
    // Each column gets a minimum of a quarter of the page, rounded down: a 577 pixel receipt gives
    // 144 pixels per column. The columns only wrap content, so longer text widens its column past
    // that minimum.
    int width = (int)Math.floor(mReceiptWidth / 4.0D);
      column1.setMinWidth(width);
      column2.setMinWidth(width);
      column3.setMinWidth(width);
      column4.setMinWidth(width);
    LinearLayout localLinearLayout = new LinearLayout(mContext);
    localLinearLayout.setOrientation(0);
    localLinearLayout.addView(column1, localLayoutParamsContent);
    localLinearLayout.addView(column2, localLayoutParamsContent);
    localLinearLayout.addView(column3, localLayoutParamsContent);
    localLinearLayout.addView(column4, localLayoutParamsContent);
    parent.addView(localLinearLayout);
  }

  /**
   * Measures with the exact receipt width and an unspecified height, so the tree grows as tall as
   * its content. It is then laid out at the origin with its measured size, which gives the
   * detached view real bounds before it is drawn.
   */
  public static void layoutAndMeasureView(View view, int width)
  {
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(-2, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    view.requestLayout();
  }

  /**
   * Counts the distinct non-empty bin names across the order's line items; items with a null or
   * empty bin name are not counted, and repeated names count once.
   */
  private int getBinCount(Order order) {
    Set binNames = new HashSet();

    for (LineItem lineItem : order.getLineItems()) {
      if (!TextUtils.isEmpty(lineItem.getBinName())) {
          binNames.add(lineItem.getBinName());
      }
    }

    return binNames.size();
  }

  /**
   * Builds the order ticket. It has a title block, server, dates and an optional note, then one
   * row per item and modifier or note lines, then the order id, optional customer info, and test
   * and reprint banners. A large-font setting in the receipt properties switches every text to the
   * larger step and removes all separator lines.
   */
  public View createOrderView(Merchant merchant, Order order, List<String> printItemIds, int flags) {
      ReceiptProperties receiptProps = merchant.getReceiptProperties();
      boolean useLargeFont = receiptProps.largeFontKitchenPrinter();

      // Title and order type are joined with a newline only when both exist, and a trailing
      // newline is added whenever either exists. With neither, the string stays empty and the
      // large title view is skipped.
      String orderNameReceipt = "";
      if (order.isNotNullTitle()) {
          orderNameReceipt = orderNameReceipt + this.mContext.getString(R.string.receipt_order_title_label, order.getTitle());
      }

      if (order.isNotNullOrderType()) {
          orderNameReceipt = orderNameReceipt + (orderNameReceipt.isEmpty() ? "" : "\n") + order.getOrderType().getLabel();
      }

      if (!orderNameReceipt.isEmpty()) orderNameReceipt += "\n";

      String testModeString = (order.getTestMode() == Boolean.TRUE) ? this.mContext.getString(R.string.L_engine__n____TEST_TRANSACTION_____n) : null;
      String employeeName = null;

      // The employee name comes from the merchant's employee list, not from the order, so an
      // employee id unknown to the merchant leaves the server line out.
      if (order.isNotNullEmployee()) {
          Employee serverEmployee = merchant.getEmployee(order.getEmployee().getId());

          if (serverEmployee != null) employeeName = serverEmployee.getDisplayName();
      }

      String orderIdString = mContext.getString(R.string.order_id, order.getId());
      String orderNote = order.getNote();

      StringBuilder horizontalSpace = new StringBuilder();
    // The blank lines at the top come from ReceiptGeneratorUtils.extraWhitespace. The view is
    // added even when the count is zero, in which case it holds empty text.
    for (int i = 0; i < ReceiptGeneratorUtils.extraWhitespace(merchant); i++) {
        horizontalSpace.append('\n');
    }

      LinearLayout layout = generateMainLayout();
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);

      layout.addView(createTextViewMedium(horizontalSpace.toString(), Gravity.CENTER, useLargeFont), params);

      if (!TextUtils.isEmpty(orderNameReceipt)) {
          TextView orderNumberTextView = this.createTextViewLarge(orderNameReceipt, Gravity.CENTER, useLargeFont);

      orderNumberTextView.setId(R.id.order_receipt_order_number);

          layout.addView(orderNumberTextView, params);
      }

      if (!TextUtils.isEmpty(employeeName)) {
          layout.addView(createTextViewNormal(this.mContext.getString(R.string.L_engine_Server__) + employeeName, 3, useLargeFont), params);
      }

      TextView orderDateTextView = createTextViewNormal(OrderUtils.printerDateString(order), Gravity.LEFT, useLargeFont);
      orderDateTextView.setId(R.id.order_receipt_date);

      layout.addView(orderDateTextView, params);
      layout.addView(createVerticalSpace(1));
      // Two timestamps follow: the current time as the print time, and the queue time reported by
      // the provider.
      layout.addView(createTextViewNormal(
          this.mContext.getString(R.string.receipt_printed, new Object[]{ DateTimeUtils.formatPrinterTime(this.mContext, new Date(System.currentTimeMillis())) }),
          Gravity.LEFT,
          useLargeFont),
        params);

      layout.addView(createTextViewNormal(
          this.mContext.getString(R.string.receipt_queued, new Object[] { DateTimeUtils.formatPrinterTime(this.mContext, new Date(this.mReceiptGenerationProvider.getQueueTime())) }),
          Gravity.LEFT,
          useLargeFont),
        params);

      layout.addView(createVerticalSpace(1));

      if (receiptProps.isIncludeOrderNoteOnOrderReceipt() && !TextUtils.isEmpty(orderNote)) {
          TextView orderNote_textView = createTextViewMedium(orderNote + "\n", Gravity.LEFT, useLargeFont);
      orderNote_textView.setId(R.id.order_receipt_order_note);

          layout.addView(orderNote_textView, params);
      }

      // Separator lines appear only at the normal font size; with large font, neither this top
      // separator nor the separator after each entry is added.
      if (!useLargeFont) {
          layout.addView(createTextViewMedium(this.mContext.getString(R.string.receipt_line_items_separator), Gravity.CENTER,useLargeFont), params);
      }

      boolean allowsAlternateInventoryNames = merchant.isAllowsAlternateInventoryNames();

      List<LineItem> lineItems;

      // A non-empty id list restricts the ticket to the matching line items in order order; a null
      // or empty list prints every line item.
      if ((printItemIds != null) && (printItemIds.size() != 0)) {
          lineItems = new ArrayList();

          for (LineItem item : order.getLineItems()) {
              if ((printItemIds != null) && (printItemIds.contains(item.getId()))) {
                  lineItems.add(item);
              }
          }
      } else {
          lineItems = order.getLineItems();
      }

      // Items are grouped when the merchant groups line items, and the groups are then flattened
      // into a sequence of bin headers and group entries.
      List<LineItemGroup> lineItemGroups = LineItemUtils.getGroupedLineItems(merchant.isGroupLineItems(), lineItems);
      List<LineItemEntry> lineItemEntries = LineItemEntry.convertLineItemGroups(lineItemGroups);

      List<Object> theItems = new ArrayList<Object>();

      // theItems mixes two kinds: bin entries, which become headings, and string lists for each
      // item row. In a row list, index 0 is the reprint prefix or empty, index 1 is the quantity
      // or empty, index 2 is the kitchen name, and any further entries are the modifier text and
      // the note.
      for (LineItemEntry lineItemEntry : lineItemEntries) {

          if ((lineItemEntry instanceof LineItemEntry.LineItemBinEntry)) {
              theItems.add(lineItemEntry);
            } else if ((lineItemEntry instanceof LineItemEntry.LineItemGroupEntry)) {
                LineItemGroup lineItemGroup = ((LineItemEntry.LineItemGroupEntry)lineItemEntry).getLineItemGroup();

                // Refunded groups produce no row at all.
                if (!lineItemGroup.isRefunded()) {
                    ArrayList localArrayList2 = new ArrayList();

                    // The reprint prefix marks an item already printed once, judged by the group's
                    // representative line item.
                    if (lineItemGroup.aLineItem().getPrinted()) {
                        localArrayList2.add(this.mContext.getString(R.string.receipt_order_reprint_prefix));
                    } else {
                        localArrayList2.add("");
                    }

                    if (merchant.getReceiptProperties().isOrderReceiptGroupItems()) {
                        localArrayList2.add(lineItemGroup.qtyString());
                    } else {
                        localArrayList2.add("");
                    }

                    // When a unit price string exists, the unit description without price goes on
                    // a second line under the name.
                    if (lineItemGroup.formattedUnitString(merchant.getJavaCurrency()) != null) {
                        localArrayList2.add(ReceiptGeneratorUtils.kitchenNameString(lineItemGroup.aLineItem(), allowsAlternateInventoryNames) + "\n" + lineItemGroup.formattedUnitNoPriceString());
                    } else {
                        localArrayList2.add(ReceiptGeneratorUtils.kitchenNameString(lineItemGroup.aLineItem(), allowsAlternateInventoryNames));
                    }

                    String modifierString = ReceiptGeneratorUtils.getModifiersStringForLineItem(this.mContext, merchant, lineItemGroup);

                    if (!modifierString.isEmpty()) {
                        localArrayList2.add(modifierString);
                    }

                    if (lineItemGroup.note() != null) {
                        localArrayList2.add(lineItemGroup.note());
                    }

                    // With grouping, one row shows the quantity. Without it, the same list object
                    // is added qty times, so a group of 3 prints three identical rows with an
                    // empty quantity column.
                    if (merchant.getReceiptProperties().isOrderReceiptGroupItems()) {
                        theItems.add(localArrayList2);
                    } else {
                        for (int j = 0; j < lineItemGroup.qty(); j++) {
                            theItems.add(localArrayList2);
                        }
                    }
                }
            }
            }

      for (Object theItem : theItems) {

          if ((theItem instanceof LineItemEntry.LineItemBinEntry)) {
              LineItemEntry.LineItemBinEntry lineItemBinEntry = (LineItemEntry.LineItemBinEntry)theItem;
              // the default bin gets neither a heading nor a separator
              if (lineItemBinEntry.isDefault()) continue;
              layout.addView(createTextViewBold("\n" + lineItemBinEntry.getBinName(), 3, useLargeFont));
          } else if ((theItem instanceof List)) {
              List<String> localArrayList = (List)theItem;

              // The view names do not match their contents: the first holds the reprint prefix,
              // the second the quantity, and the third the kitchen name. That third view takes the
              // remaining width.
              TextView nameOfBinColumn = createTextViewMedium(localArrayList.get(0), 3, useLargeFont);
              TextView numOfItemColumn = createTextViewMedium(localArrayList.get(1), 3, useLargeFont);
              TextView itemNameColum = createTextViewMedium(localArrayList.get(2), 3, useLargeFont);

              // The quantity column keeps at least 50 pixels when grouping shows a count, and at
              // least 1 pixel when the column is always empty.
              if (merchant.getReceiptProperties().isOrderReceiptGroupItems()) {
                  addThreeColumnItemOrder(layout, nameOfBinColumn, 50, numOfItemColumn, 50, itemNameColum);
              } else {
                  addThreeColumnItemOrder(layout, nameOfBinColumn, 50, numOfItemColumn, 1, itemNameColum);
              }

            // Entries after index 2 (modifiers, then note) are printed on their own full-width
            // lines with gravity 5, so they are right-aligned under the item.
            int size = localArrayList.size();
            if (size > 3) {
              for (int k = 3; k < size; k++) {
                  String itemName = localArrayList.get(k).toString();
                  TextView localTextView = createTextViewMedium(itemName, 5, useLargeFont);
                  layout.addView(localTextView, params);
              }
            }
          }
          // The separator follows every entry that reaches this point, bin headings included.
          if (!useLargeFont) {
              layout.addView(createTextViewMedium(this.mContext.getString(R.string.receipt_line_items_separator), Gravity.CENTER, useLargeFont), params);
          }
      }

      layout.addView(createTextViewNormal("\n" + orderIdString, 3, useLargeFont), params);

      // Customer details need three things: the order has customers, the receipt properties allow
      // it, and the provider allows personal data.
      if ((order.isNotEmptyCustomers()) && (receiptProps.isIncludeCustomerInfoOnOrder()) &&
              (mReceiptGenerationProvider.isAllowPersonalDataOnReceipt(null))) {
          String infoString = ReceiptGeneratorUtils.getCustomerInfoString(this.mContext, OrderUtils.getCustomer(order));
          TextView customerInfoTitleTextView = createTextViewBold("\n" + this.mContext.getString(R.string.receipt_customer_info), 3, useLargeFont);
          customerInfoTitleTextView.setId(R.id.order_receipt_customer_info_header);
          layout.addView(customerInfoTitleTextView, params);
          layout.addView(createTextViewNormal(infoString, 3, useLargeFont), params);
      }

      // Three blank lines pad the end of the ticket before any banners.
      layout.addView(createTextViewMedium("\n\n\n", Gravity.CENTER, useLargeFont), params);

      if (testModeString != null) {
          layout.addView(createTextViewLarge(testModeString, Gravity.CENTER, useLargeFont), params);
      }

      // Bit 0 of flags marks a reprint and adds the reprint banner at the end.
      if ((flags & 0x1) == 1) {
          TextView localTextView = createTextViewTitle(this.mContext.getString(R.string.L_engine_____REPRINT____), Gravity.CENTER, useLargeFont);
          localTextView.setId(R.id.order_receipt_reprint_message);
          layout.addView(localTextView, params);
      }

      layoutAndMeasureView(layout, this.mReceiptWidth);
      return layout;
  }

  /**
   * Builds a gift receipt: merchant header, headline, date and title, then each non-refunded item
   * with its quantity and name but an empty price column, then the order id, footer, optional
   * barcode, and banners. Unlike the order ticket, every bin name is printed, including the
   * default bin.
   */
  public View createGiftView(Merchant merchant, Order order, int flags) {
      ReceiptProperties receiptProperties = merchant.getReceiptProperties();
      LinearLayout layout = generateMainLayout();
      LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(-1, -2);

      String testMode = null;
      if ((order != null) && (Boolean.TRUE.equals(order.getTestMode()))) {
          testMode = this.mContext.getString(R.string.L_engine__n____TEST_TRANSACTION_____n);
      }

      String headline = receiptProperties.getStoreHeadline();
      // The date string is padded with a newline before and after it, which separates the date
      // from the headline and the title.
      String date = "\n" + OrderUtils.printerDateString(order) + "\n";
      String title = this.mContext.getString(R.string.L_engine__n____GIFT_RECEIPT_____n);

      List<LineItemGroup> lineItemGroups = LineItemUtils.getGroupedLineItems(merchant.isGroupLineItems(), order.getLineItems());
      List<LineItemEntry> lineItemEntries = LineItemEntry.convertLineItemGroups(lineItemGroups);
      List rows = new ArrayList();

      for (LineItemEntry lineItemEntry : lineItemEntries) {

          if ((lineItemEntry instanceof LineItemEntry.LineItemBinEntry)) {
              rows.add((LineItemEntry.LineItemBinEntry) lineItemEntry);
          }

          if ((lineItemEntry instanceof LineItemEntry.LineItemGroupEntry)) {

              LineItemGroup lineItemGroup = ((LineItemEntry.LineItemGroupEntry)lineItemEntry).getLineItemGroup();
              if (!lineItemGroup.isRefunded()) {

                  // Row layout: index 0 is the quantity, index 1 is the name (plus a unit line
                  // when one exists), index 2 is deliberately empty so no price prints, and the
                  // remaining entries are modifier names.
                  List rowOfStrings = new ArrayList();
                  rowOfStrings.add(lineItemGroup.qtyString());

                  if (lineItemGroup.formattedUnitString(merchant.getJavaCurrency()) != null) {
                      rowOfStrings.add(lineItemGroup.nameString() + "\n" + lineItemGroup.formattedUnitNoPriceString());
                  } else {
                      rowOfStrings.add(lineItemGroup.nameString());
                  }

                  rowOfStrings.add("");

                  for (Modification modification : lineItemGroup.modifications()) {
                      rowOfStrings.add(modification.getName());
                  }

                  rows.add(rowOfStrings);
              }
          }
      }

      String footer1 = "\n" + this.mContext.getString(R.string.order_id, order.getId());

      // When an order is present, the merchant's custom footer is passed through Footer.substitute
      // with that order; an empty result skips the footer and its spacer.
      String storeFooter = order != null ?
              new Footer(order).substitute(receiptProperties.getCustomFooter()) :
              receiptProperties.getCustomFooter();

      layout.addView(new ReceiptHeaderElement(this.mContext, merchant, this).generateView());
      layout.addView(createTextViewNormal(headline, 3), params);
      layout.addView(createTextViewNormal(date, 3), params);
      // Gravity 17 centers the title horizontally and vertically; the same value centers the test
      // and reprint banners below.
      layout.addView(createTextViewBold(title, 17), params);

      for (Object row : rows) {
          if ((row instanceof LineItemEntry.LineItemBinEntry)) {
              layout.addView(createTextViewNormal(((LineItemEntry.LineItemBinEntry)row).getBinName(), 3), params);
          } else if ((row instanceof List)) {

            List<String> printRow = (List)row;

              TextView column0 = createTextViewNormal(printRow.get(0), Gravity.LEFT);
              TextView column1 = createTextViewNormal(printRow.get(1), Gravity.LEFT);
              TextView column2 = createTextViewNormal(printRow.get(2), Gravity.RIGHT);

            // Quantity keeps at least 50 pixels and the name at least 350, and the empty third
            // column fills the rest of the row.
            addThreeColumnItemOrder(layout, column0, 50, column1, 350, column2);

            int size = printRow.size();
            if (size > 3) {
              for (int k = 3; k < size; k++) {
                  String suffix = "";
                  // Only the last modifier line gets a trailing newline, which leaves a blank gap
                  // before the next item.
                  if (k == size - 1) suffix = "\n";
                  String itemName = printRow.get(k).toString();
                  CharSequence processedItemName = itemName + suffix;
                  TextView localTextView = createTextViewNormal(processedItemName, Gravity.RIGHT);
                  layout.addView(localTextView, params);
              }
            }
          }
      }

      layout.addView(createTextViewNormal(footer1, Gravity.LEFT), params);

      if (!TextUtils.isEmpty(storeFooter)) {
          layout.addView(createVerticalSpace(1));
          layout.addView(createTextViewNormal(storeFooter, Gravity.LEFT), params);
      }

      //Adding barcode
      if (receiptProperties.isIncludeBarcodeOnCustomerReceipt()) {

        layout.addView(createVerticalSpace(1));
          // The barcode and payment id are both built from the order alone; the payment argument
          // is null because a gift receipt has no payment.
          BarcodeElement barcodeElement = new BarcodeElement(this.mContext, merchant, this, order, null, this.mReceiptWidth, this.barcodeWidthPercent);
          layout.addView(barcodeElement.generateView());

          PaymentIdElement paymentIdElement = new PaymentIdElement(this.mContext, merchant, this, order, null);
        layout.addView(paymentIdElement.generateView());
      }

      if (testMode != null) {
          layout.addView(createTextViewBold(testMode, 17), params);
      }

      // As on the order ticket, bit 0 of flags adds the reprint banner.
      if ((flags & 0x1) == 1) {
          layout.addView(createTextViewBold(this.mContext.getString(R.string.L_engine_____REPRINT____), 17), params);
      }

      layoutAndMeasureView(layout, this.mReceiptWidth);

      return layout;
  }

  /**
   * Fills the shared balance or gift card slip from a gift card response: the account is masked
   * except for its last four characters, and the response supplies the balances, request amount,
   * transaction id and auth code.
   */
  public View createGiftCardView(Merchant merchant, GiftCardResponse giftCardResponse, int flags)
  {
      TxType txType = giftCardResponse.getTxType();
      String acctString = hideAccountNumberExLast4(giftCardResponse.getAccountNumber());
      String txTypeString = this.mContext.getString(R.string.L_engine__n____GIFT_CARD_RECEIPT_____n);
      Long begBal = giftCardResponse.getBegBal();
      Long endBal = giftCardResponse.getEndBal();
      Long requestAmount = giftCardResponse.getRequestAmount();
      String refId = giftCardResponse.getTransactionId();
      String authId = giftCardResponse.getAuthCode();

      return createBalanceInquiryOrGiftCardView(merchant, this.mContext.getString(R.string.fd_gift_card), txType, acctString, txTypeString, begBal, endBal, requestAmount, refId, authId, flags);
  }

  /**
   * A balance check passes GETBALANCE with null starting balance and request amount; the shared
   * builder reads neither of those for that type, so the nulls are never unboxed.
   */
  public View createBalanceInquiryView(Merchant merchant, Payment payment, int flags) {
      CardTransaction cardTx = payment.getCardTransaction();
      CardType cardType = cardTx.getCardType();
      String last4 = cardTx.getLast4();
      // The masked prefix is always twelve X characters, whatever the real card length, followed
      // by the last four digits.
      String acctString = "XXXXXXXXXXXX" + last4;
      String txTypeString = this.mContext.getString(R.string.L_engine__n____CHECK_BALANCE_____n);
      Long endBal = cardTx.getEndBalance();
      String refId = cardTx.getTransactionNo();
      String authId = cardTx.getAuthCode();

      return createBalanceInquiryOrGiftCardView(merchant, cardType.toString(), TxType.GETBALANCE, acctString, txTypeString, null, endBal, null, refId, authId, flags);
  }

  /**
   * Token request receipts go through ReceiptData like payment receipts, with no order or
   * transaction. This call also replaces the receiptData field.
   */
  public View createTokenRequestBasedView(Merchant merchant, TokenRequest tokenRequest, int flags, String reason)
    {
        LinearLayout layout = generateMainLayout();

        ReceiptData.Builder builder = new ReceiptData.Builder(this);
        receiptData = builder.merchant(merchant)
                .flags(flags)
                .reason(reason)
                .tokeRequest(tokenRequest)
                .build();

        layout.addView(receiptData.getReceiptDataElement().generateTokenRequestBasedView());

        layoutAndMeasureView(layout, this.mReceiptWidth);

        return layout;
    }


  /**
   * Shared body for gift card and balance slips: header, headline, title, cashier, current time,
   * the type headline, masked account, optional amount, balances, reference, auth and masked MID
   * lines, then a customer footer. The active employee must exist, because its display name is
   * read.
   */
  public View createBalanceInquiryOrGiftCardView(Merchant merchant,
                                                 String cardTypeString,
                                                 TxType txType,
                                                 String acctString,
                                                 String txTypeString,
                                                 Long begBal,
                                                 Long endBal,
                                                 Long requestAmount,
                                                 String refId,
                                                 String authId,
                                                 int flags)
  {
      ReceiptProperties receiptProperties = merchant.getReceiptProperties();
      LinearLayout layout = generateMainLayout();
      LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(-1, -2);
      String balBox;
      // LOAD prints as RELOAD and GETBALANCE as BALANCE; any other type prints its enum name in
      // upper case after the card type string.
      String headline = cardTypeString + " " + (txType == TxType.LOAD ? "RELOAD" : txType == TxType.GETBALANCE ? "BALANCE" : txType.name().toUpperCase());
      String headline2 = receiptProperties.getStoreHeadline();
      String footer;

      // A balance check shows only the ending balance; every other type needs both begBal and
      // endBal to be non-null, since both are unboxed here.
      if (txType == TxType.GETBALANCE) {
          balBox = "BALANCE " + formatBalance(endBal.longValue()) + "\n";
      } else {
          balBox = "BEG BALANCE " + formatBalance(begBal.longValue()) + "\n";
          balBox = balBox + "NEW BALANCE " + formatBalance(endBal.longValue()) + "\n";
      }

      footer = this.mContext.getString(R.string.printerQueueTypeCustomer) + "\n";

      String amount = "";
        // Amounts are left out for GETBALANCE and CASHOUT, so requestAmount may be null only for
        // those types.
        if ((txType == TxType.GETBALANCE) || (txType == TxType.CASHOUT)) {
            // no amount line for balance inquiries and cash-outs
        }
        else if ((txType == TxType.REDEMPTION) && (requestAmount > begBal)) {

            // A redemption asking for more than the starting balance prints what was actually
            // taken, begBal minus endBal. For example, a begBal of 500, a request of 800 and an
            // endBal of 0 print AMOUNT as 5.00 in the default currency format.
            amount = amount + "AMOUNT " + formatBalance(begBal.longValue() - endBal.longValue()) + "\n";

        }
        else {

            // All remaining types print the requested amount itself.
            amount = amount + "AMOUNT " + formatBalance(requestAmount.longValue()) + "\n";
        }

      layout.addView(new ReceiptHeaderElement(this.mContext, merchant, this).generateView());
      layout.addView(createTextViewNormal(headline2, 3), params);
      layout.addView(createTextViewBold(txTypeString, 17), params);
      layout.addView(createTextViewNormal(this.mContext.getString(R.string.cashier_name, new Object[] { merchant.getActiveEmployee().getDisplayName() }), 3), params);
      layout.addView(createTextViewNormal(DateTimeUtils.formatPrinterDateTime(this.mContext, new Date(System.currentTimeMillis())) + "\n", 3), params);
      layout.addView(createTextViewBold(headline, 3), params);
      layout.addView(createTextViewNormal(acctString + "\n", 3), params);

      if (!TextUtils.isEmpty(amount)) {
          layout.addView(createTextViewNormal(amount, 3), params);
      }

      layout.addView(createTextViewNormal(balBox, 3), params);

      // A null masked MID prints as an empty value, not as the text null.
      String mid = ReceiptGeneratorUtils.getMaskedMid(merchant);

      if (mid == null) {
          mid = "";
      }

      // Reference and auth numbers share one line separated by a bar, with the MID on the next
      // line.
      layout.addView(createTextViewNormal(this.mContext.getString(R.string.ref_number, new Object[] { refId }) + " | " + this.mContext.getString(R.string.auth_number, new Object[] { authId }) + "\n" + this.mContext.getString(R.string.MID_string, new Object[] { mid }) + "\n", 3), params);
      layout.addView(createTextViewBold(footer, 17), params);

      layoutAndMeasureView(layout, this.mReceiptWidth);
      return layout;
  }

  /**
   * Builds a batch report whose sections depend on flag. The value 18 prints batch totals, 19 card
   * type totals, 21 server or employee totals, 24 device totals and 25 device card type totals.
   * The value 20 prints all of them, in that order, each later title starting with a newline. The
   * merchant header and batch creation time always come first.
   */
  public View createBatchView(Merchant merchant, Batch batch, int flag)
  {
      StringBuilder sb2 = new StringBuilder();

      LinearLayout layout = generateMainLayout();
      LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(-1, -2);
      layout.addView(new ReceiptHeaderElement(this.mContext, merchant, this).generateView());

      // The creation time line is only added when the batch has a created time.
      if (batch.getCreatedTime() != null) {
          String createdTime = DateTimeUtils.formatPrinterDateTime(this.mContext, new Date(batch.getCreatedTime().longValue()));
          String combineString = "\n" + createdTime + "\n" ;
          layout.addView(createTextViewNormal(combineString, 3));
      }

      Currency currency = merchant.getJavaCurrency();

      BatchTotalStats batchTotals = batch.getBatchDetails().getBatchTotals();
      // True when gift card loads and cash-outs together have a count above zero. For example, 0
      // loads and 2 cash-outs make it true, so a loads row with count 0 still prints next to the
      // cash-outs row.
      boolean hasGiftCardLoadsOrCashOuts = (batchTotals.hasGiftCardLoads() ? batchTotals.getGiftCardLoads().getCount().longValue() : 0) + (batchTotals.hasGiftCardCashOuts() ? batchTotals.getGiftCardCashOuts().getCount().longValue() : 0) > 0L;

      // The batch totals section reads sales, refunds, net and tips unconditionally, so those must
      // be present; tax and gift card rows are optional.
      if ((flag == 18) || (flag == 20)) {
          String titleString = mContext.getString(R.string.batch_total) + "\n";
          String footer = this.mContext.getString(R.string.type);
          String header = this.mContext.getString(R.string.count);
          String header2 = this.mContext.getString(R.string.total);
          layout.addView(createTextViewBold(titleString, 17), params);
          addThreeColumnBatch(layout, footer, header, header2, true);
          LinearLayout salesRow = addThreeColumnBatch(layout, this.mContext.getString(R.string.sales), batchTotals.getSales().getCount().toString(),
                  CurrencyUtils.longToAmountString(currency, batchTotals.getSales().getTotal().longValue()), false);
          // The sales row gets an id so it can be found later, and every data row gets 10 pixels
          // of top padding to space it from the row above.
          salesRow.setPadding(0, 10, 0, 0);
          salesRow.setId(R.id.receipt_batch_sales_total);
          addThreeColumnBatch(layout, this.mContext.getString(R.string.refunds), batchTotals.getRefunds().getCount().toString(),
                  CurrencyUtils.longToAmountString(currency, batchTotals.getRefunds().getTotal().longValue()), false).setPadding(0, 10, 0, 0);
          addThreeColumnBatch(layout, this.mContext.getString(R.string.net), batchTotals.getNet().getCount().toString(),
                  CurrencyUtils.longToAmountString(currency, batchTotals.getNet().getTotal().longValue()), true).setPadding(0, 10, 0, 0);

          if (batchTotals.getTax() != null) {
              addThreeColumnBatch(layout, this.mContext.getString(R.string.tax), batchTotals.getTax().getCount().toString(),
                      CurrencyUtils.longToAmountString(currency, batchTotals.getTax().getTotal().longValue()), false).setPadding(0, 10, 0, 0);
          }

          addThreeColumnBatch(layout, this.mContext.getString(R.string.tips), batchTotals.getTips().getCount().toString(),
                  CurrencyUtils.longToAmountString(currency, batchTotals.getTips().getTotal().longValue()), false).setPadding(0, 10, 0, 0);

          if ((batchTotals.hasGiftCardLoads()) && (hasGiftCardLoadsOrCashOuts)) {
              addThreeColumnBatch(layout, this.mContext.getString(R.string.gift_loads), batchTotals.getGiftCardLoads().getCount().toString(),
                      CurrencyUtils.longToAmountString(currency, batchTotals.getGiftCardLoads().getTotal().longValue()), false).setPadding(0, 10, 0, 0);
          }

          if ((batchTotals.hasGiftCardCashOuts()) && (hasGiftCardLoadsOrCashOuts)) {
              addThreeColumnBatch(layout, this.mContext.getString(R.string.gift_outs), batchTotals.getGiftCardCashOuts().getCount().toString(),
                      CurrencyUtils.longToAmountString(currency, batchTotals.getGiftCardCashOuts().getTotal().longValue()), false).setPadding(0, 10, 0, 0);
          }
      }

      // One row per card total, in the order the batch details list them.
      if ((flag == 19) || (flag == 20)) {
          String header = this.mContext.getString(R.string.card_type_total) + "\n";

          if (flag == 20) {
              header = "\n" + header;
          }

          layout.addView(createTextViewBold(header, 17), params);

          String footer = this.mContext.getString(R.string.type);
          header = this.mContext.getString(R.string.count);
          String header2 = this.mContext.getString(R.string.total);

          addThreeColumnBatch(layout, footer, header, header2, true);

          for (BatchCardTotal batchCardTotal : batch.getBatchDetails().getCardTotals()) {
              header2 = batchCardTotal.getCardType().toString();
              String leftPart = batchCardTotal.getCount().toString();
              String rightPart = CurrencyUtils.longToAmountString(currency, batchCardTotal.getTotal().longValue());
              addThreeColumnBatch(layout, header2, leftPart, rightPart, false).setPadding(0, 10, 0, 0);
          }
      }

      String employeeTotalsTitle;

      // When device totals exist, the section title changes from server totals to employee totals;
      // the rows are still built from the server totals list.
      boolean isDeviceTotalsSet = batch.getBatchDetails().isNotNullDeviceTotals();

      if ((flag == 21) || (flag == 20)) {
          employeeTotalsTitle = this.mContext.getString(R.string.server_totals) + "\n";

          if (isDeviceTotalsSet) {
              employeeTotalsTitle = this.mContext.getString(R.string.employee_totals) + "\n";
          }

          if (flag == 20) {
              employeeTotalsTitle = "\n" + employeeTotalsTitle;
          }

          layout.addView(createTextViewBold(employeeTotalsTitle, 17), params);

          List<ServerTotalStats> serverTotals = batch.getBatchDetails().getServerTotals();

          for (int i = 0; i < serverTotals.size(); i++) {
              String avoidBadIncrement = "";

              // Every employee heading except the first starts with a newline, separating one
              // employee's block from the previous one.
              if (i == 0) {
                  avoidBadIncrement = "";
              } else {
                  avoidBadIncrement = "\n";
              }

              ServerTotalStats serverTotalStats = serverTotals.get(i);

              // The name from the totals entry is preferred; otherwise the merchant's employee
              // with that id is used, and when neither is found the heading holds only the newline
              // or nothing.
              if (!TextUtils.isEmpty(serverTotalStats.getEmployeeName())) {
                  avoidBadIncrement = avoidBadIncrement + serverTotalStats.getEmployeeName();
              } else {
                Employee employee = merchant.getEmployee(serverTotalStats.getEmployeeId());
                if (employee != null) {
                    avoidBadIncrement = avoidBadIncrement + employee.getDisplayName();
                }
              }

              layout.addView(createTextViewBold(avoidBadIncrement, 3), params);

              String header = this.mContext.getString(R.string.type);
              String header2 = this.mContext.getString(R.string.count);
              String total = this.mContext.getString(R.string.total);

              addThreeColumnBatch(layout, header, header2, total, true).setPadding(0, 10, 0, 0);

              header = this.mContext.getString(R.string.sales);
              header2 = serverTotalStats.getSales().getCount().toString();
              total = CurrencyUtils.longToAmountString(currency, serverTotalStats.getSales().getTotal().longValue());
              addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);

              header = this.mContext.getString(R.string.refunds);
              header2 = serverTotalStats.getRefunds().getCount().toString();
              total = CurrencyUtils.longToAmountString(currency, serverTotalStats.getRefunds().getTotal().longValue());
              addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);

              header = this.mContext.getString(R.string.net);
              header2 = serverTotalStats.getNet().getCount().toString();
              total = CurrencyUtils.longToAmountString(currency, serverTotalStats.getNet().getTotal().longValue());
              addThreeColumnBatch(layout, header, header2, total, true).setPadding(0, 10, 0, 0);

              if (serverTotalStats.getTax() != null) {
                  header = this.mContext.getString(R.string.tax);
                  header2 = serverTotalStats.getTax().getCount().toString();
                  total = CurrencyUtils.longToAmountString(currency, serverTotalStats.getTax().getTotal().longValue());
                  addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);
              }

              header = this.mContext.getString(R.string.tips);
              header2 = serverTotalStats.getTips().getCount().toString();
              total = CurrencyUtils.longToAmountString(currency, serverTotalStats.getTips().getTotal().longValue());
              addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);

              if ((serverTotalStats.hasGiftCardLoads()) && (hasGiftCardLoadsOrCashOuts)) {
                  header = this.mContext.getString(R.string.gift_loads);
                  header2 = serverTotalStats.getGiftCardLoads().getCount().toString();
                  total = CurrencyUtils.longToAmountString(currency, serverTotalStats.getGiftCardLoads().getTotal().longValue());
                  addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);
              }

              if ((serverTotalStats.hasGiftCardCashOuts()) && (hasGiftCardLoadsOrCashOuts)) {
                  header = this.mContext.getString(R.string.gift_outs);
                  header2 = serverTotalStats.getGiftCardCashOuts().getCount().toString();
                  total = CurrencyUtils.longToAmountString(currency, serverTotalStats.getGiftCardCashOuts().getTotal().longValue());
                  addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);
              }
          }
      }

      // Device sections run for any flag when device totals exist, and the two helpers then decide
      // from the flag whether to draw anything.
      if (batch.getBatchDetails().isNotNullDeviceTotals()) {
          List<DeviceTotalStats> deviceTotals = batch.getBatchDetails().getDeviceTotals();
          MerchantDevicesV2Connector merchantDevicesV2Connector = new MerchantDevicesV2Connector(mContext);
          // The current device is looked up by the merchant's device id, and its serial selects
          // which device totals entries are printed.
          Device device = merchantDevicesV2Connector.getDeviceById(merchant.getDeviceId());

          for (DeviceTotalStats deviceTotalStats : deviceTotals) {
              // Only entries whose serial matches this device are printed; totals from other
              // devices in the batch are left out.
              if (device.getSerial().equals(deviceTotalStats.getDeviceSerial())) {
                  String deviceName = deviceTotalStats.isNotNullDeviceName() ? deviceTotalStats.getDeviceName() : this.mContext.getString(R.string.device);
                  addDeviceTotals(layout, deviceTotalStats, deviceName, params, currency, flag);
                  if (deviceTotalStats.hasCardTotals()) {
                      addDeviceCardTypeTotals(layout, deviceTotalStats.getCardTotals(), deviceName, params, currency, flag);
                  }
              }
          }
      }


      layoutAndMeasureView(layout, this.mReceiptWidth);

      return layout;
  }

  /**
   * Adds this device's totals section only for flag 24 or 20; any other flag returns without
   * adding views. The rows follow the same pattern as the batch and server sections.
   */
  private void addDeviceTotals(LinearLayout layout, DeviceTotalStats deviceTotalStats, String deviceName, LinearLayout.LayoutParams params, Currency currency, int flag) {
      if ((flag != 24) && (flag != 20)) {
          return;
      }

      String title = "\n" + this.mContext.getString(R.string.device_total, new Object[] { deviceName });

      title = title + "\n";
      layout.addView(createTextViewBold(title, 17), params);

      String header = this.mContext.getString(R.string.type);
      String header2 = this.mContext.getString(R.string.count);
      String total = this.mContext.getString(R.string.total);
      addThreeColumnBatch(layout, header, header2, total, true);

      header = this.mContext.getString(R.string.sales);
      header2 = deviceTotalStats.getSales().getCount().toString();
      total = CurrencyUtils.longToAmountString(currency, deviceTotalStats.getSales().getTotal().longValue());
      LinearLayout salesRow = addThreeColumnBatch(layout, header, header2, total, false);
      salesRow.setPadding(0, 10, 0, 0);
      salesRow.setId(R.id.receipt_batch_sales_total);

      header = this.mContext.getString(R.string.refunds);
      header2 = deviceTotalStats.getRefunds().getCount().toString();
      total = CurrencyUtils.longToAmountString(currency, deviceTotalStats.getRefunds().getTotal().longValue());
      addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);

      header = this.mContext.getString(R.string.net);
      header2 = deviceTotalStats.getNet().getCount().toString();
      total = CurrencyUtils.longToAmountString(currency, deviceTotalStats.getNet().getTotal().longValue());
      addThreeColumnBatch(layout, header, header2, total, true).setPadding(0, 10, 0, 0);

      if (deviceTotalStats.getTax() != null) {
          header = this.mContext.getString(R.string.tax);
          header2 = deviceTotalStats.getTax().getCount().toString();
          total = CurrencyUtils.longToAmountString(currency, deviceTotalStats.getTax().getTotal().longValue());
          addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);
      }

      header = this.mContext.getString(R.string.tips);
      header2 = deviceTotalStats.getTips().getCount().toString();
      total = CurrencyUtils.longToAmountString(currency, deviceTotalStats.getTips().getTotal().longValue());
      addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);

      // Computed from this device's own counts, not the batch-wide value, so gift rows for a
      // device depend only on that device's loads and cash-outs.
      boolean hasGiftCardLoadsOrCashOuts = (deviceTotalStats.hasGiftCardLoads() ? deviceTotalStats.getGiftCardLoads().getCount().longValue() : 0L) + (deviceTotalStats.hasGiftCardCashOuts() ? deviceTotalStats.getGiftCardCashOuts().getCount().longValue() : 0L) > 0L;

      if ((deviceTotalStats.hasGiftCardLoads()) && (hasGiftCardLoadsOrCashOuts)) {
          header = this.mContext.getString(R.string.gift_loads);
          header2 = deviceTotalStats.getGiftCardLoads().getCount().toString();
          total = CurrencyUtils.longToAmountString(currency, deviceTotalStats.getGiftCardLoads().getTotal().longValue());
          addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);
      }

      if ((deviceTotalStats.hasGiftCardCashOuts()) && (hasGiftCardLoadsOrCashOuts)) {
          header = this.mContext.getString(R.string.gift_outs);
          header2 = deviceTotalStats.getGiftCardCashOuts().getCount().toString();
          total = CurrencyUtils.longToAmountString(currency, deviceTotalStats.getGiftCardCashOuts().getTotal().longValue());
          addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);
      }
  }

  /**
   * Adds this device's card type totals only for flag 25 or 20, with one row per card total after
   * a header row.
   */
  private void addDeviceCardTypeTotals(LinearLayout layout, List<BatchCardTotal> batchCardTotals, String deviceName, LinearLayout.LayoutParams params, Currency currency, int flag) {
      if ((flag != 25) && (flag != 20)) {
          return;
      }

      String title = "\n" + this.mContext.getString(R.string.device_card_type_total, new Object[]{deviceName});

    layout.addView(createTextViewBold(title, 17), params);

    String header = this.mContext.getString(R.string.type);
    String header2 = this.mContext.getString(R.string.count);
    String total = this.mContext.getString(R.string.total);

    addThreeColumnBatch(layout, header, header2, total, true);

    for (BatchCardTotal batchCardTotal : batchCardTotals) {
        header = batchCardTotal.getCardType().toString();
        header2 = batchCardTotal.getCount().toString();
        total = CurrencyUtils.longToAmountString(currency, batchCardTotal.getTotal().longValue());
        addThreeColumnBatch(layout, header, header2, total, false).setPadding(0, 10, 0, 0);
    }
  }

  /**
   * Treats the amount as hundredths and formats it with the default locale's currency format, so
   * 1234 becomes 12.34 with that locale's symbol.
   */
  private String formatBalance(long amount) {
    return NumberFormat.getCurrencyInstance().format(amount / 100.0D);
  }

  /**
   * Keeps the last four characters and replaces only digits before them with X, so 12345678
   * becomes XXXX5678 and any non-digit characters remain. The input needs at least four
   * characters; a shorter string makes substring throw.
   */
  private String hideAccountNumberExLast4(String accountNumber) {
    String leading = accountNumber.substring(0, accountNumber.length() - 4);
    String last4 = accountNumber.substring(accountNumber.length() - 4, accountNumber.length());
    return leading.replaceAll("[0-9]", "X") + last4;
  }

  /**
   * Joins the items into one left-aligned text view, ending every item, including the last, with a
   * newline; an empty list gives an empty text view.
   */
  public View createTextListView(List<String> items, int align) {

      LinearLayout layout = generateMainLayout();
      LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(-1, -2);

      StringBuilder builder = new StringBuilder();
      Iterator<String> iterator = items.iterator();

      while (iterator.hasNext()) {
          String item = iterator.next();
          builder.append(item).append('\n');
      }
      layout.addView(createTextViewNormal(builder.toString(), 3), params);
      layoutAndMeasureView(layout, this.mReceiptWidth);

      return layout;
  }

  /**
   * Returns a horizontal, wrap-content container. For transactions matching isAlipay or isWeChat
   * it holds the tender icon and a spacer; otherwise it is empty. The caller adds the payment type
   * text after it.
   */
  public LinearLayout createIconAndPaymentTypeContainer(AbstractTransaction abstractTx)
  {
    LinearLayout localLinearLayout = new LinearLayout(mContext);
    localLinearLayout.setOrientation(0);
    localLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

    boolean isTenderItemIconNeeded = abstractTx.isAlipay() || abstractTx.isWeChat();

    if (isTenderItemIconNeeded)
    {
        localLinearLayout.addView(getTenderIcon(abstractTx));
        View localView = new View(this.mContext);
        // An 8 by 8 pixel spacer separates the icon from whatever the caller appends next.
        localView.setLayoutParams(new LinearLayout.LayoutParams(8, 8));
        localLinearLayout.addView(localView);
    }

    return localLinearLayout;
  }

  /**
   * Returns null when the transaction matches neither tender check; the container above only calls
   * this after confirming one of them.
   */
  private ImageView getTenderIcon(AbstractTransaction abstractTx)
  {
      ImageView icon = null;

      if (abstractTx.isAlipay()) {
          icon = getTenderIconSquare(R.drawable.ic_receipt_tender_alipay);
      } else if (abstractTx.isWeChat()) {
          icon = getTenderIconSquare(R.drawable.ic_receipt_tender_wechat);
      }

      return icon;
  }

  /**
   * Creates a fixed 32 by 32 pixel image view, decodes the resource into a bitmap, and scales it
   * down to fit centered inside that square.
   */
  private ImageView getTenderIconSquare(int id) {
      ImageView itemView = new ImageView(this.mContext);
      itemView.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
      itemView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      itemView.setImageBitmap(BitmapFactory.decodeResource(this.mContext.getResources(), id));
      return itemView;
  }

  /**
   * Every receipt starts with this root: vertical orientation, the receipt width with wrap-content
   * height, and a white background for the black text.
   */
  private LinearLayout generateMainLayout() {
      LinearLayout layout = new LinearLayout(mContext);
      layout.setLayoutParams(new LinearLayout.LayoutParams(mReceiptWidth, -2));
      layout.setOrientation(1);
      layout.setBackgroundColor(Color.WHITE);
      return layout;
  }

  /**
   * Inflates the print test layout and writes the merchant name into its text view, capped at the
   * page width. A null name leaves the inflated text as it is.
   */
  public LinearLayout createTestView(Merchant merchant) {
      LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.print_test, null);
      TextView textView = (TextView)layout.findViewById(R.id.merchant_text);
      String name;

      if ((name = merchant.getName()) != null) {
          textView.setText(name);
          textView.setMaxWidth(getPageWidth());
      }

      layoutAndMeasureView(layout, getPageWidth());
      return layout;
  }

    /**
     * Returns the rules resolved in the constructor from the terminal parameters present at that
     * time.
     */
    public RegionalPaymentRules getPaymentRules() {
        return paymentRules;
    }

}
