// Stand-in of the host (issue tracker): the user-facing message of an exception.
package jetbrains.youtrack.integration.misc;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

public class ExceptionOutputUtils {
  /**
   * A LocalizedLogicException's own message; otherwise the exception's message (or its class name
   * when it has none), used as the key, which a missing key shows as itself.
   */
  public static LocalizationObject createLocalizationObject(Throwable e) {
    if (e instanceof LocalizedLogicException) {
      return ((LocalizedLogicException) e).getLocalizationObject();
    }
    String message = e.getMessage();
    return new LocalizationObject(message != null ? message : e.getClass().getName());
  }
}
