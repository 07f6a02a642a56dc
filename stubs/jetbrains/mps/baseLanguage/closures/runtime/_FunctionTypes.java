// Stand-in of the host (issue tracker): the function types of the closures runtime.
package jetbrains.mps.baseLanguage.closures.runtime;

public class _FunctionTypes {
  public interface _return_P0_E0<R> {
    R invoke();
  }

  public interface _return_P1_E0<R, P1> {
    R invoke(P1 p);
  }

  public interface _void_P1_E0<P1> {
    void invoke(P1 p);
  }
}
