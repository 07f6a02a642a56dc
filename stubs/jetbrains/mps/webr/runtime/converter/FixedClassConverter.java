// Stand-in of the host (issue tracker): a string converter for values of one class.
package jetbrains.mps.webr.runtime.converter;

public abstract class FixedClassConverter {
  public final Class<?> type;

  public FixedClassConverter(Class<?> type) {
    this.type = type;
  }

  public abstract String toString(Object value);

  public abstract Object fromString(String typeName, String valueAsString);
}
