// Stand-in of the host (issue tracker): an entity of the in-memory entity store.
package jetbrains.exodus.entitystore;

public interface Entity {
  String getType();

  String toIdString();

  Comparable getProperty(String name);

  void setProperty(String name, Comparable value);

  Entity getLink(String name);

  void setLink(String name, Entity target);

  Iterable<Entity> getLinks(String name);

  void addLink(String name, Entity target);

  void delete();
}
