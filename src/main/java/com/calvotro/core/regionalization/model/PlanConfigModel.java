package com.calvotro.core.regionalization.model;

/**
 * An installment plan's regional configuration; nothing configures one yet.
 */
public class PlanConfigModel {
}
