// Stand-in of TeamCity: a list of builds.
package jetbrains.buildServer.server.rest.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Builds {
  public List<Build> builds;
}
