// Stand-in for the portal's exception of an object that exists already.
package org.exoplatform.commons;

public class ObjectAlreadyExistsException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectAlreadyExistsException(String message) {
    super(message);
  }

}
