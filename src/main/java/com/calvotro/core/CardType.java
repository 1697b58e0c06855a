package com.calvotro.core;

/**
 * AVSResult matches card types by their name() string, so renaming a constant changes its AVS
 * mapping.
 */
public enum CardType {

	// would be nice to get this list from payment engine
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
	OTHER,
}
