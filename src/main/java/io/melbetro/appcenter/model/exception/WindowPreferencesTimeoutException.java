package io.melbetro.appcenter.model.exception;

/**
 * The preferences of a window weren't read or written in time.
 */
public class WindowPreferencesTimeoutException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public WindowPreferencesTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }

}
