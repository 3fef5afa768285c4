/*
 * Unchecked exception signalling that no permit exists for the given numeric ID.
 */
package com.sellatix.cadastral.exception;

public class PermitNotFoundException extends RuntimeException {
  public PermitNotFoundException(long id) {
    super("Permit not found: " + id);
  }
}
