package com.calvotro.common.views;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calvotro.common.R;
import com.calvotro.common.util.Utils;

/**
 * Keeps a web view on the page it was opened with and the merchant's own secure sites (https on
 * *.calvotro.com); any other link is refused with a short message.
 */
public class ProtectedWebViewClient extends WebViewClient {
  private final Context context;
  private final String startUrl;

  public ProtectedWebViewClient(Context context, String startUrl) {
    this.context = context;
    this.startUrl = startUrl;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if (url.equals(startUrl) || Utils.isAllowedWebViewUrl(url)) {
      return false;
    }
    Toast.makeText(context, R.string.restricted_url, Toast.LENGTH_SHORT).show();
    return true;
  }
}
