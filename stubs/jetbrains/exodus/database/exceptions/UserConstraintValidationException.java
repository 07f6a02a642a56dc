// Stand-in of the host (issue tracker): a constraint broken by an entity.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.Entity;

public class UserConstraintValidationException extends RuntimeException {
  public UserConstraintValidationException(String message) {
    super(message);
  }

  public UserConstraintValidationException(String message, Entity entity) {
    super(message);
  }
}
