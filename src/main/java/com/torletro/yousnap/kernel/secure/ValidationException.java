package com.torletro.yousnap.kernel.secure;

/*
 * Thrown when attempting to access obfuscated resources.
 */
public class ValidationException extends Exception {

  /**
   * A fixed serial version keeps serialized instances compatible across builds.
   */
  private static final long serialVersionUID = 1L;

  /** Constructs a new {@code ValidationException} that includes the current stack trace. */
  public ValidationException() {
  }

  /**
   * Constructs a new {@code ValidationException} with the current stack trace and the
   * specified detail message.
   *
   * @param detailMessage the detail message for this exception.
   */
  public ValidationException(String detailMessage) {
    super(detailMessage);
  }
}
