// Stand-in of the host (issue tracker): reading and writing properties of the in-memory store.
package com.jetbrains.teamsys.dnq.association;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import org.apache.commons.codec.digest.DigestUtils;

public class PrimitiveAssociationSemantics {
  /**
   * An unset Boolean reads as false (on no entity too), as the store keeps no null booleans.
   */
  @SuppressWarnings("unchecked")
  public static <T> T get(Entity e, String property, Class<T> type, T nullValue) {
    Object v = e == null ? null : e.getProperty(property);
    if (v == null) {
      return type == Boolean.class ? (T) Boolean.FALSE : nullValue;
    }
    return (T) v;
  }

  public static Object get(Entity e, String property, Object nullValue) {
    Object v = e == null ? null : e.getProperty(property);
    return v == null ? nullValue : v;
  }

  public static void set(Entity e, String property, Comparable value, Class<?> type) {
    if (value instanceof Number && type == Long.class) {
      value = ((Number) value).longValue();
    } else if (value instanceof Number && type == Integer.class) {
      value = ((Number) value).intValue();
    }
    e.setProperty(property, value);
  }

  public static void set(Entity e, String property, Comparable value) {
    e.setProperty(property, value);
  }

  public static void setHashed(Entity e, String property, String value) {
    e.setProperty(property, value == null ? null : DigestUtils.sha256Hex(value));
  }

  @SuppressWarnings("unchecked")
  public static <T> T getOldValue(TransientEntity e, String property, Class<T> type, T nullValue) {
    Object v = e.getOldValue(property);
    return v == null ? nullValue : (T) v;
  }
}
