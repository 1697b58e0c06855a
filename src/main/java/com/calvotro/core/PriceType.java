package com.calvotro.core;

public enum PriceType {
	FIXED, // Fixed regardless of quantity
	VARIABLE, // The price is entered by the operator
	PER_UNIT, // Multiplied by quantity

	;

	/**
	 * The default branch is reached only by constants added without a label.
	 */
	public String label() {
		switch (this) {
			case FIXED:
				return "Fixed";
			case VARIABLE:
				return "Variable";
			case PER_UNIT:
				return "Per Unit";
			default:
				return name();
		}
	}

	/**
	 * The integers 0 to 2 follow declaration order; any other value returns null.
	 */
	public static PriceType fromInteger(int x) {
		switch (x) {
			case 0:
				return FIXED;
			case 1:
				return VARIABLE;
			case 2:
				return PER_UNIT;
		}
		return null;
	}
}
