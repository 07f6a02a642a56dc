// Stand-in of the host (issue tracker): an error to be shown to the user.
package jetbrains.mps.webr.runtime.templateComponent;

public class LogicException extends RuntimeException {
  public LogicException(String message) {
    super(message);
  }

  protected LogicException(String message, Throwable cause) {
    super(message, cause);
  }
}
