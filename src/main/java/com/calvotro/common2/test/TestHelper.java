/*
 * Builds an intent with the "com.calvotro.remote.TEST_UI_STATE" action that carries a test UI
 * state extra and an optional text extra. The one-argument overload passes null text.
 */
package com.calvotro.common2.test;

import android.content.Intent;

public class TestHelper {
    public static Intent buildTestEventIntent(String testState){
        return buildTestEventIntent(testState, null);
    }

    public static Intent buildTestEventIntent(String testState, String testText){
        Intent eventIntent = new Intent("com.calvotro.remote.TEST_UI_STATE");
        eventIntent.putExtra("com.calvotro.remote.terminal.remotecontrol.extra.TEST_UI_STATE", testState);
        // Null text leaves the text extra out of the intent entirely.
        if(testText != null){
            eventIntent.putExtra("com.calvotro.remote.terminal.remotecontrol.extra.TEST_UI_TEXT", testText);
        }
        return eventIntent;
    }
}
