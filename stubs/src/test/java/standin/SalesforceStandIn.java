/*
 * A stand-in for the Salesforce server (REST API, OAuth token, Streaming API over Bayeux), used by
 * the tests and the README on this machine, since the real service can't be reached here.
 * Settings and objects come from standin/salesforce.json; records live in memory.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.servlet.ServletException;
import javax.servlet.http.*;
import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.server.CometDServlet;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.*;

@SuppressWarnings("unchecked")
public class SalesforceStandIn {
  static final ObjectMapper M = new ObjectMapper();
  /**
   * Only a bare SELECT list FROM object matches, so a WHERE, ORDER BY or LIMIT clause fails as
   * malformed, whereas SOQL accepts them.
   */
  static final Pattern SOQL = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)\\s*");
  final Json cfg;
  final Map<String, Map<String, Object>> objs;
  final Map<String, Map<String, Json>> store = new HashMap<>();
  final Map<String, Integer> replay = new HashMap<>();
  final Set<String> tokens = ConcurrentHashMap.newKeySet();
  int counter;
  Server server;
  BayeuxServer bayeux;

  static class Json extends LinkedHashMap<String, Object> {}

  static class Fail extends RuntimeException {
    final int status; final String code;
    Fail(int s, String c, String msg) { super(msg); status = s; code = c; }
  }

  SalesforceStandIn() throws IOException {
    cfg = M.readValue(getClass().getResourceAsStream("salesforce.json"), Json.class);
    objs = (Map<String, Map<String, Object>>) cfg.get("objects");
  }

  public static SalesforceStandIn start(int port) throws Exception {
    var s = new SalesforceStandIn();
    s.server = new Server();
    var conn = new ServerConnector(s.server);
    conn.setHost("127.0.0.1");
    conn.setPort(port);
    s.server.addConnector(conn);
    var ctx = new ServletContextHandler();
    ctx.addServlet(new ServletHolder(s.new Api()), "/services/*");
    var cometd = ctx.addServlet(CometDServlet.class, "/cometd/*");
    cometd.setAsyncSupported(true);
    cometd.setInitOrder(1);
    var auth = new HandlerWrapper() {
      public void handle(String t, Request base, HttpServletRequest q, HttpServletResponse r) throws IOException, ServletException {
        String h = String.valueOf(q.getHeader("Authorization"));
        if ((t.startsWith("/services/data") || t.startsWith("/cometd")) && !(h.startsWith("Bearer ") && s.tokens.contains(h.substring(7)))) {
          base.setHandled(true);
          send(r, 401, List.of(map("message", "Session expired or invalid", "errorCode", "INVALID_SESSION_ID")));
        } else super.handle(t, base, q, r);
      }
    };
    auth.setHandler(ctx);
    s.server.setHandler(auth);
    s.server.start();
    s.bayeux = (BayeuxServer) ctx.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
    return s;
  }

  public String url() { return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort(); }

  public synchronized Map<String, Object> record(String object, String id) {
    return Optional.ofNullable(table(object).get(id)).map(LinkedHashMap<String, Object>::new).orElse(null);
  }

  public synchronized List<Map<String, Object>> records(String object) {
    return table(object).values().stream().map(r -> (Map<String, Object>) new LinkedHashMap<>(r)).toList();
  }

  /** The connectors' connection settings that this stand-in accepts. */
  public Map<String, String> connectionSettings() {
    return new HashMap<>(Map.of("salesforce.instance", url(), "salesforce.username", "" + cfg.get("username"),
        "salesforce.password", "" + cfg.get("password"), "salesforce.password.token", "" + cfg.get("securityToken"),
        "salesforce.consumer.key", "" + cfg.get("consumerKey"), "salesforce.consumer.secret", "" + cfg.get("consumerSecret")));
  }

  public void stop() throws Exception { server.stop(); }

  public static void main(String[] args) throws Exception {
    var s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    System.out.println(s.url());
    s.server.join();
  }

  class Api extends HttpServlet {
    protected void service(HttpServletRequest q, HttpServletResponse r) throws IOException {
      try {
        route(q, r, Arrays.stream(String.valueOf(q.getPathInfo()).split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new));
      } catch (Fail f) {
        send(r, f.status, List.of(map("message", f.getMessage(), "errorCode", f.code)));
      }
    }
  }

  synchronized void route(HttpServletRequest q, HttpServletResponse r, String[] p) throws IOException {
    String m = q.getMethod();
    int n = p.length;
    if (n == 2 && p[0].equals("oauth2") && p[1].equals("token") && m.equals("POST")) { token(q, r); return; }
    if (n == 0 || !p[0].equals("data")) throw notFound();
    if (n == 1) {
      send(r, 200, ((List<Object>) cfg.get("apiVersions")).stream().map(v -> map("version", v, "label", "API " + v, "url", "/services/data/v" + v)).toList());
      return;
    }
    String base = "/services/data/" + p[1];
    if (n == 3 && p[2].equals("query")) { send(r, 200, query(q.getParameter("q"), base)); return; }
    if (n < 3 || !p[2].equals("sobjects")) throw notFound();
    if (n == 3) {
      send(r, 200, map("encoding", "UTF-8", "maxBatchSize", 200, "sobjects", objs.keySet().stream().map(this::summary).toList()));
      return;
    }
    String o = p[3];
    if (!objs.containsKey(o)) throw notFound();
    if (n == 4 && m.equals("POST")) { send(r, 201, map("id", insert(o, body(q)), "success", true, "errors", List.of())); return; }
    if (n == 5 && p[4].equals("describe")) { send(r, 200, describe(o)); return; }
    // On an external id path, the first record whose field matches is taken even when several
    // match. Salesforce answers an upsert of such a value with 300 Multiple Choices.
    Json rec;
    if (n == 5) rec = table(o).get(p[4]);
    else if (n == 6 && list(o, "externalIds").contains(p[4]))
      rec = table(o).values().stream().filter(x -> p[5].equals(String.valueOf(x.get(p[4])))).findFirst().orElse(null);
    else throw notFound();
    if (m.equals("PATCH")) {
      Json b = body(q);
      if (rec == null && n == 6) {
        b.put(p[4], p[5]);
        send(r, 201, map("id", insert(o, b), "success", true, "errors", List.of(), "created", true));
        return;
      }
      if (rec == null) throw notFound();
      check(o, b, "update");
      rec.putAll(b);
      publish(o, rec, "Update");
      r.setStatus(204);
    } else if (rec == null) throw notFound();
    else if (m.equals("GET")) send(r, 200, view(o, rec, base, fields(o).keySet()));
    else if (m.equals("DELETE")) {
      table(o).remove(rec.get("Id"));
      publish(o, rec, "Delete");
      r.setStatus(204);
    } else throw new Fail(405, "METHOD_NOT_ALLOWED", m + " not allowed");
  }

  void token(HttpServletRequest q, HttpServletResponse r) throws IOException {
    boolean ok = "password".equals(q.getParameter("grant_type"))
        && (cfg.get("password") + "" + cfg.get("securityToken")).equals(q.getParameter("password"));
    for (String[] kv : new String[][] {{"client_id", "consumerKey"}, {"client_secret", "consumerSecret"}, {"username", "username"}})
      ok &= cfg.get(kv[1]).equals(q.getParameter(kv[0]));
    if (!ok) { send(r, 400, map("error", "invalid_grant", "error_description", "authentication failure")); return; }
    String t = UUID.randomUUID().toString().replace("-", "");
    tokens.add(t);
    send(r, 200, map("access_token", t, "instance_url", url(), "token_type", "Bearer"));
  }

  Json query(String soql, String base) {
    var x = SOQL.matcher(String.valueOf(soql));
    if (!x.matches()) throw new Fail(400, "MALFORMED_QUERY", "Expected SELECT f1, f2 FROM Obj");
    String o = x.group(2);
    if (!objs.containsKey(o)) throw new Fail(400, "INVALID_TYPE", "sObject type '" + o + "' is not supported.");
    List<String> fs = cols(x.group(1));
    for (String f : fs) if (!fields(o).containsKey(f)) throw new Fail(400, "INVALID_FIELD", "No such column '" + f + "' on entity '" + o + "'.");
    var recs = table(o).values().stream().map(rec -> view(o, rec, base, fs)).toList();
    // Every record comes back in one response with done true, while Salesforce pages large results
    // and points to the rest through nextRecordsUrl.
    return map("totalSize", recs.size(), "done", true, "records", recs);
  }

  String insert(String o, Json b) {
    check(o, b, "create");
    String id = String.format("%s%015d", objs.get(o).get("idPrefix"), ++counter);
    Json rec = map("Id", id);
    rec.putAll(b);
    if (fields(o).containsKey("CreatedDate")) rec.put("CreatedDate", Instant.now().toString());
    table(o).put(id, rec);
    if (o.equals("PushTopic")) bayeux.createChannelIfAbsent("/topic/" + b.get("Name"), c -> c.setPersistent(true));
    publish(o, rec, "Create");
    return id;
  }

  void check(String o, Json b, String op) {
    for (String f : b.keySet()) {
      if (!fields(o).containsKey(f)) throw new Fail(400, "INVALID_FIELD", "No such column '" + f + "' on sobject of type " + o);
      if (list(o, "readOnly").contains(f)) throw new Fail(400, "INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to " + op + " field " + f);
    }
  }

  void publish(String o, Json rec, String op) {
    for (Json t : table("PushTopic").values()) {
      var x = SOQL.matcher(String.valueOf(t.get("Query")));
      if (!x.matches() || !x.group(2).equals(o) || !Boolean.TRUE.equals(t.get("NotifyForOperation" + op))) continue;
      Json so = map("Id", rec.get("Id"));
      cols(x.group(1)).forEach(f -> so.put(f, rec.get(f)));
      String ch = "/topic/" + t.get("Name");
      Json ev = map("type", op.toLowerCase() + "d", "createdDate", Instant.now().toString(), "replayId", replay.merge(ch, 1, Integer::sum));
      bayeux.createChannelIfAbsent(ch, c -> c.setPersistent(true)).getReference().publish(null, map("event", ev, "sobject", so), Promise.noop());
    }
  }

  Json summary(String o) {
    // Every object is reported createable, updateable and deletable, unlike Salesforce, which
    // reports these per object and user.
    return map("name", o, "label", o, "createable", true, "updateable", true, "deletable", true);
  }

  Json describe(String o) {
    Json d = summary(o);
    d.put("fields", fields(o).keySet().stream().map(f -> {
      boolean w = !list(o, "readOnly").contains(f);
      return map("name", f, "type", fields(o).get(f), "createable", w, "updateable", w, "externalId", list(o, "externalIds").contains(f));
    }).toList());
    return d;
  }

  Json view(String o, Json rec, String base, Collection<String> fs) {
    Json v = map("attributes", map("type", o, "url", base + "/sobjects/" + o + "/" + rec.get("Id")));
    fs.forEach(f -> v.put(f, rec.get(f)));
    return v;
  }

  Json body(HttpServletRequest q) {
    try {
      return M.readValue(q.getInputStream(), Json.class);
    } catch (IOException e) {
      throw new Fail(400, "JSON_PARSER_ERROR", "Body must be a JSON object");
    }
  }

  Map<String, String> fields(String o) { return (Map<String, String>) objs.get(o).get("fields"); }

  List<String> list(String o, String key) { return (List<String>) objs.get(o).get(key); }

  Map<String, Json> table(String o) { return store.computeIfAbsent(o, k -> new LinkedHashMap<>()); }

  static List<String> cols(String s) { return Arrays.stream(s.split(",")).map(String::trim).toList(); }

  static Fail notFound() { return new Fail(404, "NOT_FOUND", "The requested resource does not exist"); }

  static Json map(Object... kv) {
    Json m = new Json();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static void send(HttpServletResponse r, int status, Object body) throws IOException {
    r.setStatus(status);
    r.setContentType("application/json;charset=UTF-8");
    M.writeValue(r.getOutputStream(), body);
  }
}
