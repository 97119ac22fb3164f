// Stand-in for the app's PHP backend, which can't be had: an HTTPS server on port 443 of this
// machine that answers the app's /phpfiles/ requests from the members, apps, installs, messages
// and pictures that it keeps while it runs. target/hosts, made by android-build.sh, points the
// app's host names here, and target/trust.jks trusts its certificate (see the pom's argLine).
package com.valrevo.apppromoter.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    public static class Member {
        public String passe;
        public int solde = 5, telechargeglobal = 5, bloque;
    }

    public static class App {
        public int idApp, encours = 1, telecharge;
        public String appid, nom, photo, owner;
    }

    /** The flag that shows the Exchange entry, sent as affich with each sign-up and log-in. */
    public int affich;
    public final Map<String, Member> members = new HashMap<>();
    public final List<App> apps = new ArrayList<>();
    /** "appid member" and "appid device" for each install that was credited. */
    public final Set<String> credited = new HashSet<>();
    public final List<String> messages = new ArrayList<>();
    public final Map<String, byte[]> images = new HashMap<>();
    private int nextId = 1;
    private HttpsServer server;

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/phpfiles/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/phpfiles/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = null;
        try {
            if (path.startsWith("imgapp/")) {
                reply = images.get(path.substring("imgapp/".length()));
            } else {
                JSONObject answer = answer(path, body.startsWith("{") ? new JSONObject(body) : form(body));
                if (answer != null) reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            reply = null;
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    /** Volley's form bodies: key=value pairs joined and ended by '&'. */
    private static JSONObject form(String body) throws JSONException {
        JSONObject fields = new JSONObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private JSONObject answer(String script, JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        String email = in.optString("email");
        Member member = members.get(email);
        switch (script) {
            case "register.php":
                if (member != null) return out.put("status", 1);
                member = new Member();
                member.passe = in.optString("passe");
                members.put(email, member);
                return out.put("status", 2).put("affich", affich);
            case "login.php":
                if (member == null || !member.passe.equals(in.optString("passe"))) return out.put("status", 1);
                JSONObject data = new JSONObject().put("bloque", member.bloque).put("solde", member.solde)
                        .put("telechargeglobal", member.telechargeglobal);
                return out.put("status", 2).put("data", new JSONArray().put(data)).put("affich", affich);
            case "change_passe.php":
                if (member == null) return out.put("status", 0);
                if (!member.passe.equals(in.optString("passe"))) return out.put("status", 1);
                member.passe = in.optString("passenew");
                return out.put("status", 2);
            case "messages.php":
                if (email.isEmpty() || in.optString("message").isEmpty()) return out.put("status", 0);
                messages.add(email + "\n" + in.optString("message"));
                return out.put("status", 1);
            case "verif.php":
                return out.put("status", verify(in.optString("appid"), in.optString("idplus"),
                        in.optString("idmoins"), in.optString("ime")) ? 1 : 0);
            case "get_allapps.php":
                return allApps(in.optString("identifiant"), in.optString("imie"));
            case "get_myapps.php":
                JSONArray mine = new JSONArray();
                for (App app : apps) {
                    if (app.owner.equals(in.optString("identifiant"))) {
                        mine.put(new JSONObject().put("appid", app.appid).put("nom", app.nom).put("photo", app.photo)
                                .put("telecharge", app.telecharge).put("EnCours", app.encours).put("id_app", app.idApp));
                    }
                }
                return out.put("apps", mine);
            case "add_app.php":
                if (byAppid(in.optString("appid")) != null) return out.put("success", 2);
                App app = new App();
                app.idApp = nextId++;
                app.appid = in.optString("appid");
                app.nom = in.optString("name");
                app.owner = in.optString("identifiant");
                app.photo = in.optString("imgname");
                if (in.has("image")) images.put(app.photo, Base64.getMimeDecoder().decode(in.getString("image")));
                apps.add(app);
                return out.put("success", 1);
            case "app_encours.php":
                App paused = byId(in.optInt("appid"));
                if (paused == null) return out.put("success", 0);
                paused.encours = in.optInt("encours");
                return out.put("success", 1);
            case "app_delete.php":
                App deleted = byId(in.optInt("appid"));
                if (deleted == null) return out.put("success", 0);
                apps.remove(deleted);
                images.remove(deleted.photo);
                return out.put("success", 1);
            default:
                return null;
        }
    }

    /** Credits the installer and debits the owner once per app for each member and each device. */
    private boolean verify(String appid, String installer, String owner, String device) {
        App app = byAppid(appid);
        Member plus = members.get(installer), moins = members.get(owner);
        if (app == null || plus == null || moins == null || !app.owner.equals(owner)
                || credited.contains(appid + " " + installer) || credited.contains(appid + " " + device)) {
            return false;
        }
        credited.add(appid + " " + installer);
        credited.add(appid + " " + device);
        plus.solde++;
        plus.telechargeglobal++;
        moins.solde--;
        app.telecharge++;
        return true;
    }

    /** Other members' promoted apps whose owner can still pay, not yet credited to this member or device. */
    private JSONObject allApps(String email, String device) throws JSONException {
        Member member = members.get(email);
        JSONArray list = new JSONArray();
        for (App app : apps) {
            if (!app.owner.equals(email) && app.encours == 1 && members.get(app.owner).solde > 0
                    && !credited.contains(app.appid + " " + email) && !credited.contains(app.appid + " " + device)) {
                list.put(new JSONObject().put("appid", app.appid).put("nom", app.nom).put("photo", app.photo)
                        .put("identifiant", app.owner));
            }
        }
        return new JSONObject().put("status", member == null ? 0 : member.solde).put("apps", list);
    }

    private App byAppid(String appid) {
        for (App app : apps) if (app.appid.equals(appid)) return app;
        return null;
    }

    private App byId(int idApp) {
        for (App app : apps) if (app.idApp == idApp) return app;
        return null;
    }
}
