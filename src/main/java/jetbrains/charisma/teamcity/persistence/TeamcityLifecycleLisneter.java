/*
 * On application start, registers the TeamCity build association; stopping does nothing.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.youtrack.api.application.AppLifecycleListener;

public class TeamcityLifecycleLisneter implements AppLifecycleListener {
  public TeamcityLifecycleLisneter() {
  }

  public void start() {
    TeamcityBuild.registerAssociation();
  }

  public void stop() {
  }
}
