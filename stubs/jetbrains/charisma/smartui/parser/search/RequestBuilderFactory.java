// Stand-in of the host (issue tracker): the issue search (bean "requestBuilderFactory"), plainest
// query language. A query is terms separated by spaces, all of which an issue must match; it runs
// over the issues of the given project (all projects when null):
//   term  := "#Resolved" | "#Unresolved" | NAME ":" VALUE | NAME ":" VALUE ".." VALUE
//   NAME  := the text up to ":" (it may hold spaces: "Fixed in build:"), or a braced text
//   VALUE := a word, ending at a space or at ".." ("a..b" and "a .. b" are both ranges), or a
//            braced text: {1.0 beta}
// The names (matched ignoring case, as are values):
//   updated: FROM .. TO        the issue's "updated" time, FROM <= updated <= TO; times are
//   resolved date: FROM .. TO  yyyy-MM-dd'T'HH:mm:ss in the host's time zone, both ends taken to
//                              the second (a single time is the range of that second)
//   State: VALUE               the issue's "state"
//   FIELD: VALUE               a custom field of the project: one of the issue's values has that name
// Anything else is an error (IllegalArgumentException).
// secure() keeps only the issues of projects the current user may read (READ_PROJECT).
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.core.dates.DateFormats;
import jetbrains.youtrack.core.security.Permission;
import jetbrains.youtrack.core.security.Security;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class RequestBuilderFactory {
  public RequestBuilder newRequestBuilder(String query, Entity project) {
    return new RequestBuilder(parse(query == null ? "" : query, project), project);
  }

  public static class RequestBuilder {
    private final Predicate<Entity> matches;
    private final Entity project;
    private boolean secure;

    RequestBuilder(Predicate<Entity> matches, Entity project) {
      this.matches = matches;
      this.project = project;
    }

    public RequestBuilder secure() {
      secure = true;
      return this;
    }

    public Iterable<Entity> issues() {
      Entity user = secure ? ((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get() : null;
      Security security = secure ? (Security) ServiceLocator.getBean("security") : null;
      return TransientEntityStore.getInstance().getAll("Issue").stream()
          .filter(i -> project == null || i.getLink("project") == project)
          .filter(i -> !secure || security.hasPermission(user, Permission.READ_PROJECT, i.getLink("project")))
          .filter(matches).collect(Collectors.toList());
    }
  }

  private static Predicate<Entity> parse(String q, Entity project) {
    Predicate<Entity> all = i -> true;
    int[] at = {0};
    while (skipSpaces(q, at) < q.length()) {
      Predicate<Entity> term;
      if (q.charAt(at[0]) == '#') {
        at[0]++;
        String tag = atom(q, at, false);
        if (!tag.equalsIgnoreCase("Resolved") && !tag.equalsIgnoreCase("Unresolved")) {
          throw new IllegalArgumentException("Unknown term #" + tag + " in query: " + q);
        }
        boolean resolved = tag.equalsIgnoreCase("Resolved");
        term = i -> (i.getProperty("resolved") != null) == resolved;
      } else {
        String name = atom(q, at, true);
        if (at[0] >= q.length() || q.charAt(at[0]) != ':') {
          throw new IllegalArgumentException("Expected ':' after " + name + " in query: " + q);
        }
        at[0]++;
        skipSpaces(q, at);
        String from = atom(q, at, false);
        String to = null;
        if (q.startsWith("..", skipSpaces(q, at))) {
          at[0] += 2;
          skipSpaces(q, at);
          to = atom(q, at, false);
        }
        term = term(name, from, to, project, q);
      }
      all = all.and(term);
    }
    return all;
  }

  private static Predicate<Entity> term(String name, String from, String to, Entity project, String q) {
    if (name.equalsIgnoreCase("updated") || name.equalsIgnoreCase("resolved date")) {
      String property = name.equalsIgnoreCase("updated") ? "updated" : "resolved";
      long start = time(from, q);
      long end = time(to == null ? from : to, q) + 999;
      return i -> i.getProperty(property) != null && (Long) i.getProperty(property) >= start && (Long) i.getProperty(property) <= end;
    }
    if (to != null) {
      throw new IllegalArgumentException("No range for " + name + " in query: " + q);
    }
    if (name.equalsIgnoreCase("State")) {
      return i -> from.equalsIgnoreCase((String) i.getProperty("state"));
    }
    List<Entity> fields = new ArrayList<>();
    (project == null ? TransientEntityStore.getInstance().getAll("ProjectCustomField") : project.getLinks("fields")).forEach(fields::add);
    for (Entity field : fields) {
      Object fieldName = field.getLink("prototype").getProperty("name");
      if (name.equalsIgnoreCase((String) fieldName)) {
        return i -> {
          for (Entity value : i.getLinks("field:" + fieldName)) {
            if (from.equalsIgnoreCase((String) value.getProperty("name"))) {
              return true;
            }
          }
          return false;
        };
      }
    }
    throw new IllegalArgumentException("Unknown field " + name + " in query: " + q);
  }

  private static long time(String value, String q) {
    Entity meta = (Entity) ServiceLocator.getBean("applicationMetaData");
    String zone = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(meta, "ApplicationMetaData")).getDefaultTimeZoneId(meta);
    DateTimeFormatter format = DateFormats.INSTANCE.getFormatter("parsableTimeFormat").withZone(DateTimeZone.forID(zone));
    try {
      return format.parseMillis(value);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Bad time " + value + " in query: " + q, e);
    }
  }

  private static int skipSpaces(String q, int[] at) {
    while (at[0] < q.length() && Character.isWhitespace(q.charAt(at[0]))) {
      at[0]++;
    }
    return at[0];
  }

  /** A braced text; else a name: the text up to ':'; a value: a word ending at a space or "..". */
  private static String atom(String q, int[] at, boolean name) {
    int start = at[0];
    if (start < q.length() && q.charAt(start) == '{') {
      int end = q.indexOf('}', start);
      if (end < 0) {
        throw new IllegalArgumentException("Missing '}' in query: " + q);
      }
      at[0] = end + 1;
      return q.substring(start + 1, end).trim();
    }
    while (at[0] < q.length() && (name ? q.charAt(at[0]) != ':'
        : !Character.isWhitespace(q.charAt(at[0])) && "{}".indexOf(q.charAt(at[0])) < 0 && !q.startsWith("..", at[0]))) {
      at[0]++;
    }
    if (at[0] == start) {
      throw new IllegalArgumentException("Expected a word at " + start + " in query: " + q);
    }
    return q.substring(start, at[0]).trim();
  }
}
