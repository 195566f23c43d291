/*
 * STAND-IN: this stands in for the storage server the mShare MIDlet talks to
 * (http://mftp.northwind.example/mobile.php), which can't be had. It answers the
 * methods of shared/server-contract.md for real, keeping accounts, tokens, folders,
 * files and shares in memory. What the real server would send by e-mail or SMS it
 * writes to its own console. The MIDlet reaches it through the JVM's http.proxyHost
 * and http.proxyPort, pointed at 127.0.0.1 and the port given here.
 *
 * Run: java stubs/StorageServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Answers the app's XML requests over HTTP from memory: handle serves GET /files/keyword/name from
 * stored bytes and passes every other request body to call, which reads the method element and
 * answers with JSON. The methods get_carriers, register, login and mailpasskey need no session;
 * any other method first goes through user, which requires the token to map to the given username.
 * Accounts, tokens, folders keyed by random hex keywords, files and shares are kept in maps and
 * are lost when the process ends. Because handle is synchronized, one request runs at a time, and
 * field keeps only one cached parse in static fields. Errors come back as {"error": ...} with
 * status 200, and e-mail and SMS messages are printed to the console.
 */
public class StorageServer {
    static final String FILE_URL = "http://mftp.northwind.example/files/";
    static final String[][] CARRIERS = {
        {"1", "Verizon", "US"}, {"2", "AT&T", "US"}, {"3", "T-Mobile", "US"}, {"4", "Sprint", "US"}};

    static class User {
        String username, password, email, mobile;
        Map<String, Folder> folders = new LinkedHashMap<>(); // by keyword
    }

    static class Folder {
        String keyword, name;
        Map<String, byte[]> files = new LinkedHashMap<>(); // by file name
    }

    static class Share {
        String owner, keyword, name;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(); // token -> username
    final Map<String, List<Share>> shares = new HashMap<>(); // mobile -> files shared with it
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StorageServer storage = new StorageServer();
        server.createContext("/", storage::handle);
        server.start();
        System.out.println("Storage server stand-in listening on 127.0.0.1:" + port);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (ex.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
            String[] parts = path.substring("/files/".length()).split("/", 2);
            byte[] data = parts.length == 2 ? findFile(parts[0], URLDecoder.decode(parts[1], "UTF-8")) : null;
            send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            return;
        }
        String answer;
        try {
            answer = call(new String(body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            answer = error(e.getMessage());
        }
        send(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    String call(String xml) {
        String method = field(xml, "method");
        System.out.println("call: " + method);
        switch (method) {
            case "get_carriers": {
                StringBuilder list = new StringBuilder();
                for (String[] c : CARRIERS) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"id\":").append(quote(c[0]))
                        .append(",\"name\":").append(quote(c[1])).append(",\"country\":").append(quote(c[2])).append("}");
                }
                return "{\"carriers\":[" + list + "]}";
            }
            case "register": return register(xml);
            case "login": {
                User user = users.get(field(xml, "username"));
                if (user == null || !user.password.equals(field(xml, "password"))) {
                    return error("Invalid username or password");
                }
                return token(user);
            }
            case "mailpasskey": {
                String email = field(xml, "email");
                for (User user : users.values()) {
                    if (user.email.equalsIgnoreCase(email)) {
                        System.out.println("MAIL to " + user.email + ": your mShare username is "
                            + user.username + " and your password is " + user.password);
                        return "{\"result\":\"success\"}";
                    }
                }
                return error("No account has the e-mail address " + email);
            }
            default: return userCall(method, xml, user(xml));
        }
    }

    String register(String xml) {
        User user = new User();
        user.username = field(xml, "username");
        user.password = field(xml, "password");
        user.email = field(xml, "email");
        user.mobile = field(xml, "mobile");
        String carrier = field(xml, "carrier");
        if (user.username.isEmpty() || user.password.isEmpty() || user.email.isEmpty()) {
            return error("Username, password and e-mail are required");
        }
        if (!user.mobile.matches("[0-9]{10}")) {
            return error("The mobile number must have 10 digits");
        }
        if (users.containsKey(user.username)) {
            return error("The username " + user.username + " is taken");
        }
        for (User other : users.values()) {
            if (other.mobile.equals(user.mobile)) {
                return error("The mobile number " + user.mobile + " is registered already");
            }
        }
        boolean known = false;
        for (String[] c : CARRIERS) {
            known |= c[0].equals(carrier);
        }
        if (!known) {
            return error("Unknown carrier " + carrier);
        }
        users.put(user.username, user);
        System.out.println("registered " + user.username + " with mobile " + user.mobile);
        return token(user);
    }

    String userCall(String method, String xml, User user) {
        switch (method) {
            case "get_buckets": {
                StringBuilder list = new StringBuilder();
                for (Folder f : page(new ArrayList<>(user.folders.values()), xml)) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"keyword\":").append(quote(f.keyword))
                        .append(",\"bucket\":").append(quote(f.name)).append(",\"files\":").append(quote("" + f.files.size())).append("}");
                }
                return "{\"buckets\":[" + list + "]}";
            }
            case "put_bucket": {
                String name = field(xml, "bucket").trim();
                if (name.isEmpty()) {
                    return error("A folder needs a name");
                }
                for (Folder f : user.folders.values()) {
                    if (f.name.equals(name)) {
                        return error("The folder " + name + " exists already");
                    }
                }
                Folder folder = new Folder();
                folder.keyword = newKey(8);
                folder.name = name;
                user.folders.put(folder.keyword, folder);
                return "{\"result\":\"success\",\"bucket\":" + quote(folder.keyword) + "}";
            }
            case "delete_bucket":
                user.folders.remove(folder(user, xml).keyword);
                return "{\"result\":\"success\"}";
            case "get_bucket": {
                Folder folder = folder(user, xml);
                List<String> names = page(new ArrayList<>(folder.files.keySet()), xml);
                StringBuilder list = new StringBuilder();
                for (String name : names) {
                    list.append(list.length() == 0 ? "" : ",").append(entry(folder.keyword, name, folder.files.get(name)))
                        .append(",\"obj_type\":\"file\"}");
                }
                return "{\"files\":[" + list + "],\"total\":" + names.size() + "}";
            }
            case "put_file": {
                Folder folder = folder(user, xml);
                String name = field(xml, "filename");
                byte[] data;
                try {
                    data = Base64.getMimeDecoder().decode(field(xml, "contents"));
                } catch (IllegalArgumentException e) {
                    return error("The contents are not Base64: " + e.getMessage());
                }
                if (name.isEmpty()) {
                    return error("A file needs a name");
                }
                folder.files.put(name, data);
                System.out.println("stored " + name + " (" + data.length + " bytes) in " + folder.name + " of " + user.username);
                return "{\"result\":\"success\",\"file\":" + quote(name) + "}";
            }
            case "delete_file": {
                Folder folder = folder(user, xml);
                if (folder.files.remove(field(xml, "filename")) == null) {
                    return error("No such file: " + field(xml, "filename"));
                }
                return "{\"result\":\"success\"}";
            }
            case "share_file": {
                Folder folder = folder(user, xml);
                Share share = new Share();
                share.owner = user.username;
                share.keyword = folder.keyword;
                share.name = field(xml, "filename");
                String friend = field(xml, "friend");
                if (!folder.files.containsKey(share.name)) {
                    return error("No such file: " + share.name);
                }
                if (!friend.matches("[0-9]{10}")) {
                    return error("The mobile number must have 10 digits");
                }
                shares.computeIfAbsent(friend, k -> new ArrayList<>()).add(share);
                System.out.println("SMS to " + friend + ": " + user.username + " shared " + share.name + " with you on mShare");
                return "{\"result\":\"success\"}";
            }
            case "get_share_files_beta": {
                List<String> entries = new ArrayList<>();
                for (Share share : shares.getOrDefault(user.mobile, new ArrayList<>())) {
                    User owner = users.get(share.owner);
                    Folder folder = owner.folders.get(share.keyword);
                    if (folder != null && folder.files.containsKey(share.name)) {
                        entries.add(entry(share.keyword, share.name, folder.files.get(share.name)) + "}");
                    }
                }
                entries = page(entries, xml);
                return "{\"files\":[" + String.join(",", entries) + "],\"total\":" + entries.size() + "}";
            }
            default:
                return error("Unknown method " + method);
        }
    }

    /** A file's fields up to and without the closing brace. */
    static String entry(String keyword, String name, byte[] data) {
        String type = URLConnection.guessContentTypeFromName(name);
        String url;
        try {
            url = FILE_URL + keyword + "/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "{\"url\":" + quote(url) + ",\"keyword\":" + quote(keyword) + ",\"name\":" + quote(name)
            + ",\"size\":" + quote("" + data.length) + ",\"type\":" + quote(type == null ? "application/octet-stream" : type);
    }

    byte[] findFile(String keyword, String name) {
        for (User user : users.values()) {
            Folder folder = user.folders.get(keyword);
            if (folder != null) {
                return folder.files.get(name);
            }
        }
        return null;
    }

    User user(String xml) {
        String username = tokens.get(field(xml, "token"));
        if (username == null || !username.equals(field(xml, "username"))) {
            throw new IllegalArgumentException("Invalid session, please log in again");
        }
        return users.get(username);
    }

    static Folder folder(User user, String xml) {
        Folder folder = user.folders.get(field(xml, "bucket"));
        if (folder == null) {
            throw new IllegalArgumentException("No such folder: " + field(xml, "bucket"));
        }
        return folder;
    }

    static <T> List<T> page(List<T> all, String xml) {
        int offset = Math.min(number(field(xml, "offset"), 0), all.size());
        int limit = number(field(xml, "limit"), all.size());
        return all.subList(offset, Math.min(all.size(), offset + limit));
    }

    static int number(String text, int otherwise) {
        return text.matches("[0-9]{1,9}") ? Integer.parseInt(text) : otherwise;
    }

    String token(User user) {
        String token = newKey(16);
        tokens.put(token, user.username);
        return "{\"token\":" + quote(token) + "}";
    }

    String newKey(int bytes) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            key.append(String.format("%02x", random.nextInt(256)));
        }
        return key.toString();
    }

    static String parsedXml;
    static Document parsed;

    /** The text of the first element named tag, or "" when there is none. The request is parsed as XML. */
    static String field(String xml, String tag) {
        if (xml != parsedXml) {
            try {
                parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                throw new IllegalArgumentException("Malformed request: " + e.getMessage());
            }
            parsedXml = xml;
        }
        NodeList nodes = parsed.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/") + "\"";
    }

    static String error(String why) {
        return "{\"error\":" + quote(why) + "}";
    }
}
