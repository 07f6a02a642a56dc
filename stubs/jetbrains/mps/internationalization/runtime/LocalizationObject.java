// Stand-in of the host (issue tracker): a message key with its arguments, localized on demand.
package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizationObject {
  private final String key;
  private final Object[] args;

  public LocalizationObject(String key, Object... args) {
    this.key = key;
    this.args = args;
  }

  public String getLocalizedMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(key, args);
  }
}
