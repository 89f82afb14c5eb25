/*
 * Checked error thrown when an application id matches no stored row.
 */
package io.melbetro.appcenter.model.exception;

public class ApplicationNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ApplicationNotFoundException(String message) {
    super(message);
  }

}
