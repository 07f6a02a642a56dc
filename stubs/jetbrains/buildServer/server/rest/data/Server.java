// Stand-in of TeamCity: the server version.
package jetbrains.buildServer.server.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Server {
  public int versionMajor;
  public int versionMinor;
}
