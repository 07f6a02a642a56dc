// Stand-in of the host (issue tracker): bean lookup in the application's Spring context.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ApplicationContext;

public class ServiceLocator {
  private static volatile ApplicationContext context;

  /**
   * Called by the host boot once the context is made.
   */
  public static void setContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  public static Object getBean(String name) {
    if (context == null) {
      throw new IllegalStateException("No application context set");
    }
    return context.getBean(name);
  }
}
