// Stand-in of the host (issue tracker): the build configuration a build ran in.
package jetbrains.youtrack.integration.build;

public class BuildType {
  public String id;
  public String name;

  public BuildType(String id, String name) {
    this.id = id;
    this.name = name;
  }
}
