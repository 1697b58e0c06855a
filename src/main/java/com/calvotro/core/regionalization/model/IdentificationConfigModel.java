package com.calvotro.core.regionalization.model;

/**
 * The regional configuration of a customer identification type; nothing configures one yet.
 */
public class IdentificationConfigModel {
}
