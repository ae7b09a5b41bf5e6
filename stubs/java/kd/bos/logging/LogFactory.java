// Stand-in for the host platform's LogFactory: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {

  public static Log getLog(Class<?> type) {
    Logger logger = Logger.getLogger(type.getName());
    // Messages go out at FINE, which java.util.logging hides at its default INFO level, unlike the
    // platform log's info.
    return logger::fine;
  }
}
