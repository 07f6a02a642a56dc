// Stand-in of TeamCity: a VCS change.
package jetbrains.buildServer.server.rest.data;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Change {
  public long id;
  public String href;
  public String date;
  public String username;
  public UserRef user;
  public String displayVersion;
  public String comment;
  public FileChanges fileChanges;

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class FileChanges {
    public List<String> files;
  }
}
