/*
 * Unchecked exception for a missing parcel; its message is built from either a cadastral reference
 * string or a numeric ID.
 */
package com.sellatix.cadastral.exception;

public class ParcelNotFoundException extends RuntimeException {
  public ParcelNotFoundException(String cadastralReference) {
    super("Parcel with cadastral reference '" + cadastralReference + "' was not found");
  }

  public ParcelNotFoundException(long id) {
    super("Parcel with ID " + id + " was not found");
  }
}
