// Stand-in of TeamCity: a reference to a build configuration.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BuildTypeRef {
  public String id;
  public String name;
  public String href;
}
