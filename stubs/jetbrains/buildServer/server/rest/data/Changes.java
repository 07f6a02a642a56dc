// Stand-in of TeamCity: a list of VCS changes.
package jetbrains.buildServer.server.rest.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Changes {
  public List<Change> changes;
}
