/*
 * Reads eight string extras off a card-swipe Intent into final fields, so the receiver, the worker
 * service and the result builder share one snapshot of the swipe. Any extra that is absent becomes
 * null, and nothing here checks formats or lengths.
 */
package com.calvotro.engine.msr.yj1;

import android.content.Intent;

import java.util.Locale;

class Yj1BroadcastData {

  /**
   * Extra keys the constructor looks up; a missing or misnamed key simply leaves the matching
   * field null.
   */
  static final String CARD_DATA_TRACK1_EXTRA = "track1";
  static final String CARD_DATA_TRACK2_EXTRA = "track2";
  static final String CARD_DATA_TRACK3_EXTRA = "track3";
  static final String CARD_DATA_NAME_EXTRA = "name";
  static final String CARD_DATA_MPAN_EXTRA = "mpan";
  static final String CARD_DATA_KEY_ID_EXTRA = "key_id";
  static final String CARD_DATA_PREFIX_EXTRA = "prefix";
  static final String CARD_DATA_EXPIRY_EXTRA = "expiry";

  final String track1;
  final String track2;
  final String track3;
  final String name;
  final String mpan;
  final String keyId;
  final String prefix;
  final String expiry;

  Yj1BroadcastData(Intent intent) {
    track1 = intent.getStringExtra(CARD_DATA_TRACK1_EXTRA);
    track2 = intent.getStringExtra(CARD_DATA_TRACK2_EXTRA);
    track3 = intent.getStringExtra(CARD_DATA_TRACK3_EXTRA);
    name = intent.getStringExtra(CARD_DATA_NAME_EXTRA);
    mpan = intent.getStringExtra(CARD_DATA_MPAN_EXTRA);
    keyId = intent.getStringExtra(CARD_DATA_KEY_ID_EXTRA);
    prefix = intent.getStringExtra(CARD_DATA_PREFIX_EXTRA);
    expiry = intent.getStringExtra(CARD_DATA_EXPIRY_EXTRA);
  }

  @Override
  public String toString() {
      // Locale.US keeps the output independent of the device locale; null fields print as "null".
      return String.format(Locale.US,
              "%s{track1=%s, track2=%s, track3=%s, name=%s, mpan=%s, keyId=%s, prefix=%s, expiry=%s}",
              getClass().getSimpleName(), track1, track2, track3, name, mpan, keyId, prefix, expiry);
  }
}
