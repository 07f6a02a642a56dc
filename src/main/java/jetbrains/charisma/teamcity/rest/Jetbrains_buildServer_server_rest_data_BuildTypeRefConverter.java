/*
 * Converts a BuildTypeRef to and from its id string, and only the id is carried across.
 */
package jetbrains.charisma.teamcity.rest;

import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter extends FixedClassConverter {
  public Jetbrains_buildServer_server_rest_data_BuildTypeRefConverter () {
    super(BuildTypeRef.class);
  }

  public String toString(Object value) {
    return  doToString((BuildTypeRef) value);
  }

  private String doToString(BuildTypeRef value) {
    return value.id;
  }

  /**
   * Empty and null input both give null. Any other string becomes a new reference holding only
   * that id, so "bt1" comes back as "bt1" through toString.
   */
  public Object fromString(String typeName, String valueAsString) {
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    if (valueAsString == null) {
      return null;
    }
    BuildTypeRef pr = new BuildTypeRef();
    pr.id = valueAsString;

    return pr;
  }
}
