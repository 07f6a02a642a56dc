/*
 * Creates the TeamCity system user entity. run registers this instance under the TeamcityUser
 * type, and the static constructor looks that instance up and calls _constructor, so run must come
 * first. Each new user gets a random login and password plus a localized full name, and isSystem
 * reports every entity as a system user.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.math.BigInteger;
import java.security.SecureRandom;

import jetbrains.charisma.persistence.user.SuperUserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityUserImpl extends SuperUserImpl {
  private static String __ENTITY_TYPE__ = "TeamcityUser";
  private static String LOGIN_PREFIX = "teamcity_user_";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    final SecureRandom random = new SecureRandom();
    final String id = String.valueOf(Math.abs(random.nextInt()));
    // This is 130 random bits written in base 32, so at most 26 characters. Only its hash is
    // stored, and the plain text is neither kept nor returned.
    final String password = new BigInteger(130, random).toString(32);
    PrimitiveAssociationSemantics.set(entity, "login", LOGIN_PREFIX + id, String.class);
    PrimitiveAssociationSemantics.setHashed(entity, "password", password);
    PrimitiveAssociationSemantics.set(entity, "fullName", getFullName(), String.class);
    return entity;
  }

  public boolean isSystem(Entity es) {
    return true;
  }

  public static Entity constructor() {
    return ((TeamcityUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String getFullName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TeamcityUser.JetBrains_TeamCity", new Object[0]);
  }
}
