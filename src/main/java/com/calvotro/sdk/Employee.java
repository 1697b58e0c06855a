package com.calvotro.sdk;

/**
 * An employee of a merchant, as the merchant facade hands it out.
 */
public interface Employee {

  enum Role {
    EMPLOYEE, MANAGER, ADMIN
  }

  String getId();

  String getName();

  /** The name to show: the nickname when the employee has one, else the name. */
  String getDisplayName();

  Role getRole();

  boolean isPinSet();
}
