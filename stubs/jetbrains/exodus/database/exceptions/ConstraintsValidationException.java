// Stand-in of the host (issue tracker): a flush refused by a constraint.
package jetbrains.exodus.database.exceptions;

public class ConstraintsValidationException extends RuntimeException {
  public ConstraintsValidationException(UserConstraintValidationException cause) {
    super(cause.getMessage(), cause);
  }
}
