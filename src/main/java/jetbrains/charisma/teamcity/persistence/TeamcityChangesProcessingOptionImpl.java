/*
 * Defines the persistent enumeration of how TeamCity changes are processed: not attached,
 * attached, or attached with their commands applied. The three constants share one container that
 * lists them. run registers both this class instance and that container under the entity type
 * name, so the persistence layer can resolve them by that name. An option's display name is the
 * constant name stored on its entity.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityChangesProcessingOptionImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "TeamcityChangesProcessingOption";
  /**
   * Lists all three constants; this enumeration references no other enums and needs no static
   * setup.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{DO_NOT_ATTACH, ATTACH, ATTACH_AND_APPLY_COMMANDS};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    public void initStaticVariables() {
    }
  };

  public static final EnumConst DO_NOT_ATTACH = new EnumConst("DO_NOT_ATTACH", "TeamcityChangesProcessingOption", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };

  public static final EnumConst ATTACH = new EnumConst("ATTACH", "TeamcityChangesProcessingOption", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };

  public static final EnumConst ATTACH_AND_APPLY_COMMANDS = new EnumConst("ATTACH_AND_APPLY_COMMANDS", "TeamcityChangesProcessingOption", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };

  /**
   * Every constant's update hook calls this, and it does nothing, so the constant entities carry
   * no fields beyond their name.
   */
  private static void updateConstructor(final Entity entity) {
  }

  private static final String __CLASS_SIMPLE_NAME__ = "TeamcityChangesProcessingOption";

  public TeamcityChangesProcessingOptionImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(final Entity entity) {
    super.getDisplayName(entity);
    return PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

}
