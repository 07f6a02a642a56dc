// Stand-in of the host (issue tracker): the persistent class of a bundle of builds (BuildsBundle:
// name; link "values" to Build entities with name, assembleDate and link "bundle").
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BuildsBundleImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("BuildsBundle", this);
  }

  /** The bundle's build of that name, else a new one added to the bundle. */
  public Entity findOrCreateElement(String name, Entity bundle) {
    for (Entity build : bundle.getLinks("values")) {
      if (name.equals(build.getProperty("name"))) {
        return build;
      }
    }
    Entity build = TransientEntityStore.getInstance().newEntity("Build");
    build.setProperty("name", name);
    build.setLink("bundle", bundle);
    bundle.addLink("values", build);
    return build;
  }
}
