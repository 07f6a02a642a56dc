// Stand-in of the host (issue tracker): the command language (bean "commandService"), plainest form.
//   command := FIELD " " VALUE
// FIELD is "State" or the name of a custom field of the issue's project (names match ignoring case;
// the longest matching name wins, so "Fixed in build 1.0" sets field "Fixed in build" to "1.0").
// VALUE is the rest of the command:
//   - State: one of STATES (the issue property "state"); a resolved state (RESOLVED_STATES) sets the
//     issue's "resolved" to now unless it is resolved already, any other state clears it;
//   - a bundle field (e.g. a build field): the name of an element of the field's bundle, which
//     becomes the value of a single-value field or is added to the values of a multi-value one
//     (prototype typeName ending in "[*]").
// Anything else is an error: hasErrors() is true and execute changes nothing. Applying a command
// sets the issue's "updated" to now.
package jetbrains.youtrack.api.commands;

import java.util.List;
import java.util.Set;
import jetbrains.exodus.entitystore.Entity;

public class CommandService {
  public static final List<String> STATES = List.of("Submitted", "Open", "In Progress", "Reopened", "Fixed", "Verified", "Duplicate", "Won't fix");
  public static final Set<String> RESOLVED_STATES = Set.of("Fixed", "Verified", "Duplicate", "Won't fix");

  public ICommandList parse(String command, Entity issue) {
    String text = command == null ? "" : command.trim();
    String state = valueAfter(text, "State");
    if (state != null) {
      for (String s : STATES) {
        if (s.equalsIgnoreCase(state)) {
          return new CommandList(issue, text, null, () -> setState(issue, s));
        }
      }
      return new CommandList(issue, text, "Unknown state: " + state, null);
    }
    Entity field = null;
    String name = "";
    for (Entity f : issue.getLink("project").getLinks("fields")) {
      String n = (String) f.getLink("prototype").getProperty("name");
      if (n.length() > name.length() && valueAfter(text, n) != null) {
        field = f;
        name = n;
      }
    }
    if (field == null) {
      return new CommandList(issue, text, "Unknown command: " + text, null);
    }
    String value = valueAfter(text, name);
    boolean multi = ((String) field.getLink("prototype").getProperty("typeName")).endsWith("[*]");
    Entity bundle = field.getLink("bundle");
    for (Entity element : bundle == null ? List.<Entity>of() : bundle.getLinks("values")) {
      if (value.equalsIgnoreCase((String) element.getProperty("name"))) {
        String link = "field:" + name;
        return new CommandList(issue, text, null, () -> {
          if (!multi) {
            issue.setLink(link, null);
          }
          issue.addLink(link, element);
        });
      }
    }
    return new CommandList(issue, text, "No value '" + value + "' in field " + name, null);
  }

  /** The rest of the text after the field name and a space, or null when the text doesn't start so. */
  private static String valueAfter(String text, String field) {
    boolean match = text.length() > field.length() + 1 && text.regionMatches(true, 0, field, 0, field.length())
        && text.charAt(field.length()) == ' ';
    return match ? text.substring(field.length() + 1).trim() : null;
  }

  private static void setState(Entity issue, String state) {
    issue.setProperty("state", state);
    if (!RESOLVED_STATES.contains(state)) {
      issue.setProperty("resolved", null);
    } else if (issue.getProperty("resolved") == null) {
      issue.setProperty("resolved", System.currentTimeMillis());
    }
  }

  private static class CommandList implements ICommandList {
    private final Entity issue;
    private final String command;
    private final String error;
    private final Runnable action;

    CommandList(Entity issue, String command, String error, Runnable action) {
      this.issue = issue;
      this.command = command;
      this.error = error;
      this.action = action;
    }

    public void execute(boolean flag) {
      if (action != null) {
        action.run();
        issue.setProperty("updated", System.currentTimeMillis());
      }
    }

    public boolean hasErrors() {
      return error != null;
    }

    @Override
    public String toString() {
      return error == null ? command : command + " (" + error + ")";
    }
  }
}
