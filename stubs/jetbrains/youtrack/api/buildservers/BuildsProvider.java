// Stand-in of the host (issue tracker): the defaults of build server integrations (bean
// "buildsProvider").
package jetbrains.youtrack.api.buildservers;

/**
 * The default build mapping query selects the issues resolved between the previous build and this
 * one. Before the search, the plugin replaces the two placeholders with times in the
 * "parsableTimeFormat" (yyyy-MM-dd'T'HH:mm:ss) of the application's default time zone, so the
 * search runs e.g. "resolved date: 2024-01-05T10:15:31 .. 2024-01-05T11:00:00". Grammar the search
 * needs: {@code resolved date: FROM .. TO}, the issues of the project whose "resolved" time lies
 * in [FROM, TO], both ends inclusive to the second.
 */
public class BuildsProvider {
  public String getDefaultBuildMappingQuery() {
    return "resolved date: " + getPrevBuildTimePlaceholder() + " .. " + getBuildTimePlaceholder();
  }

  public String getBuildTimePlaceholder() {
    return "{build time}";
  }

  public String getPrevBuildTimePlaceholder() {
    return "{prev build time}";
  }
}
