/*
 * Robolectric tests of CommonWebViewActivity, run against the fake server and fake Contentful
 * space that EngineRule provides. activate sets up the merchant and a space whose single supported
 * country, DE, links to one language, de. One test maps the legal, privacy and help intents to the
 * app record's eula, privacyPolicy and supportUrl, and checks that ContentFetchTask derives the
 * help center URL from the space. The other test checks that a plain http URL is refused with a
 * toast, and that with the network gone the error container is shown instead of the web view.
 */
package com.calvotro.common.appcompat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.calvotro.common.appcompat.help.contentful.ContentFetchTask;
import com.calvotro.common2.CommonScreensTest;
import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.engine.EngineRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

/** The help, legal and privacy pages. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CommonWebViewActivityTest {

  /**
   * Provides engine.app, engine.server and engine.android, which every helper and test below uses.
   */
  @Rule
  public final EngineRule engine = new EngineRule();

  /** A merchant in Germany, and the help center's space with the countries it serves and their languages. */
  private void activate() {
    CommonScreensTest.activate(engine);
    CloverConfig config = CloverConfig.instance(engine.app);
    // Opens the space named by the config's contentful_space and contentful_token, with three
    // locales.
    engine.server.contentful.open(config.get(C.string.contentful_space), config.get(C.string.contentful_token), "en-US", "de-DE", "es-AR");
    engine.server.contentful.put("language", "L1", "{\"languageCode\":\"de\"}");
    // The country entry points at language L1 through an Entry link with that id, so the help
    // center resolves to country DE with language de.
    engine.server.contentful.put("supportedCountry", "SC1", "{\"country\":\"DE\",\"previewMode\":false,"
        + "\"languages\":[{\"sys\":{\"type\":\"Link\",\"linkType\":\"Entry\",\"id\":\"L1\"}}]}");
  }

  private CommonWebViewActivity open(Intent intent) {
    return Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
  }

  private String loaded(CommonWebViewActivity activity) {
    WebView web = activity.findViewById(R.id.web_view);
    // Reads the web view's last loaded URL through engine.android.await, because loading can
    // finish after setup returns.
    return engine.android.await(() -> shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void helpLegalAndPrivacyPages() {
    activate();
    // The app record's three URLs give the expectations below: the legal intent maps to eula,
    // privacy to privacyPolicy and help to supportUrl.
    engine.server.put("/v3/merchants/M1/apps", "{\"id\":\"A1\",\"packageName\":\"com.calvotro.engine\",\"supportUrl\":\"https://www.calvotro.com/support\","
        + "\"eula\":\"https://www.calvotro.com/eula\",\"privacyPolicy\":\"https://www.calvotro.com/privacy\"}");
    assertEquals("https://www.calvotro.com/eula", loaded(open(CommonWebViewActivity.createDefaultIntentLegal(engine.app))));
    assertEquals("https://www.calvotro.com/privacy", loaded(open(CommonWebViewActivity.createDefaultIntentPrivacy(engine.app))));
    CommonWebViewActivity help = open(CommonWebViewActivity.createDefaultIntentHelp(engine.app));
    assertEquals("https://www.calvotro.com/support", loaded(help));

    // the help center's base URL, from the countries and languages of Contentful's space
    AtomicReference<String> helpCenter = new AtomicReference<>();
    // On failure the callback stores "failed", so a failed fetch shows up as a mismatched string
    // in the assertEquals below instead of as a null.
    new ContentFetchTask(help, (CloverConnector) help.getConnector("clover"), new ContentFetchTask.ContentFetchCallback() {
      @Override
      public void onFetchComplete(String url) {
        helpCenter.set(url);
      }

      @Override
      public void onFetchFailed() {
        helpCenter.set("failed");
      }
    });
    // The expected URL is the config's pretty URI followed by "/de/de/hilfe/": country DE and
    // language de both appear as "de".
    assertEquals(CloverConfig.instance(engine.app).get(C.uri.pretty) + "/de/de/hilfe/", engine.android.await(helpCenter::get));
  }

  @Test
  public void restrictedUrlsAndTheRetryViewOffline() {
    activate();
    // only https pages of the maker's hosts are shown
    CommonWebViewActivity restricted = open(new Intent(engine.app, CommonWebViewActivity.class)
        .putExtra("clover.intent.extra.URL", "http://www.calvotro.com/terms"));
    // Runs the main looper's pending work so the toast has been shown before it is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(engine.app.getString(R.string.restricted_url), ShadowToast.getTextOfLatestToast());
    // The refused URL never reaches the web view, so it has no last loaded URL.
    assertNull(shadowOf((WebView) restricted.findViewById(R.id.web_view)).getLastLoadedUrl());

    // offline (the network lost): the retry view instead of the page
    ConnectivityManager connectivity = (ConnectivityManager) engine.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Clears the active network, then tells every registered callback it was lost, so the activity
    // opened next sees the device as offline.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onLost(null);
    }
    shadowOf(Looper.getMainLooper()).idle();
    CommonWebViewActivity offline = open(CommonWebViewActivity.createDefaultIntentLegal(engine.app));
    // Waits until the error container becomes visible, since the activity may show it after setup;
    // the asserts that follow then check both views.
    engine.android.await(() -> offline.findViewById(R.id.errorContainer).getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, offline.findViewById(R.id.errorContainer).getVisibility());
    assertEquals(View.GONE, offline.findViewById(R.id.web_view).getVisibility());
  }
}
