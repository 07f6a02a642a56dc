// Stand-in of the host (issue tracker): renders a text builder body to a string.
package jetbrains.mps.webr.runtime.util;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import webr.framework.textBuilder.TBuilderContext;

public class ContentBuilder {
  /** The flag is not used by this stand-in. */
  public static String toString(_FunctionTypes._void_P1_E0<TBuilderContext> body, boolean flag) {
    TBuilderContext context = new TBuilderContext();
    body.invoke(context);
    return context.toString();
  }
}
