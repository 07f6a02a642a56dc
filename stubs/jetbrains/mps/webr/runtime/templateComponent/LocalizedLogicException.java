// Stand-in of the host (issue tracker): an error to be shown to the user with a localized message.
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.youtrack.integration.misc.ExceptionOutputUtils;

public class LocalizedLogicException extends LogicException {
  private final LocalizationObject message;

  public LocalizedLogicException(LocalizationObject message) {
    this(message, null);
  }

  /**
   * The message is the cause's.
   */
  public LocalizedLogicException(Throwable cause) {
    this(null, cause);
  }

  public LocalizedLogicException(LocalizationObject message, Throwable cause) {
    super(null, cause);
    this.message = message;
  }

  public LocalizationObject getLocalizationObject() {
    return message != null ? message : ExceptionOutputUtils.createLocalizationObject(getCause());
  }

  @Override
  public String getMessage() {
    return getLocalizationObject().getLocalizedMessage();
  }
}
