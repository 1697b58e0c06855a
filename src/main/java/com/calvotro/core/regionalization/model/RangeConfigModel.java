package com.calvotro.core.regionalization.model;

/**
 * A card number range's regional configuration; nothing configures one yet.
 */
public class RangeConfigModel {
}
