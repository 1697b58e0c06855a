package com.calvotro.core;

/**
 * How the card was read; the names match the SDK's card entry types.
 */
public enum EntryType {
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
