/*
 * Screen that shows the test_activity layout and simply finishes when home is pressed.
 */
package com.calvotro.engine;

import android.content.Intent;
import android.os.Bundle;

import com.calvotro.common.activities.CommonActivity;
import com.calvotro.common.activities.CommonStartActivity;

public class TestActivity extends CommonActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.test_activity);
  }

  @Override
  protected void onHomePressed() {
    finish();
  }

  /**
   * Launcher entry point whose only job is to supply the intent that opens TestActivity.
   */
  public static class StartActivity extends CommonStartActivity {
    @Override protected Intent getLaunchIntent() {
      return new Intent(this, TestActivity.class);
    }
  }

}
