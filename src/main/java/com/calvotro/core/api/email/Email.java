/*
 * Plain holder of a name, an email address, a subject and a body.
 */
package com.calvotro.core.api.email;

public class Email {
  public String name;
  public String emailAddress;
  public String subject;
  public String body;
}
