// Stand-in of the host (issue tracker): the application's named date formats.
package jetbrains.youtrack.core.dates;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateFormats {
  public static final DateFormats INSTANCE = new DateFormats();

  private final DateTimeFormatter parsableTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");

  public DateTimeFormatter getFormatter(String name) {
    if ("parsableTimeFormat".equals(name)) {
      return parsableTimeFormat;
    }
    throw new IllegalArgumentException("Unknown date format: " + name);
  }
}
