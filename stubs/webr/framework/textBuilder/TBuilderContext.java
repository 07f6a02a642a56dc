// Stand-in of the host (issue tracker): the text a template writes, with an indent level.
package webr.framework.textBuilder;

public class TBuilderContext {
  private final StringBuilder text = new StringBuilder();
  private int indent;

  public void append(String s) {
    text.append(s);
  }

  public void appendIndent() {
    for (int i = 0; i < indent; i++) {
      text.append("  ");
    }
  }

  public void appendNewLine() {
    text.append('\n');
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
