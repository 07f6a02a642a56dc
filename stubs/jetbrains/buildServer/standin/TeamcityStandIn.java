// Stand-in of TeamCity: a small REST server on localhost that answers the requests of TeamcityRest
// from a JSON data file (see teamcity-sample.json). The file's lists are named as the REST paths.
package jetbrains.buildServer.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TeamcityStandIn {
  private static final String REST = "/app/rest";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final JsonNode data;
  private final HttpServer server;

  private TeamcityStandIn(JsonNode data, HttpServer server) {
    this.data = data;
    this.server = server;
  }

  /**
   * Serves the data file on localhost; port 0 takes a free port.
   */
  public static TeamcityStandIn start(Path dataFile, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    TeamcityStandIn standIn = new TeamcityStandIn(MAPPER.readTree(dataFile.toFile()), server);
    server.createContext(REST, standIn::handle);
    server.start();
    return standIn;
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    int code = 200;
    String body;
    try {
      String credentials = data.path("login").asText() + ":" + data.path("password").asText();
      if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8))).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TeamCity\"");
        code = 401;
        body = "Incorrect username or password";
      } else {
        String path = ex.getRequestURI().getPath();
        JsonNode answer = answer(path.substring(REST.length()), query(ex.getRequestURI().getRawQuery()));
        if (answer == null) {
          code = 404;
          body = "Nothing is found by " + path;
        } else {
          body = MAPPER.writeValueAsString(answer);
        }
      }
    } catch (IllegalArgumentException e) {
      code = 400;
      body = e.toString();
    } catch (RuntimeException e) {
      code = 500;
      body = e.toString();
    }
    byte[] bytes = body.getBytes(UTF_8);
    // The answer is JSON whatever the Accept header says. TeamCity answers XML unless JSON is
    // asked for.
    ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JsonNode answer(String path, Map<String, String> params) {
    String[] p = path.replaceFirst("^/", "").split("/");
    String list = p[0];
    if (p.length == 1 && list.equals("server")) {
      return data.get("server");
    }
    if (!data.path(list).isArray() || p.length > 3) {
      return null;
    }
    if (p.length == 1) {
      if (list.equals("builds")) {
        params = locator(params.get("locator"));
        // Only the branch gets a default here, so builds without a finishDate (running ones) are
        // listed too. TeamCity leaves out running, canceled and personal builds unless the locator
        // asks for them.
        params.putIfAbsent("branch", "default:true");
      }
      ObjectNode o = list(list, select(list, params));
      // The fields value is never read: any fields parameter gives changes with comment, user and
      // files. TeamCity returns just the fields it names.
      if (list.equals("changes") && !params.containsKey("fields")) {
        // unless fields ask for more, a change is listed as a reference, without its details
        o.path("changes").forEach(c -> ((ObjectNode) c).remove(List.of("comment", "user", "fileChanges")));
      }
      return o;
    }
    List<JsonNode> found = select(list, locator(p[1]));
    if (found.isEmpty()) {
      return null;
    }
    JsonNode n = found.get(0);
    if (p.length == 2) {
      return render(list, n);
    }
    if (list.equals("projects") && p[2].equals("buildTypes")) {
      return list("buildTypes", select("buildTypes", Map.of("project", n.path("id").asText())));
    }
    // Other subpaths of an item give 404 here, though TeamCity serves more, such as a build's
    // statistics.
    return list.equals("builds") && p[2].equals("relatedIssues") ? relatedIssues(n) : null;
  }

  /**
   * The items of a list matching every dimension, highest id first, then start and count applied.
   * Builds are paged from the oldest, so each page goes on from the last build seen.
   */
  private List<JsonNode> select(String list, Map<String, String> dims) {
    List<JsonNode> rows = new ArrayList<>();
    for (JsonNode n : data.path(list)) {
      if (dims.entrySet().stream().allMatch(d -> matches(list, n, d.getKey(), d.getValue()))) {
        rows.add(n);
      }
    }
    // TeamCity lists builds newest first and counts start from the newest. Here start and count
    // run from the oldest matching build, so count:1 gives the oldest build, not the latest.
    boolean oldestFirst = list.equals("builds");
    rows.sort(Comparator.comparingLong(n -> (oldestFirst ? 1 : -1) * n.path("id").asLong()));
    List<JsonNode> page = rows.stream()
        .skip(Long.parseLong(dims.getOrDefault("start", "0")))
        .limit(Long.parseLong(dims.getOrDefault("count", "" + Long.MAX_VALUE)))
        .collect(Collectors.toList());
    if (oldestFirst) {
      Collections.reverse(page);
    }
    return page;
  }

  private boolean matches(String list, JsonNode n, String dim, String value) {
    switch (dim) {
      case "id":
        return n.path("id").asText().equals(id(value));
      case "version":
        return n.path("version").asText().equals(value);
      case "status":
        return n.path("status").asText().equalsIgnoreCase(value);
      case "running":
        return n.has("finishDate") != Boolean.parseBoolean(value);
      case "sinceBuild":
      case "sinceChange":
        return n.path("id").asLong() > Long.parseLong(id(value));
      case "branch":
        // a build without a branch name is on the default branch
        String branch = locator(value).get("default");
        return "any".equals(branch) || n.path("defaultBranch").asBoolean(!n.has("branchName")) == Boolean.parseBoolean(branch);
      case "buildType":
        if (list.equals("builds")) {
          return n.path("buildTypeId").asText().equals(id(value));
        }
        // a change belongs to the build configurations that have its VCS root
        List<JsonNode> buildTypes = select("buildTypes", Map.of("id", id(value)));
        return !buildTypes.isEmpty() && StreamSupport.stream(buildTypes.get(0).path("vcsRootIds").spliterator(), false).anyMatch(n.path("vcsRootId")::equals);
      case "project":
        if (list.equals("buildTypes")) {
          return n.path("projectId").asText().equals(id(value));
        }
        return select("buildTypes", Map.of("project", value)).stream().anyMatch(bt -> matches(list, n, "buildType", bt.path("id").asText()));
      case "start":
      case "count":
      case "fields":
        return true;
      default:
        throw new IllegalArgumentException("Unsupported locator dimension: " + dim);
    }
  }

  private ObjectNode list(String list, List<JsonNode> rows) {
    ObjectNode o = MAPPER.createObjectNode();
    // A list carries only count and its items, with no nextHref. TeamCity adds nextHref when a
    // page leaves items out.
    o.put("count", rows.size());
    ArrayNode items = o.putArray(list);
    for (JsonNode n : rows) {
      items.add(render(list, n));
    }
    return o;
  }

  /**
   * A copy of the item with its href and the objects it refers to filled in.
   */
  private ObjectNode render(String list, JsonNode n) {
    ObjectNode o = n.deepCopy();
    o.put("href", REST + "/" + list + "/id:" + n.path("id").asText());
    switch (list) {
      case "projects":
        if (n.has("parentProjectId")) {
          o.set("parentProject", answer("projects/" + n.path("parentProjectId").asText(), Map.of()));
        }
        break;
      case "buildTypes":
        ArrayNode entries = o.putObject("vcsRootEntries").putArray("vcsRootAssignments");
        for (JsonNode rootId : n.path("vcsRootIds")) {
          entries.addObject().put("id", rootId.asText()).set("vcsRootRef", answer("vcs-roots/" + rootId.asText(), Map.of()));
        }
        break;
      case "builds":
        o.set("buildType", answer("buildTypes/" + n.path("buildTypeId").asText(), Map.of()));
        o.set("relatedIssues", relatedIssues(n));
        break;
      case "changes":
        if (!n.has("displayVersion")) {
          o.set("displayVersion", n.get("version"));
        }
        if (n.has("userId")) {
          o.set("user", answer("users/" + n.path("userId").asText(), Map.of()));
        }
        o.putObject("fileChanges").set("files", n.get("files"));
        break;
    }
    return o;
  }

  private ObjectNode relatedIssues(JsonNode build) {
    ObjectNode o = MAPPER.createObjectNode();
    o.put("href", REST + "/builds/id:" + build.path("id").asText() + "/relatedIssues");
    ArrayNode usages = o.putArray("issueUsage");
    for (JsonNode issue : build.path("relatedIssues")) {
      usages.addObject().putObject("issue").put("id", issue.asText());
    }
    return o;
  }

  /**
   * Splits `a:x,b:(c:y,d:z)` into a→x, b→c:y,d:z; a value without dimensions is an id.
   */
  private static Map<String, String> locator(String s) {
    Map<String, String> dims = new LinkedHashMap<>();
    if (s == null) {
      return dims;
    }
    if (s.indexOf(':') < 0) {
      dims.put("id", s);
      return dims;
    }
    int depth = 0;
    int from = 0;
    for (int i = 0; i <= s.length(); i++) {
      char c = i < s.length() ? s.charAt(i) : ',';
      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
      } else if (c == ',' && depth == 0) {
        String part = s.substring(from, i);
        int colon = part.indexOf(':');
        if (colon < 0) {
          throw new IllegalArgumentException("Bad locator: " + s);
        }
        String value = part.substring(colon + 1);
        dims.put(part.substring(0, colon), value.startsWith("(") && value.endsWith(")") ? value.substring(1, value.length() - 1) : value);
        from = i + 1;
      }
    }
    return dims;
  }

  private static String id(String value) {
    return locator(value).get("id");
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> params = new LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] kv = pair.split("=", 2);
        params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
      }
    }
    return params;
  }
}
