// Stand-in for the portal's logger factory: hands on to SLF4J.
package org.exoplatform.services.log;

import org.slf4j.LoggerFactory;

public class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }

}
