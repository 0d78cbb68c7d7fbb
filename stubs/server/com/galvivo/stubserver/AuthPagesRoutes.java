/*
 * Stand-in for the web pages the AuthV4 dialogs load: the terms pages (key "terms", any path) and
 * the end of the Hive membership web login. The login form's account and password go to
 * /membership/main/login/account; a member AuthRoutes knows is redirected to
 * /membership/main/login/complete with uid, session and member_session (and its nickname) in the
 * query, the url AuthV4WebViewDialog takes the login result from. In-memory: one uid per member,
 * a new session per login.
 */
package com.galvivo.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class AuthPagesRoutes {

    private final GameServer server;
    private final AtomicLong nextUid = new AtomicLong(700001);
    private final AtomicLong nextSession = new AtomicLong(1);
    /** member id -> uid */
    private final Map<String, String> uids = new LinkedHashMap<>();

    private AuthPagesRoutes(GameServer server) {
        this.server = server;
    }

    public static void register(GameServer s) {
        AuthPagesRoutes routes = new AuthPagesRoutes(s);
        s.on("terms", "*", routes::terms);
        s.on("membership", "/main/login/account", routes::account);
        s.on("membership", "/main/login/complete", r -> GameServer.Response.html(
                "<html><body>Signed in as " + r.param("nickname") + "</body></html>"));
    }

    /** A terms page named by its path, e.g. /review or /service. */
    private GameServer.Response terms(GameServer.Request r) {
        String name = r.path.isEmpty() ? "terms" : r.path.substring(r.path.lastIndexOf('/') + 1);
        return GameServer.Response.html("<html><body><h1>Terms: " + name + "</h1></body></html>");
    }

    /** The login form's answer: the complete url for a known member, the form again otherwise. */
    private synchronized GameServer.Response account(GameServer.Request r) {
        String id = r.param("id");
        String password = r.param("password");
        AuthRoutes auth = AuthRoutes.of(server);
        if (id == null || password == null || auth == null || !password.equals(auth.members.get(id))) {
            return GameServer.Response.html("<html><body><p>Wrong id or password.</p>"
                    + "<form method=\"post\" action=\"/membership/main/login/account\">"
                    + "<input name=\"id\"><input name=\"password\" type=\"password\"><button>Login</button>"
                    + "</form></body></html>");
        }
        String uid = uids.computeIfAbsent(id, k -> String.valueOf(nextUid.getAndIncrement()));
        long n = nextSession.getAndIncrement();
        String location = server.url("membership") + "/main/login/complete?uid=" + uid
                + "&session=session-" + uid + "-" + n + "&member_session=member-" + uid + "-" + n
                + "&nickname=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
        GameServer.Response response = GameServer.Response.status(302);
        return response.header("Location", location);
    }
}
