// Stand-in for the host platform's TimeServiceHelper: the server's clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

  public static Date now() {
    return new Date();
  }
}
