// Replacement of the supply-chain common library's DateUtil: date formatting.
package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

  public static String date2str(Date date, String pattern) {
    return new SimpleDateFormat(pattern).format(date);
  }
}
