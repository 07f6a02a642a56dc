/*
 * Converts a build read from the TeamCity REST layer into the common build DTO, copying its id,
 * number, branch fields, start time, build type and the ids of its related issues.
 */
package jetbrains.charisma.teamcity.persistence;

import java.util.HashSet;

import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.youtrack.integration.build.BuildStatus;
import jetbrains.youtrack.integration.build.BuildType;
import jetbrains.youtrack.integration.build.CommonBuildDTO;
import jetbrains.youtrack.integration.vcs.VcsUtils;

public class TeamcityBuildDTO extends CommonBuildDTO {
  public TeamcityBuildDTO(Build build) {
    this.id = build.id;
    this.number = build.number;
    this.defaultBranch = build.defaultBranch;
    this.branch = build.branchName;
    this.start = VcsUtils.toDatetime(build.startDate);
    // Only a status equal to "success", ignoring case, counts as successful; any other value,
    // including null, maps to FAILED.
    this.status = "success".equalsIgnoreCase(build.status) ? BuildStatus.SUCCESSFUL : BuildStatus.FAILED;
    this.relatedIssues = SetSequence.fromSet(new HashSet<String>());
    // A build with no related-issues block keeps the empty set, and duplicate issue ids collapse
    // because the target is a hash set.
    if (build.relatedIssues != null) {
      SetSequence.fromSet(this.relatedIssues).addSequence(Sequence.fromIterable(build.relatedIssues.issueUsage).select(new ISelector<IssueUsage, String>() {
        public String select(IssueUsage it) {
          return it.issue.id;
        }
      }));
    }
    this.type = new BuildType(build.buildType.id, build.buildType.name);
  }
}
