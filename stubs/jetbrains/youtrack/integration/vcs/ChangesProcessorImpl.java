// Stand-in of the host (issue tracker): the persistent class of a changes processor (entity type
// ChangesProcessor), which attaches VCS changes to the issues of its project that their comments
// name. Its log lines (progress messages among them) and processing state are kept in memory per
// processor.
package jetbrains.youtrack.integration.vcs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangesProcessorImpl extends BasePersistentClassImpl {
  private static final Log LOG = LogFactory.getLog(ChangesProcessorImpl.class);
  private static final int MAX_LOG_LINES = 1000;
  private static final Map<String, List<String>> logs = new HashMap<>();
  private static final Set<String> processing = new LinkedHashSet<>();

  /** Runs doProcess, the processor counting as processing meanwhile. */
  public void process(_FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, Entity processor) {
    String id = processor.toIdString();
    synchronized (processing) {
      processing.add(id);
    }
    try {
      doProcess(changesProvider, processor);
    } finally {
      synchronized (processing) {
        processing.remove(id);
      }
    }
  }

  /** Each change of the provider goes to processChange; the first pass over changes ends taxidermy. */
  protected void doProcess(_FunctionTypes._return_P1_E0<? extends Iterable<CommonChangeDTO>, ? super Entity> changesProvider, Entity processor) {
    Iterable<CommonChangeDTO> changes = changesProvider.invoke(processor);
    if (changes != null) {
      for (CommonChangeDTO c : changes) {
        processChange(c, processor);
      }
    }
    PrimitiveAssociationSemantics.set(processor, "taxidermy", false, Boolean.class);
  }

  /**
   * Attaches the change to each issue of the processor's project that its comment names by id
   * (SHORT-n): a new VcsChange per issue, or the existing one for that change id or version.
   */
  public void processChange(CommonChangeDTO c, Entity processor) {
    if (!canAttachChanges(processor) || c.comment == null) {
      return;
    }
    Entity project = AssociationSemantics.getToOne(processor, "project");
    String shortName = PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    Set<Long> numbers = new LinkedHashSet<>();
    Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(shortName) + "-(\\d+)\\b", Pattern.CASE_INSENSITIVE).matcher(c.comment);
    while (m.find()) {
      numbers.add(Long.parseLong(m.group(1)));
    }
    TransientEntityStore store = TransientEntityStore.getInstance();
    for (Long n : numbers) {
      Entity issue = store.getAll("Issue").stream()
          .filter(i -> project.equals(i.getLink("project")) && i.getProperty("numberInProject") instanceof Number
              && ((Number) i.getProperty("numberInProject")).longValue() == n)
          .findFirst().orElse(null);
      if (issue == null) {
        continue;
      }
      Entity existing = store.getAll("VcsChange").stream()
          .filter(v -> issue.equals(v.getLink("issue")) && processor.equals(v.getLink("processor")))
          .filter(v -> String.valueOf(v.getProperty("id")).equals(c.id) || c.version != null && c.version.equals(v.getProperty("version")))
          .findFirst().orElse(null);
      String issueId = shortName + "-" + n;
      if (existing != null) {
        c.appendToExistingEntity(existing);
        logDebug("Change " + c.version + " is already attached to " + issueId, processor);
      } else {
        c.issue = issue;
        c.processors = Collections.singletonList(processor);
        c.createNewEntity();
        logDebug("Change " + c.version + " attached to " + issueId, processor);
      }
    }
  }

  /** A processor attaches changes to the issues of its project, so it needs one. */
  public boolean canAttachChanges(Entity processor) {
    return AssociationSemantics.getToOne(processor, "project") != null;
  }

  protected String getLogPrefix(Entity processor) {
    return "";
  }

  public void logDebug(String msg, Entity processor) {
    String line = keep("DEBUG", getLogPrefix(processor) + msg, processor);
    if (LOG.isDebugEnabled()) {
      LOG.debug(line);
    }
  }

  public void logInfo(String msg, Entity processor) {
    LOG.info(keep("INFO", getLogPrefix(processor) + msg, processor));
  }

  /** error: log as an error (else a warning); withTrace: log the stack trace too. */
  public void logException(Throwable e, String msg, boolean error, boolean withTrace, Entity processor) {
    String line = keep(error ? "ERROR" : "WARN", getLogPrefix(processor) + msg + ": " + e, processor);
    if (error) {
      LOG.error(line, withTrace ? e : null);
    } else {
      LOG.warn(line, withTrace ? e : null);
    }
  }

  /** The step the processor is at goes to its log lines. */
  public void setProgressMessage(String msg, Entity processor) {
    keep("PROGRESS", msg, processor);
  }

  private static String keep(String level, String msg, Entity processor) {
    synchronized (logs) {
      List<String> lines = logs.computeIfAbsent(processor.toIdString(), k -> new ArrayList<>());
      lines.add(level + " " + msg);
      if (lines.size() > MAX_LOG_LINES) {
        lines.remove(0);
      }
      return msg;
    }
  }

  /** The processor's log lines ("LEVEL message"), oldest first. */
  public static List<String> getLog(Entity processor) {
    synchronized (logs) {
      return new ArrayList<>(logs.getOrDefault(processor.toIdString(), Collections.emptyList()));
    }
  }

  public static boolean isProcessing(Entity processor) {
    synchronized (processing) {
      return processing.contains(processor.toIdString());
    }
  }
}
