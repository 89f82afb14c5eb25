// Stand-in for the portal's file storage: a file that can't be read.
package org.exoplatform.commons.file.services;

public class FileStorageException extends Exception {

  private static final long serialVersionUID = 1L;

  public FileStorageException(String message) {
    super(message);
  }

}
