// Stand-in of the host (issue tracker): the application's name, version and build (bean
// "centralManager").
package webr.framework.controller;

public class CentralManager {
  private final String name;
  private final String version;
  private final String build;

  public CentralManager(String name, String version, String build) {
    this.name = name;
    this.version = version;
    this.build = build;
  }

  public String getApplicationName() {
    return name;
  }

  public String getAppicationVersion() {
    return version;
  }

  public String getAppicationBuild() {
    return build;
  }
}
