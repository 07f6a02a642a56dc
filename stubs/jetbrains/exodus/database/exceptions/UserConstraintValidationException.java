// Stand-in of the host (issue tracker): a constraint broken by an entity.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.Entity;

public class UserConstraintValidationException extends RuntimeException {
  private final Entity entity;

  public UserConstraintValidationException(String message) {
    this(message, null);
  }

  public UserConstraintValidationException(String message, Entity entity) {
    super(message);
    this.entity = entity;
  }

  public Entity getEntity() {
    return entity;
  }
}
