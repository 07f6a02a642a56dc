// Stand-in of the host (issue tracker): reading links of the in-memory store.
package com.jetbrains.teamsys.dnq.association;

import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;

public class AssociationSemantics {
  public static Entity getToOne(Entity source, String linkName) {
    return source == null ? null : source.getLink(linkName);
  }

  public static Iterable<Entity> getToMany(Entity source, String linkName) {
    return source == null ? Collections.emptyList() : source.getLinks(linkName);
  }
}
