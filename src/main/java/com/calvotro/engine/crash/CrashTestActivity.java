/*
 * Test screen for the crash reporter. Buttons report an exception carrying the typed message or a
 * random string, throw an uncaught divide-by-zero, or ask the reporter to process stored reports.
 * Reports run off the main thread, and a toast confirms each one.
 */
package com.calvotro.engine.crash;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvotro.common2.crash.Reporter;
import com.calvotro.engine.R;

import java.math.BigInteger;
import java.security.SecureRandom;

public class CrashTestActivity extends Activity {
  private Button crashButton;
  private Button crashRandomButton;
  private Button crashDbzButton;
  private Button processButton;

  private EditText messageEdit;

  private SecureRandom random = new SecureRandom();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_crashtest);

    crashButton = (Button) findViewById(R.id.crash_button);
    crashButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String message = messageEdit.getText().toString();
        // An empty message is ignored: no report is made and no toast is shown.
        if (!TextUtils.isEmpty(message)) {
          new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
              // The report runs in doInBackground, off the main thread. The toast waits for
              // onPostExecute, so it appears only after report returns.
              Reporter.getInstance(CrashTestActivity.this).report(new Exception(message));
              return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
              Toast.makeText(CrashTestActivity.this, getString(R.string.L_engine_Crash_reported_), Toast.LENGTH_SHORT).show();
            }
          }.execute();
        }
      }
    });

    crashRandomButton = (Button) findViewById(R.id.crash_random_button);
    crashRandomButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String message = nextRandom();
        new AsyncTask<Void, Void, Void>() {

          @Override
          protected Void doInBackground(Void... voids) {
            Reporter.getInstance(CrashTestActivity.this).report(new Exception(message));
            return null;
          }

          @Override
          protected void onPostExecute(Void aVoid) {
            Toast.makeText(CrashTestActivity.this, getString(R.string.L_engine_Crash_reported_), Toast.LENGTH_SHORT).show();
          }
        }.execute();
      }
    });


    crashDbzButton = (Button) findViewById(R.id.crash_dbz_button);
    crashDbzButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Integer division by zero throws ArithmeticException on the main thread. Nothing here
        // catches it, so this exercises the real uncaught-crash path rather than calling report.
        int p = 1/0;
      }
    });

    processButton = (Button) findViewById(R.id.process_button);
    processButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Unlike the report buttons, process is called on the main thread, and the toast shows as
        // soon as that call returns.
        Reporter.getInstance(CrashTestActivity.this).process();
        Toast.makeText(CrashTestActivity.this, getString(R.string.L_engine_Crash_processing____), Toast.LENGTH_SHORT).show();
      }
    });

    messageEdit = (EditText) findViewById(R.id.message_edit);
  }

  /**
   * Builds a 1024-bit non-negative random number and writes it in base 32. That gives up to 205
   * characters (1024 bits at 5 bits per digit, rounded up), and the result differs on almost every
   * click.
   */
  public String nextRandom() {
    return new BigInteger(1024, random).toString(32);
  }

}
