// Stand-in of the host (issue tracker): the persistent enum of reasons a change has no user
// (entity type NoUserReason).
package jetbrains.youtrack.integration.vcs;

import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

public class NoUserReasonImpl {
  public static final EnumConst TEAMCITY_NO_USER_INFO_PROVIDED = reason("TEAMCITY_NO_USER_INFO_PROVIDED");
  public static final EnumConst TEAMCITY_NO_USER = reason("TEAMCITY_NO_USER");
  public static final EnumConst TEAMCITY_ERROR_RETRIEVING_USER = reason("TEAMCITY_ERROR_RETRIEVING_USER");
  public static final EnumConst TEAMCITY_NO_EMAIL_FOR_THAT_USER = reason("TEAMCITY_NO_EMAIL_FOR_THAT_USER");
  public static final EnumConst TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL = reason("TEAMCITY_NO_USER_IN_YOUTRACK_BY_EMAIL");
  public static final EnumConst TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL = reason("TEAMCITY_USER_IS_NOT_UNIQUE_BY_EMAIL");

  private static EnumConst reason(String name) {
    return new EnumConst(name, "NoUserReason", null);
  }
}
