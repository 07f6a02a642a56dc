// Stand-in of TeamCity: a list of build configuration references.
package jetbrains.buildServer.server.rest.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BuildTypes {
  public List<BuildTypeRef> buildTypes;
}
