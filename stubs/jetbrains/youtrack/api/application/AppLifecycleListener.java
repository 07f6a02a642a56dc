// Stand-in of the host (issue tracker): told when the application starts and stops.
package jetbrains.youtrack.api.application;

public interface AppLifecycleListener {
  void start();

  void stop();
}
