package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the operator's HTTP API, which can't be had: SettingsActivity.API's
 * POST subscriber/transferamount and POST subscriber/rechargepin, and the operator-settings lookup
 * (GET /opcode?code=...) that Helper.getOpCode_apps makes on each ZeoAppContext.appspotUrls entry.
 * Listens on 127.0.0.1 only, on an ephemeral port.
 */
public class HttpApi implements Closeable {

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, Double> pins = new HashMap<>();
    private final Set<String> usedPins = new HashSet<>();
    private final Map<String, String> operators = new HashMap<>();
    private int requests;

    public HttpApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() { return "http://" + host() + "/"; }

    public String host() { return "127.0.0.1:" + server.getAddress().getPort(); }

    public synchronized HttpApi account(String user, String password, double balance) {
        passwords.put(user, password);
        balances.put(user, balance);
        return this;
    }

    public synchronized HttpApi pin(String pin, double amount) {
        pins.put(pin, amount);
        usedPins.remove(pin);
        return this;
    }

    public synchronized HttpApi operator(String opcode, String outboundHostPort, String sipHostPort,
                                         String balanceUrl, String omsJson) {
        String[] out = outboundHostPort.split(":"), sip = sipHostPort.split(":");
        String data = "{\"f\":\"null\",\"h\":\"null\",\"bal\":\"na\""
                + ",\"ouI\":" + q(out[0]) + ",\"ouP\":" + q(out[1])
                + ",\"i\":" + q(sip[0]) + ",\"p\":" + q(sip[1])
                + ",\"b\":" + q(balanceUrl) + ",\"ptimeString\":" + q(omsJson)
                + ",\"outreg\":" + q(outboundHostPort) + "}";
        operators.put(opcode, "{\"code\":\"200\",\"data\":" + data + "}");
        return this;
    }

    public synchronized double balance(String user) {
        Double b = balances.get(user);
        return b == null ? 0 : b;
    }

    /** How many requests reached the stand-in (tests check that a refused form sent nothing). */
    public synchronized int requests() { return requests; }

    @Override
    public void close() { server.stop(0); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        requests++;
        String path = ex.getRequestURI().getPath();
        Map<String, String> f = form(ex.getRequestURI().getRawQuery());
        f.putAll(form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        try {
            if (path.endsWith("/opcode")) {
                String answer = operators.get(f.get("code"));
                send(ex, 200, answer != null ? answer : "{\"code\":\"500\"}");
            } else if (path.endsWith("/subscriber/transferamount")) {
                transfer(ex, f);
            } else if (path.endsWith("/subscriber/rechargepin")) {
                recharge(ex, f);
            } else {
                send(ex, 404, "{\"code\":404,\"message\":\"Not found\"}");
            }
        } finally {
            ex.close();
        }
    }

    private void transfer(HttpExchange ex, Map<String, String> f) throws IOException {
        String user = f.get("subscriberId"), to = f.get("to");
        double amount = parse(f.get("amount"));
        if (!signedIn(f)) refuse(ex, "Invalid subscriber id or password");
        else if (!balances.containsKey(to)) refuse(ex, "Receiver " + to + " not found");
        else if (to.equals(user)) refuse(ex, "Cannot transfer to your own account");
        else if (!(amount >= 1)) refuse(ex, "Invalid amount");
        else if (amount > balances.get(user)) refuse(ex, "Insufficient balance");
        else {
            balances.put(user, balances.get(user) - amount);
            balances.put(to, balances.get(to) + amount);
            ok(ex, String.format(Locale.US, "%.2f USD transferred to %s", amount, to));
        }
    }

    private void recharge(HttpExchange ex, Map<String, String> f) throws IOException {
        String user = f.get("subscriberId"), pin = f.get("pin");
        if (!signedIn(f)) refuse(ex, "Invalid subscriber id or password");
        else if (usedPins.contains(pin)) refuse(ex, "Pin already used");
        else if (!pins.containsKey(pin)) refuse(ex, "Invalid pin");
        else {
            usedPins.add(pin);
            balances.put(user, balances.get(user) + pins.get(pin));
            ok(ex, String.format(Locale.US, "Recharge successful: %.2f USD added", pins.get(pin)));
        }
    }

    private boolean signedIn(Map<String, String> f) {
        String pwd = passwords.get(f.get("subscriberId"));
        return pwd != null && pwd.equals(f.get("subscriberPwd"));
    }

    private static double parse(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return Double.NaN; }
    }

    private static void ok(HttpExchange ex, String message) throws IOException {
        send(ex, 200, "{\"code\":200,\"message\":" + q(message) + "}");
    }

    private static void refuse(HttpExchange ex, String reason) throws IOException {
        send(ex, 500, "{\"code\":500,\"message\":" + q(reason) + "}");
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String q(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
