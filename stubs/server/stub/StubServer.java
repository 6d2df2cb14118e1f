/*
 * StubServer: a stand-in for the app's remote server, which can't be had.
 * It is written from the app's callers (the requests the app sends and the answers it reads),
 * keeps its state in memory and takes its data (video catalogue, member cards, newest app
 * version) from data.json.
 *
 * The app reaches it as an HTTP proxy (the JVM's http.proxyHost / http.proxyPort), so it
 * answers for any host: requests come with an absolute URI and are dispatched on the last
 * segment of the path (Login, Register, ...).
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    public final JSONObject data;
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final Map<String, Integer> playCounts = new ConcurrentHashMap<>();
    public final Map<String, Integer> listenCounts = new ConcurrentHashMap<>();

    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Set<String> usedCards = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService pool;

    public StubServer(String dataFile) throws IOException {
        data = JSON.parseObject(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8));
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String dataFile = args.length > 1 ? args[1] : "stubs/server/data.json";
        port = new StubServer(dataFile).start(port);
        System.out.println("StubServer listening on 127.0.0.1:" + port);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!method.equals("POST")) {
                // GET /hrjy/uploads/... serves an uploaded head image; anything else is not found
                byte[] file = method.equals("GET") && path.startsWith("/hrjy/") ? files.get(path.substring(5)) : null;
                if (file != null) send(ex, 200, "image/jpeg", file);
                else send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = new HashMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, form, parts);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), form);
            }
            JSONObject answer;
            synchronized (this) {
                answer = dispatch(path.substring(path.lastIndexOf('/') + 1), form, parts);
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject dispatch(String name, Map<String, String> f, Map<String, byte[]> parts) {
        switch (name) {
            case "GetVerifyCode": return getVerifyCode(f);
            case "Register": return register(f);
            case "ForgetPassword": return forgetPassword(f);
            case "Login": return login(f);
            case "ModifiedInformation": return modifiedInformation(f);
            case "ModifiedHeadimg": return modifiedHeadimg(f, parts);
            case "ModifyPassword": return modifyPassword(f);
            case "ActivationMember": return activationMember(f);
            case "getVideo": return getVideo(f);
            case "VideoPlayCount": return videoPlayCount(f);
            case "TestQuestions": return testQuestions(f);
            case "Version": return version(f);
            default: return fail("接口不存在: " + name);
        }
    }

    // ---- user endpoints ----

    private JSONObject getVerifyCode(Map<String, String> f) {
        String mobile = f.get("mobile");
        if (mobile == null || !mobile.matches("^1[3-9]\\d{9}$")) return answer("0", "手机号格式不正确", "");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return answer("1", "验证码已发送", "");
    }

    private JSONObject register(Map<String, String> f) {
        String mobile = f.get("mobile"), pwd = f.get("pwd");
        if (missing(mobile, pwd, f.get("code"))) return fail("缺少参数");
        if (!checkCode(mobile, f.get("code"))) return fail("验证码错误");
        if (users.containsKey(mobile)) return fail("该手机号已注册");
        users.put(mobile, obj("mobile", mobile, "pwd", pwd, "username", "", "school", "", "major", "",
                "qq", "", "head_img", "", "examination_major", "-"));
        return ok("注册成功", "");
    }

    private JSONObject forgetPassword(Map<String, String> f) {
        String mobile = f.get("mobile"), pwd = f.get("pwd");
        if (missing(mobile, pwd, f.get("code"))) return fail("缺少参数");
        if (!users.containsKey(mobile)) return fail("手机号未注册");
        if (!checkCode(mobile, f.get("code"))) return fail("验证码错误");
        users.get(mobile).put("pwd", pwd);
        return ok("密码重置成功", "");
    }

    private JSONObject login(Map<String, String> f) {
        String mobile = f.get("mobile"), pwd = f.get("pwd");
        if (missing(mobile, pwd)) return fail("缺少参数");
        JSONObject user = users.get(mobile);
        if (user == null) return fail("手机号未注册");
        if (!user.getString("pwd").equals(pwd)) return fail("密码错误");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, mobile);
        JSONObject out = obj("token", token);
        for (String key : new String[]{"school", "username", "head_img", "major", "qq", "mobile", "examination_major"}) {
            out.put(key, user.getString(key));
        }
        return ok("登录成功", out);
    }

    private JSONObject modifiedInformation(Map<String, String> f) {
        JSONObject user = userByToken(f);
        if (user == null && !missing(f.get("mobile"), f.get("pwd"))) {
            JSONObject byMobile = users.get(f.get("mobile"));
            if (byMobile != null && byMobile.getString("pwd").equals(f.get("pwd"))) user = byMobile;
        }
        if (user == null) return fail("登录已失效，请重新登录");
        for (String key : new String[]{"username", "major", "qq", "school"}) {
            if (f.containsKey(key)) user.put(key, f.get(key));
        }
        return ok("修改成功", "");
    }

    private JSONObject modifiedHeadimg(Map<String, String> f, Map<String, byte[]> parts) {
        JSONObject user = userByToken(f);
        if (user == null) return fail("登录已失效，请重新登录");
        byte[] image = parts.get("head_img");
        if (image == null || image.length == 0) return fail("缺少参数: head_img");
        String path = "/uploads/" + UUID.randomUUID() + ".jpg";
        files.put(path, image);
        user.put("head_img", path);
        return ok("头像修改成功", obj("head_img", path));
    }

    private JSONObject modifyPassword(Map<String, String> f) {
        JSONObject user = userByToken(f);
        if (user == null) return fail("登录已失效，请重新登录");
        if (missing(f.get("old_pwd"), f.get("new_pwd"))) return fail("缺少参数");
        if (!user.getString("pwd").equals(f.get("old_pwd"))) return fail("旧密码错误");
        user.put("pwd", f.get("new_pwd"));
        return ok("密码修改成功", "");
    }

    private JSONObject activationMember(Map<String, String> f) {
        JSONObject user = userByToken(f);
        if (user == null) return fail("登录已失效，请重新登录");
        String num = f.get("member_num"), pwd = f.get("member_pwd");
        if (missing(num, pwd)) return fail("缺少参数");
        for (Object o : data.getJSONArray("cards")) {
            JSONObject card = (JSONObject) o;
            if (!card.getString("member_num").equals(num) || !card.getString("member_pwd").equals(pwd)) continue;
            if (!usedCards.add(num)) return fail("该会员卡已被使用");
            user.put("examination_major", card.getString("major"));
            return ok("激活成功", obj("examination_major", card.getString("major")));
        }
        return fail("会员卡号或密码错误");
    }

    // ---- videos, listening, version ----

    private JSONObject getVideo(Map<String, String> f) {
        int page = number(f.get("vpage")), size = number(f.get("vlistnum"));
        if (page < 1 || size < 1) return fail("分页参数错误");
        JSONArray videos = data.getJSONArray("videos");
        long from = (long) (page - 1) * size;
        JSONArray out = new JSONArray();
        for (long i = from; i < Math.min(from + size, videos.size()); i++) out.add(videos.get((int) i));
        return ok("获取成功", out);
    }

    private JSONObject videoPlayCount(Map<String, String> f) {
        String id = f.get("id");
        if (missing(id)) return fail("缺少参数: id");
        boolean known = data.getJSONArray("videos").stream().anyMatch(v -> id.equals(((JSONObject) v).getString("id")));
        if (!known) return fail("视频不存在");
        int count = playCounts.merge(id, 1, Integer::sum);
        return ok("播放次数已记录", obj("id", id, "play_count", count));
    }

    private JSONObject testQuestions(Map<String, String> f) {
        if (userByToken(f) == null) return fail("登录已失效，请重新登录");
        String name = f.get("test_name");
        if (missing(name)) return fail("缺少参数: test_name");
        int count = listenCounts.merge(name, 1, Integer::sum);
        return ok("收听次数已记录", obj("test_name", name, "listen_count", count));
    }

    private JSONObject version(Map<String, String> f) {
        int given = number(f.get("version_num"));
        if (given < 0) return answer(false, "缺少参数: version_num", "");
        JSONObject newest = data.getJSONObject("version");
        int latest = newest.getIntValue("version_num");
        if (latest <= given) return answer(true, "已是最新版本", new JSONArray());
        JSONObject android = obj("version_num", String.valueOf(latest), "url", newest.getString("url"));
        return answer(true, "发现新版本", obj("android", android));
    }

    // ---- helpers ----

    private JSONObject userByToken(Map<String, String> f) {
        String mobile = f.get("token") == null ? null : tokens.get(f.get("token"));
        return mobile == null ? null : users.get(mobile);
    }

    private boolean checkCode(String mobile, String code) {
        return codes.remove(mobile, code);
    }

    private static boolean missing(String... values) {
        return Arrays.stream(values).anyMatch(v -> v == null || v.isEmpty());
    }

    /** A non-negative int, or -1 when absent or not a number. */
    private static int number(String s) {
        try {
            return s == null ? -1 : Math.max(-1, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONObject ok(String message, Object data) {
        return answer("true", message, data);
    }

    private static JSONObject fail(String message) {
        return answer("false", message, "");
    }

    private static JSONObject answer(Object status, String message, Object data) {
        return obj("status", status, "message", message, "data", data);
    }

    /** An ordered JSON object from key, value, key, value, ... */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart/form-data body: text parts go to form, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> form, Map<String, byte[]> files) {
        String boundary = null;
        for (String param : type.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) boundary = param.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) break;
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2)); // drop CRLF before delimiter
            String name = attribute(headers, "name"), filename = attribute(headers, "filename");
            if (name != null) {
                if (filename != null) files.put(name, content);
                else form.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String param : line.split(";")) {
                param = param.trim();
                if (param.startsWith(key + "=")) return param.substring(key.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
