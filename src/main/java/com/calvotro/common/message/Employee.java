package com.calvotro.common.message;

import java.util.List;

/**
 * An employee as the server sends it. The pin comes either in the clear (pin) or already hashed
 * (pin holds the hash and unhashedPin the clear one).
 */
public class Employee {
  public String id;
  public String name;
  public String nickname;
  public String email;
  public String pin;
  public String unhashedPin;
  public com.calvotro.sdk.Employee.Role role;
  public String roleId;
  public List<RoleRef> roles;
  public Boolean isOwner;
  public List<EmployeeCard> employeeCards;

  public static class RoleRef {
    public String id;
  }
}
