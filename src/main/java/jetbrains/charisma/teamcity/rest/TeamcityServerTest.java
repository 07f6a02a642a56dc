/*
 * Carries the connection settings for a TeamCity test and receives the outcome: ok with the
 * client, or failure with a message.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.exodus.entitystore.Entity;

public interface TeamcityServerTest {
  boolean isEnabled();

  String getUrl();

  String getLogin();

  String getPassword();

  int getSocketTimeout();

  int getReadTimeout();

  Entity getSslKey();

  void ok(final TeamcityRest rest);

  void failure(String message);
}
