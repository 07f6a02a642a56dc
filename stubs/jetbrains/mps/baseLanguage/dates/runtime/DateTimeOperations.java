// Stand-in of the host (issue tracker): date operations over joda-time.
package jetbrains.mps.baseLanguage.dates.runtime;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeOperations {
  /**
   * Compares two instants (millis) rounded down to the precision. A null equals only null and is
   * never greater or less than anything.
   */
  public static boolean compare(Long left, CompareType op, Long right, DateTimeFieldType precision) {
    if (left == null || right == null) {
      return op == CompareType.EQ && left == right;
    }
    long a = new DateTime(left.longValue()).property(precision).roundFloorCopy().getMillis();
    long b = new DateTime(right.longValue()).property(precision).roundFloorCopy().getMillis();
    return op == CompareType.EQ ? a == b : a > b;
  }

  public static DateTime convert(Long millis, DateTimeZone zone) {
    return millis == null ? null : new DateTime(millis.longValue(), zone);
  }

  public static String print(DateTime dateTime, DateTimeFormatter formatter, Locale locale) {
    return dateTime == null ? "" : formatter.withLocale(locale).print(dateTime);
  }
}
