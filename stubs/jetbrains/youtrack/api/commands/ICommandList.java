// Stand-in of the host (issue tracker): a parsed command, ready to apply to its issue.
package jetbrains.youtrack.api.commands;

public interface ICommandList {
  /** Applies the command unless it has errors (the flag is not used). */
  void execute(boolean flag);

  boolean hasErrors();
}
