/*
 * Stand-in for the StarIO SDK (Star Micronics' printer library, not served by any registry): only the
 * members the engine's Star drivers call. See StarIOPort.
 */
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

  public StarIOPortException(String message) {
    super(message);
  }
}
