package com.calvotro.core.regionalization.model;

/**
 * A payment host's regional configuration; nothing configures one yet.
 */
public class HostConfigModel {
}
