// Stand-in of the host (issue tracker): writing to-one links of the in-memory store.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.entitystore.Entity;

public class DirectedAssociationSemantics {
  public static void setToOne(Entity source, String linkName, Entity target) {
    source.setLink(linkName, target);
  }
}
