// Stand-in of TeamCity: a project with its parent chain.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Project {
  public String id;
  public String name;
  public String description;
  public boolean archived;
  public String parentProjectId;
  public Project parentProject;
}
