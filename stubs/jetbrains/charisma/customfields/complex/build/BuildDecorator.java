// Stand-in of the host (issue tracker): renders extra HTML next to a Build value (the host shows
// decorate's result after the build's name).
package jetbrains.charisma.customfields.complex.build;

import jetbrains.exodus.entitystore.Entity;

public abstract class BuildDecorator {
  public abstract String decorate(Entity buildEntity);
}
