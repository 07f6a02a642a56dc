// Stand-in of the host (issue tracker): mutable holders that closures write to.
package jetbrains.mps.baseLanguage.closures.runtime;

public class Wrappers {
  public static class _T<T> {
    public T value;

    public _T(T value) {
      this.value = value;
    }
  }
}
