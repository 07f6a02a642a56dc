/*
 * Converts a Project to and from its id string, so only the id survives a round trip.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.buildServer.server.rest.data.Project;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_buildServer_server_rest_data_ProjectConverter extends FixedClassConverter {
  public Jetbrains_buildServer_server_rest_data_ProjectConverter () {
    super(Project.class);
  }

  public String toString(Object value) {
    return  doToString((Project) value);
  }

  private String doToString(Project value) {
    return value.id;
  }

  /**
   * Empty text is treated like null and gives null. Otherwise a new Project is built with only its
   * id set.
   */
  public Object fromString(String typeName, String valueAsString) {
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    if (valueAsString == null) {
      return null;
    }
    Project pr = new Project();
    pr.id = valueAsString;

    return pr;
  }
}
