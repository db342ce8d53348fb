/*
 * Stand-in for the branch server's cabang.php, which no machine here reaches: HTTP on 127.0.0.1
 * answering the app's JSON POST actions poll_transfer_signal and register_transfer_code (401 for
 * an unknown or revoked token), kept in memory. The outside actions are methods: a session token
 * for an email and branch, a new phone requesting the branch, and the new phone confirming the
 * code against the registered hash, which moves the branch and revokes the old phone's token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class BranchServer {
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Request> requests = new HashMap<>();

    private static final class Session {
        final String email, branch, branchName;
        boolean revoked;
        Session(String email, String branch, String branchName) {
            this.email = email;
            this.branch = branch;
            this.branchName = branchName;
        }
    }

    private static final class Request {
        final String requestId, fromLabel;
        String code, hash;
        long exp;
        Request(String requestId, String fromLabel) {
            this.requestId = requestId;
            this.fromLabel = fromLabel;
        }
    }

    public BranchServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/cabang.php", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/cabang.php";
    }

    public void stop() {
        http.stop(0);
    }

    /** Logs a phone in to a branch and returns its session token. */
    public synchronized String session(String email, String branch, String branchName) {
        String token = random(16, "0123456789abcdef");
        sessions.put(token, new Session(email, branch, branchName));
        return token;
    }

    /**
     * A new phone asks for the branch, which the old phone sees on its next poll. With serverCode
     * the server makes the code itself and hands it out with the signal.
     */
    public synchronized String request(String branch, String fromLabel, boolean serverCode) throws Exception {
        Request request = new Request("req-" + random(8, "0123456789abcdef"), fromLabel);
        Session owner = owner(branch);
        if (serverCode && owner != null) {
            request.code = random(4, CODE_ALPHABET) + "-" + random(4, CODE_ALPHABET);
            request.hash = hash(owner.email, branch, request.code);
            request.exp = System.currentTimeMillis() / 1000L + 600L;
        }
        requests.put(branch, request);
        return request.requestId;
    }

    /**
     * The new phone gives the code. On a match with the registered hash the branch moves to a new
     * session, whose token is returned, and the old phone's token is revoked; otherwise null.
     */
    public synchronized String confirm(String branch, String code) throws Exception {
        Request request = live(branch);
        Session owner = owner(branch);
        if (request == null || owner == null || request.hash == null
                || !request.hash.equals(hash(owner.email, branch, code))) return null;
        requests.remove(branch);
        owner.revoked = true;
        return session(owner.email, branch, owner.branchName);
    }

    private Session owner(String branch) {
        for (Session session : sessions.values()) {
            if (!session.revoked && session.branch.equals(branch)) return session;
        }
        return null;
    }

    private Request live(String branch) {
        Request request = requests.get(branch);
        if (request != null && request.exp > 0L && request.exp * 1000L <= System.currentTimeMillis()) {
            requests.remove(branch);
            return null;
        }
        return request;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            synchronized (this) {
                answer = answer(body);
            }
            status = answer == null ? 401 : answer.optBoolean("ok") ? 200 : 400;
            reply = answer == null ? "{\"ok\":false,\"error\":\"session\"}" : answer.toString();
        } catch (Exception exception) {
            status = 400;
            reply = "{\"ok\":false,\"error\":\"bad request\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JSONObject answer(JSONObject body) throws Exception {
        Session session = sessions.get(body.optString("token", ""));
        if (session == null || session.revoked) return null;
        Request request = live(session.branch);
        String action = body.optString("action", "");
        JSONObject reply = new JSONObject().put("ok", true);
        if ("poll_transfer_signal".equals(action)) {
            if (request == null) return reply;
            reply.put("signal", new JSONObject()
                    .put("branch", session.branch)
                    .put("branchName", session.branchName)
                    .put("fromLabel", request.fromLabel)
                    .put("requestId", request.requestId));
            if (request.code != null) reply.put("transferCode", request.code).put("transferExp", request.exp);
            return reply;
        }
        if ("register_transfer_code".equals(action) && request != null
                && session.branch.equals(body.optString("code", ""))
                && request.requestId.equals(body.optString("requestId", ""))
                && !body.optString("transferHash", "").isEmpty()) {
            request.hash = body.getString("transferHash");
            request.exp = System.currentTimeMillis() / 1000L + 600L;
            return reply.put("transferExp", request.exp);
        }
        return reply.put("ok", false).put("error", "unknown action or request");
    }

    private static String hash(String email, String branch, String code) throws Exception {
        String clean = code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest((email.toLowerCase(Locale.ROOT) + "|" + branch + "|" + clean).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private String random(int length, String alphabet) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return text.toString();
    }
}
