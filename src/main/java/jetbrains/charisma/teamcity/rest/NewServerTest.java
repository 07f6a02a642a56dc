/*
 * Supplies connection settings for a server that is not yet stored, holding exactly the values
 * passed to the constructor. This lets it be tested through the same TeamcityServerTest interface
 * as a stored server.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.exodus.entitystore.Entity;

public class NewServerTest implements TeamcityServerTest {

  private String url;
  private String login;
  private String password;
  private int socketTimeout;
  private int readTimeout;
  private Entity sslKey;

  public NewServerTest(String url, Entity sslKey, String login, String password, int socketTimeout, int readTimeout) {
    this.url = url;
    this.sslKey = sslKey;
    this.login = login;
    this.password = password;
    this.socketTimeout = socketTimeout;
    this.readTimeout = readTimeout;
  }

  public String getUrl() {
    return url;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public int getSocketTimeout() {
    return socketTimeout;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public Entity getSslKey() {
    return sslKey;
  }

  public void ok(TeamcityRest rest) {
  }

  public void failure(String message) {
  }

  /**
   * No stored flag is read, so it always reports enabled. The ok and failure callbacks are no-ops.
   */
  public boolean isEnabled() {
    return true;
  }
}
