// Stand-in for the portal's logger: hands on to SLF4J.
package org.exoplatform.services.log;

import org.slf4j.Logger;

public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String message, Object... arguments) {
    logger.debug(message, arguments);
  }

  public void warn(String message, Object... arguments) {
    logger.warn(message, arguments);
  }

}
