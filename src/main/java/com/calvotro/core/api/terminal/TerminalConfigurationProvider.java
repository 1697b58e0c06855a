package com.calvotro.core.api.terminal;

/**
 * Produces the configuration packets a card reader's EMV kernel is loaded with, and applies
 * changes to them.
 */
public interface TerminalConfigurationProvider {
  byte[] getTagDatabase();

  byte[] getTerminalAndContactConfig();

  byte[] getContactlessConfig();

  byte[] getProtocolConfig();

  byte[] getCapkConfig();

  byte[] getRevokedCapkConfig();

  void updateConfig(byte[] config);

  void deleteConfig(byte[] config);
}
