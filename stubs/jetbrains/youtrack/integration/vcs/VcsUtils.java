// Stand-in of the host (issue tracker): reading TeamCity's date-times.
package jetbrains.youtrack.integration.vcs;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

public class VcsUtils {
  private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssZ");

  /** Milliseconds of a time such as 20240105T101530+0100; null for null or "". */
  public static Long toDatetime(String date) {
    return date == null || date.isEmpty() ? null : OffsetDateTime.parse(date, FORMAT).toInstant().toEpochMilli();
  }
}
