package com.calvotro.sdk.v3.payments;

/**
 * How a card was read. The v2 card records' entry type strings convert by name, as does the v2
 * core.EntryType.
 */
public enum CardEntryType {
  SWIPED,
  KEYED,
  EMV_CONTACT,
  EMV_CONTACTLESS,
  MSD_CONTACTLESS,
  OFFLINE_SWIPED,
  OFFLINE_KEYED,
  PINPAD_MANUAL_ENTRY,
  VAULTED,
  SCANNED
}
