/*
 * Test screen that creates and starts a CardReader once in onCreate. It listens for reads only
 * while the activity is in the foreground: the receiver is registered in onResume and unregistered
 * in onPause. Each successful read replaces the text view with the current time and the result's
 * text; failures and empty reads are ignored.
 */
package com.calvotro.engine.io.cardreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.calvotro.common.cardreader.CardReader;
import com.calvotro.common.cardreader.ReadCardResult;
import com.calvotro.engine.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestCardReadActivity extends Activity {
    private CardReader cardReader;
    private TextView dataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_card_read_activity);
        dataText = ((TextView)findViewById(R.id.data));
        // The reader is started here but is only listened to between onResume and onPause.
        cardReader = new CardReader(this);
        cardReader.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so no results arrive while paused.
        cardReader.unregister(cardReadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cardReader.register(cardReadReceiver);
    }

    private final CardReader.CardReadReceiver cardReadReceiver = new CardReader.CardReadReceiver() {
        @Override
        protected void onReadCardSuccess(ReadCardResult readCardResult) {
            // Medium time format in the default locale, showing the time of the read only, not the
            // date.
            DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM);
            String scanDate = dateFormat.format(new Date());
            dataText.setText(scanDate + "\n\n" + readCardResult.toString());
        }

        @Override
        protected void onReadCardFailure(int errorCode, String errorMessage) {
        }

        @Override
        protected void onReadCardEmpty() {
        }
    };
}
