/*
 * Shows a full-screen, otherwise empty customer-facing screen that opens the return-to-merchant
 * dialog and ends itself when that dialog is dismissed. Devices without the customer-mode feature
 * may use it only in portrait, and it ends at creation or on rotation to landscape otherwise.
 */
package com.calvotro.common2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.calvotro.common.R;
import com.calvotro.sdk.fragment.ReturnToMerchantDialogFragment;
import com.calvotro.sdk.util.CustomerMode;
import com.calvotro.sdk.util.Platform;

public class ReturnToMerchantActivity extends CommonActivity implements ReturnToMerchantDialogFragment.Listener {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Without the customer-mode feature, portrait orientation is what counts as customer mode, so
    // any other orientation ends the activity before a layout or dialog is set up.
    if(!Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
      finish();
    }
    else{
      setContentView(R.layout.empty_customer_facing);

      if (Platform.isCloverStation()) {
        View rootView = findViewById(android.R.id.content).getRootView();
        // Platform-specific system UI visibility flag (0x10000000)
        rootView.setSystemUiVisibility(268435456);
      }

      showReturnDialog();
    }

  }

  /**
   * The empty body swallows the back key, so the screen can only be left through the dialog or a
   * rotation.
   */
  @Override
  public void onBackPressed() {

  }

  private void showReturnDialog() {
    // Falls back to -1 when the caller sent no string resource extra.
    int stringResourceId = getIntent().getIntExtra("com.calvotro.common.intent.extra.STRING_RESOURCE_ID", -1);
    showReturnToMerchantDialog(stringResourceId);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if(!Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE) && newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
      finish();
    }
  }

  @Override
  public void onDismiss() {
    // Without the customer-mode feature, dismissing leaves the activity open, and it then ends
    // only on a rotation to landscape.
    if (Platform.supportsFeature(Platform.Feature.CUSTOMER_MODE)) {
      CustomerMode.disable(ReturnToMerchantActivity.this);
      finish();
    }
  }
}
