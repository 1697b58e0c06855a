package com.calvotro.sdk.v3.payments;

/**
 * Card brand; the v2 core.CardType converts by name, so it holds the same constants.
 */
public enum CardType {
  VISA,
  MC,
  AMEX,
  DISCOVER,
  DINERS_CLUB,
  JCB,
  MAESTRO,
  SOLO,
  LASER,
  CHINA_UNION_PAY,
  CARTE_BLANCHE,
  UNKNOWN,
  GIFT_CARD,
  EBT,
  GIROCARD,
  INTERAC,
  OTHER
}
