// Stand-in for the game's site, which is gone: serves the user's maps, the public servers, the play
// page's applet parameters and the game's jar, from the data file site.txt beside it. Sign-in is
// not rebuilt: the login cookie's user is taken without a password check, and it is never paid.
// Start: java -cp target/classes Site [port] [data file] [game jar]; the launcher reaches it as its
// HTTP proxy (see README.md).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Site implements HttpHandler {
    private final List<String[]> servers = new ArrayList<String[]>(), maps = new ArrayList<String[]>();
    private final File jar;

    public Site(File data, File jar) throws IOException {
        this.jar = jar;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|");
            if (fields[0].equals("server")) servers.add(fields);
            else if (fields[0].equals("map")) maps.add(fields);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/site.txt");
        File jar = new File(args.length > 2 ? args[2] : "target/launcher-game.jar");
        start(port, data, jar);
        System.out.println("Site stand-in on port " + port);
    }

    /** Starts the site on localhost at port (0 picks a free one). */
    public static HttpServer start(int port, File data, File jar) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new Site(data, jar));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String user = user(exchange.getRequestHeaders().getFirst("Cookie"));
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        StringBuilder html = new StringBuilder();
        if (path.equals("/")) {
            for (String[] map : maps) {
                if (map[1].equals(user)) {
                    html.append("<a href=\"play.jsp?user=").append(map[1]).append("&map=").append(map[2])
                        .append("\">").append(escape(map[3])).append("</a><br>\n");
                }
            }
        } else if (path.equals("/servers.jsp")) {
            for (int key = 0; key < servers.size(); key++) {
                html.append("<a href=\"play.jsp?server=").append(key).append("\"><b>")
                    .append(escape(servers.get(key)[1])).append("</b></a> ").append(servers.get(key)[2]).append("\n");
            }
        } else if (path.equals("/play.jsp")) {
            if (user != null) param(html, "username", user);
            param(html, "sessionid", new BigInteger(64, new SecureRandom()).toString(16));
            param(html, "haspaid", "false");
            String key = query.get("server");
            if (key != null) {
                if (!key.matches("\\d+") || Integer.parseInt(key) >= servers.size()) {
                    send(exchange, 404, new byte[0]);
                    return;
                }
                String[] server = servers.get(Integer.parseInt(key));
                param(html, "server", server[3]);
                param(html, "port", server[4]);
                param(html, "mppass", md5(server[3] + ":" + server[4] + "|" + user));
            } else if (query.containsKey("user") && query.containsKey("map")) {
                param(html, "loadmap_user", query.get("user"));
                param(html, "loadmap_id", query.get("map"));
            }
        } else if (path.equals("/client/minecraft.jar") && jar.isFile()) {
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(jar.lastModified()).atZone(ZoneOffset.UTC)));
            send(exchange, 200, Files.readAllBytes(jar.toPath()));
            return;
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, ("<html><body>\n" + html + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The user of the login cookie "_lgn=user|password", or null without one. */
    private static String user(String cookies) {
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            cookie = cookie.trim();
            if (cookie.startsWith("_lgn=") && cookie.length() > "_lgn=".length()) {
                String user = cookie.substring("_lgn=".length()).split("\\|")[0];
                return user.isEmpty() ? null : user;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static String escape(String text) {
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void param(StringBuilder html, String name, String value) {
        html.append("<param name=\"").append(name).append("\" value=\"").append(value).append("\">\n");
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
