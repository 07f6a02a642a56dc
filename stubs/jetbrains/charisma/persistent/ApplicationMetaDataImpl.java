// Stand-in of the host (issue tracker): the persistent class of the application's settings entity.
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.joda.time.DateTimeZone;

public class ApplicationMetaDataImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("ApplicationMetaData", this);
  }

  /** The property defaultTimeZoneId, else the JVM's time zone. */
  public String getDefaultTimeZoneId(Entity appMetaData) {
    String id = (String) appMetaData.getProperty("defaultTimeZoneId");
    return id != null ? id : DateTimeZone.getDefault().getID();
  }
}
