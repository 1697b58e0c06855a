/*
 * Shows a web page in a WebView. The page is either a URL passed in the intent that passes
 * Utils.isAllowedWebViewUrl or, when no allowed URL is given, a help, EULA or privacy URL looked
 * up for an app package after setup completes. For that lookup, a ContentFetchTask first supplies
 * baseHelpUrl as the fallback, then a background task resolves the app's localized URL and hands
 * it to initWebView. Loading goes through tryLoad, which swaps to an error view with a retry
 * button when the Clover connection is down or the page fails. The static builders create intents
 * carrying the extras this flow reads.
 */
package com.calvotro.common.appcompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.appcompat.help.HelpUtils;
import com.calvotro.common.appcompat.help.contentful.ContentFetchTask;
import com.calvotro.common.appcompat.model.LocalizedAppData;
import com.calvotro.common.util.Utils;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.common2.MenuBuilder;
import com.calvotro.common2.clover.Clover;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.v3.apps.App;

public class CommonWebViewActivity extends CommonNavigationActivity {
  private CloverConnector cloverConnector;
  
  private WebView webView;
  
  private View errorWebView;
  
  /**
   * URL handed to initWebView; it stays null until then, and onSetupComplete uses that to decide
   * whether to look one up.
   */
  private String webViewUrl;
  
  private String extraPackageName;
  
  /**
   * Fallback URL set by the ContentFetchTask callback in onSetupComplete; it stays null if that
   * fetch fails.
   */
  private String baseHelpUrl;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    this.extraPackageName = intent.getStringExtra("clover.intent.extra.APP_PACKAGE_NAME");
    setContentView(R.layout.template_webview_layout);
    this.cloverConnector = (CloverConnector)getConnector("clover");
    this.webView = (WebView)findViewById(R.id.web_view);
    this.errorWebView = findViewById(R.id.errorContainer);
    // A restricted URL only shows a short toast and leaves webViewUrl null, so onSetupComplete may
    // still resolve a URL from the package name.
    if (intent.hasExtra("clover.intent.extra.URL")) {
      String extraUrl = intent.getStringExtra("clover.intent.extra.URL");
      if (Utils.isAllowedWebViewUrl(extraUrl)) {
        initWebView(extraUrl);
      } else {
        Toast.makeText(this, getString(R.string.restricted_url), 0).show();
      } 
    } 
    if (intent.hasExtra("com.calvotro.intent.extra.TITLE"))
      setTitle(intent.getStringExtra("com.calvotro.intent.extra.TITLE")); 
    // Hidden again by onPageFinished or by showRetry.
    showProgressBar();
    if (intent.hasExtra("com.calvotro.common.web.HELP"))
      getSupportActionBar().setHomeAsUpIndicator(ScreenUtils.getActionBarCloseIcon(this)); 
  }
  
  /**
   * Configures the WebView, its clients and the retry button for one URL, then loads it. A null
   * URL goes straight to the error view, and the retry button then builds a ContentFetchTask whose
   * callbacks load the fetched URL or show the error view again, instead of reusing the null one.
   */
  private void initWebView(String reloadUrl) {
    this.webViewUrl = reloadUrl;
    WebSettings webSettings = this.webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    this.webView.setWebViewClient(new WebViewClient() {
          // Always returns true so the WebView never follows a link on its own: allowed links are
          // loaded explicitly and others are dropped with a toast.
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Utils.isAllowedWebViewUrl(url)) {
              view.loadUrl(url);
            } else {
              Toast.makeText(CommonWebViewActivity.this, CommonWebViewActivity.this.getString(R.string.restricted_url), 0).show();
            } 
            return true;
          }
          
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
          }
          
          public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            CommonWebViewActivity.this.hideProgressBar();
          }
          
          // Any error reported through this callback replaces the page with the retry view, which
          // also hides the progress bar.
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            CommonWebViewActivity.this.showRetry();
          }
        });
    Button retryButton = (Button)this.errorWebView.findViewById(R.id.retryButton);
    retryButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (reloadUrl == null) {
              new ContentFetchTask(CommonWebViewActivity.this.getContext(), CommonWebViewActivity.this.cloverConnector, new ContentFetchTask.ContentFetchCallback() {
                    public void onFetchComplete(String url) {
                      CommonWebViewActivity.this.tryLoad(url);
                    }
                    
                    public void onFetchFailed() {
                      CommonWebViewActivity.this.showRetry();
                    }
                  });
            } else {
              CommonWebViewActivity.this.tryLoad(reloadUrl);
            } 
          }
        });
    this.webView.setWebChromeClient(new WebChromeClient() {
        
        });
    if (reloadUrl == null) {
      showRetry();
    } else {
      tryLoad(reloadUrl);
    } 
  }
  
  /**
   * Shows retry only when a Clover instance exists and reports DISCONNECTED; a null Clover or any
   * other state goes on to load.
   */
  public void tryLoad(String url) {
    Clover clover = getClover();
    if (clover != null && clover.getConnectionStatus() == Clover.ConnectionState.DISCONNECTED) {
      showRetry();
    } else {
      loadUrl(url);
    } 
  }
  
  /**
   * 8 is View.GONE and 0 is View.VISIBLE, so the error view is hidden and the WebView shown before
   * loading; showRetry does the reverse.
   */
  public void loadUrl(String url) {
    this.errorWebView.setVisibility(8);
    this.webView.setVisibility(0);
    this.webView.loadUrl(url);
  }
  
  public void showRetry() {
    hideProgressBar();
    this.webView.setVisibility(8);
    this.errorWebView.setVisibility(0);
  }
  
  /**
   * Back walks the WebView's history first and leaves the activity only when there is no earlier
   * page.
   */
  public void onBackPressed() {
    if (this.webView.canGoBack()) {
      this.webView.goBack();
    } else {
      super.onBackPressed();
    } 
  }
  
  protected boolean onSetupComplete() {
    // Runs only when no allowed URL came in the intent and a package name is present; otherwise
    // the WebView is already set up or there is nothing to look up.
    if (this.webViewUrl == null && this.extraPackageName != null) {
      final ConnectorSafeAsyncTask<Void, Void, String> urlTask = new ConnectorSafeAsyncTask<Void, Void, String>(this) {
          protected String doInBackground(Void... params) {
            String url;
            CloverConnector cloverConnector = (CloverConnector)CommonWebViewActivity.this.getConnector("clover");
            App app = null;
            try {
              if (!TextUtils.isEmpty(CommonWebViewActivity.this.extraPackageName))
                app = cloverConnector.getAppsByPackageName(CommonWebViewActivity.this.extraPackageName); 
              // Example: with option HELP and a non-empty support URL for the merchant locale,
              // this returns that URL with the device added; a null app or an empty URL returns
              // baseHelpUrl.
              url = CommonWebViewActivity.this.getLocalizedUrl(app, CommonWebViewActivity.this.clover, CommonWebViewActivity.this.baseHelpUrl);
              ALog.d(this, url);
            } catch (Exception e) {
              // Any failure in the lookup falls back to baseHelpUrl, which may be null if the
              // fetch failed, in which case initWebView shows the retry view.
              ALog.e(this, e, "error retrieving url for: " + CommonWebViewActivity.this.extraPackageName);
              return CommonWebViewActivity.this.baseHelpUrl;
            } 
            return url;
          }
          
          protected void onSafePostExecute(String url) {
            // Hands the resolved URL, or null, to initWebView, which loads it or shows the retry
            // view.
            CommonWebViewActivity.this.initWebView(url);
          }
        };
      // The lookup starts only once the fetch has settled baseHelpUrl.
      new ContentFetchTask(this, this.cloverConnector, new ContentFetchTask.ContentFetchCallback() {
            public void onFetchComplete(String url) {
              CommonWebViewActivity.this.baseHelpUrl = url;
              urlTask.execute(new Void[0]);
            }
            
            public void onFetchFailed() {
              // A failed fetch still runs the lookup, with baseHelpUrl left as it was.
              urlTask.execute(new Void[0]);
            }
          });
    } 
    return super.onSetupComplete();
  }
  
  public boolean isNavigationEnabled(Bundle savedInstanceState) {
    return false;
  }
  
  public MenuBuilder createMenuBuilder() {
    return MenuBuilder.createDefaultFromClover(this, getClover());
  }
  
  public void onBackground() {
    View currentFocus = getCurrentFocus();
    if (currentFocus != null) {
      // Hides the soft keyboard from the focused view before going to the background.
      InputMethodManager inputManager = (InputMethodManager)getSystemService("input_method");
      inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    } 
    super.onBackground();
  }
  
  public static Intent createDefaultIntent(Context context) {
    Intent intent = new Intent(context, CommonWebViewActivity.class);
    // Uses the caller's own package, so the lookup in onSetupComplete finds the calling app's
    // URLs.
    intent.putExtra("clover.intent.extra.APP_PACKAGE_NAME", context.getPackageName());
    return intent;
  }
  
  public static Intent createDefaultIntentHelp(Context context) {
    return createDefaultIntentHelp(context, context.getString(R.string.menuHelpActivityTitle));
  }
  
  public static Intent createDefaultIntentHelp(Context context, String title) {
    Intent intent = createDefaultIntent(context);
    // The URL_OPTION value selects which localized URL getLocalizedUrl returns.
    intent.putExtra("com.calvotro.common.web.URL_OPTION", "com.calvotro.common.web.HELP");
    // The title extra is added only when non-empty, so the activity keeps its own title otherwise.
    if (!TextUtils.isEmpty(title))
      intent.putExtra("com.calvotro.intent.extra.TITLE", title); 
    return intent;
  }
  
  public static Intent createDefaultIntentLegal(Context context) {
    Intent intent = createDefaultIntent(context);
    intent.putExtra("com.calvotro.common.web.URL_OPTION", "com.calvotro.common.web.EULA");
    intent.putExtra("com.calvotro.intent.extra.TITLE", context.getString(R.string.terms_of_service));
    return intent;
  }
  
  public static Intent createDefaultIntentPrivacy(Context context) {
    Intent intent = createDefaultIntent(context);
    intent.putExtra("com.calvotro.common.web.URL_OPTION", "com.calvotro.common.web.PRIVACY_POLICY");
    intent.putExtra("com.calvotro.intent.extra.TITLE", context.getString(R.string.privacy_policy));
    return intent;
  }
  
  // Picks the app's localized help, EULA or privacy URL by the requested option, falling back to defaultUrl.
  private String getLocalizedUrl(App app, Clover clover, String defaultUrl) {
    // A null app returns defaultUrl without reading the option.
    if (app == null)
      return defaultUrl; 
    LocalizedAppData localizedAppData = new LocalizedAppData(app, getLocaleString(clover));
    String url = "";
    String option = getIntent().getStringExtra("com.calvotro.common.web.URL_OPTION");
    byte b = -1;
    // The hash comparison picks a candidate and equals confirms it, mapping HELP to 0, EULA to 1
    // and PRIVACY_POLICY to 2. Any other option leaves b at -1 and url empty, so defaultUrl is
    // returned.
    switch (option.hashCode()) {
      case -778934197:
        if (option.equals("com.calvotro.common.web.EULA"))
          b = 1; 
        break;
      case -778860185:
        if (option.equals("com.calvotro.common.web.HELP"))
          b = 0; 
        break;
      case 866454671:
        if (option.equals("com.calvotro.common.web.PRIVACY_POLICY"))
          b = 2; 
        break;
    } 
    switch (b) {
      case 0:
        url = localizedAppData.getSupportUrl();
        // Only a non-empty support URL gets the device added; an empty one falls through to
        // defaultUrl below.
        if (!TextUtils.isEmpty(url))
          url = HelpUtils.addDeviceToUrl(url); 
        break;
      case 1:
        url = localizedAppData.getEula();
        break;
      case 2:
        url = localizedAppData.getPrivacyPolicy();
        break;
    } 
    ALog.d(this, option + " == " + url);
    return TextUtils.isEmpty(url) ? defaultUrl : url;
  }
  
  /**
   * Returns null unless Clover, its merchant and the merchant's locale are all present.
   */
  private String getLocaleString(Clover clover) {
    if (clover != null && clover.getMerchant() != null && clover.getMerchant().getLocale() != null)
      return clover.getMerchant().getLocale().toString(); 
    return null;
  }
}
