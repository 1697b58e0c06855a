package com.calvotro.common.message;

/**
 * An employee login card: its number, the employee it is assigned to and who last changed it.
 */
public class EmployeeCard {
  public String id;
  public String number;
  public Employee employee;
  public Employee updater;
  public Long createdTime;
  public Long modifiedTime;
}
