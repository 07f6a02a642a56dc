/*
 * Presents a stored TeamCity server entity through the TeamcityServerTest interface, reading each
 * connection setting from the entity on every call rather than caching it. The enabled state comes
 * from the TeamcityServer persistent class, and the ok and failure callbacks do nothing.
 */
package jetbrains.charisma.teamcity.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExistingServerTest implements TeamcityServerTest {

  private Entity server;

  public ExistingServerTest(Entity server) {
    this.server = server;
  }

  public String getUrl() {
    return PrimitiveAssociationSemantics.get(server, "url", String.class, null);
  }

  public String getLogin() {
    return PrimitiveAssociationSemantics.get(server, "login", String.class, null);
  }

  public String getPassword() {
    return PrimitiveAssociationSemantics.get(server, "password", String.class, null);
  }

  /**
   * The stored Integer is unboxed to int, so the entity must have socketTimeOut set.
   */
  public int getSocketTimeout() {
    return PrimitiveAssociationSemantics.get(server, "socketTimeOut", Integer.class, null);
  }

  /**
   * The same unboxing rule applies to readTimeOut.
   */
  public int getReadTimeout() {
    return PrimitiveAssociationSemantics.get(server, "readTimeOut", Integer.class, null);
  }

  public Entity getSslKey() {
    return AssociationSemantics.getToOne(server, "sslKey");
  }

  public void ok(TeamcityRest rest) {
  }

  public void failure(String message) {
  }

  public boolean isEnabled() {
    return ((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(server, "TeamcityServer")).isEnabled(server);
  }
}
