// Stand-in of the host (issue tracker): the localizer (bean "localizer") over message bundles.
package jetbrains.mps.internationalization.runtime;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class Localizer {
  private final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

  /**
   * Loads the bundles (resource base names, e.g. "messages") for getLocale(); they are looked up
   * in this order.
   */
  public Localizer(String... bundleBaseNames) {
    for (String name : bundleBaseNames) {
      bundles.add(ResourceBundle.getBundle(name, getLocale()));
    }
  }

  /**
   * The message of the first bundle that has the key, formatted with MessageFormat; a missing key
   * gives the key itself.
   */
  public String localizedMsg(String key, Object... args) {
    for (ResourceBundle bundle : bundles) {
      if (bundle.containsKey(key)) {
        return new MessageFormat(bundle.getString(key), getLocale()).format(args == null ? new Object[0] : args);
      }
    }
    return key;
  }

  public Locale getLocale() {
    return Locale.ENGLISH;
  }
}
