// Stand-in of the host (issue tracker): the mail outbox. A notification case's EMAIL_SUBJECT and
// EMAIL_BODY templates (classpath folder templates/) are rendered with FreeMarker, the data being the
// model, and the message is kept in `messages` instead of being mailed.
package jetbrains.youtrack.api.notifications;

import freemarker.template.Configuration;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class Outbox {
  public static final List<Message> messages = new CopyOnWriteArrayList<>();
  private static final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_33);

  static {
    freemarker.setClassForTemplateLoading(Outbox.class, "/templates");
    freemarker.setDefaultEncoding("UTF-8");
  }

  public static class Message {
    public final Entity recipient;
    public final String subject;
    public final String body;

    Message(Entity recipient, String subject, String body) {
      this.recipient = recipient;
      this.subject = subject;
      this.body = body;
    }

    @Override
    public String toString() {
      Object to = recipient.getProperty("email") != null ? recipient.getProperty("email") : recipient.getProperty("login");
      return "To: " + to + "\nSubject: " + subject + "\n\n" + body;
    }
  }

  /** Renders the notification case (the bean named caseId) for the recipient; a null recipient gets nothing. */
  public static void send(String caseId, Entity recipient, Map<String, Object> data) {
    if (recipient == null) {
      return;
    }
    AbstractNotificationCase notificationCase = (AbstractNotificationCase) ServiceLocator.getBean(caseId);
    messages.add(new Message(recipient, render(notificationCase, NotificationComponentType.EMAIL_SUBJECT, data).trim(),
        render(notificationCase, NotificationComponentType.EMAIL_BODY, data)));
  }

  private static String render(AbstractNotificationCase notificationCase, NotificationComponentType type, Map<String, Object> data) {
    StringWriter out = new StringWriter();
    try {
      freemarker.getTemplate(notificationCase.getTemplateId(type)).process(data, out);
    } catch (IOException | freemarker.template.TemplateException e) {
      throw new IllegalStateException("Can't render " + notificationCase.getTemplateId(type), e);
    }
    return out.toString();
  }
}
