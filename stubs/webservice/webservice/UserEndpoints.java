/*
 * Stand-in for the sign-in part of the web service: it keeps the registered users in
 * <state folder>/user/users.json, checks e-mail and password, and issues a token of three base64url
 * parts whose payload holds "exp" (seconds) and "data" (id, email, name, username, isAdmin), signed
 * with a key made at start. A password reset writes its eight-digit code, as the mail would carry it,
 * to <state folder>/user/mail/<e-mail>.txt. The settings a signed-in user synchronizes are kept in
 * <state folder>/user/settings/<id>.json.
 */
package webservice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import webservice.WebServiceStandIn.Reply;
import webservice.WebServiceStandIn.Request;

public final class UserEndpoints {

    private static final long TOKEN_SECONDS = 3600;

    private final Path dir;
    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();

    private UserEndpoints(Path dir) {
        this.dir = dir;
        random.nextBytes(key);
    }

    public static void register(WebServiceStandIn service) {
        UserEndpoints users = new UserEndpoints(service.getStateDir().resolve("user"));
        service.route("POST", "api.tagsuite.example", "/api/v1/user/register", users::register);
        service.route("POST", "api.tagsuite.example", "/api/v1/user/login", users::login);
        service.route("GET", "api.tagsuite.example", "/api/v1/user/settings", users::loadSettings);
        service.route("POST", "api.tagsuite.example", "/api/v1/user/settings", users::saveSettings);
        service.route("POST", "rest.tagservice.example", "/api/v1/user/password-reset/([a-z]+)", users::passwordReset);
        service.route("POST", "rest.tagservice.example", "/api/v1/user/change-password/([^/]*)", users::changePassword);
    }

    private synchronized Reply register(Request request) throws Exception {
        JSONObject form = request.json();
        JSONObject users = users();
        for (String field : new String[]{"name", "username", "email", "password"}) {
            if (form.optString(field).isBlank()) {
                return error(400, "The field " + field + " is missing.");
            }
        }
        if (!form.getString("password").equals(form.optString("passwordConfirm"))) {
            return error(400, "The passwords do not match.");
        }
        if (users.has(form.getString("email"))) {
            return error(409, "This e-mail address is already registered.");
        }
        JSONObject user = new JSONObject().put("id", users.length() + 1).put("email", form.getString("email"))
                .put("name", form.getString("name")).put("username", form.getString("username")).put("password", form.getString("password"));
        saveUsers(users.put(user.getString("email"), user));
        return Reply.json(new JSONObject().put("status", "success"));
    }

    private synchronized Reply login(Request request) throws Exception {
        JSONObject form = request.json();
        JSONObject user = users().optJSONObject(form.optString("email"));
        if (user == null || !user.getString("password").equals(form.optString("password"))) {
            return error(401, "Wrong e-mail or password.");
        }
        JSONObject payload = new JSONObject().put("exp", System.currentTimeMillis() / 1000 + TOKEN_SECONDS)
                .put("data", new JSONObject().put("id", user.getInt("id")).put("email", user.getString("email"))
                        .put("name", user.getString("name")).put("username", user.getString("username")).put("isAdmin", 0));
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64(payload.toString());
        return Reply.json(new JSONObject().put("token", unsigned + "." + sign(unsigned)));
    }

    private synchronized Reply passwordReset(Request request) throws Exception {
        JSONObject users = users();
        JSONObject user = users.optJSONObject(request.json().optString("email"));
        if (user == null) {
            return error(404, "No user with this e-mail address.");
        }
        String code = String.format("%08d", random.nextInt(100_000_000));
        saveUsers(users.put(user.getString("email"), user.put("resetCode", code)));
        Path mail = dir.resolve("mail").resolve(user.getString("email") + ".txt");
        Files.createDirectories(mail.getParent());
        Files.writeString(mail, code + "\n");
        System.out.println("Password reset code for " + user.getString("email") + " (" + request.path.group(1) + "): " + code);
        return Reply.json(new JSONObject().put("status", "success"));
    }

    private synchronized Reply changePassword(Request request) throws Exception {
        JSONObject form = request.json();
        JSONObject users = users();
        for (String email : users.keySet()) {
            JSONObject user = users.getJSONObject(email);
            if (request.path.group(1).equals(user.optString("resetCode", null))) {
                if (form.optString("password").isEmpty() || !form.optString("password").equals(form.optString("passwordConfirm"))) {
                    return error(400, "The passwords do not match.");
                }
                user.put("password", form.getString("password")).remove("resetCode");
                saveUsers(users);
                return Reply.json(new JSONObject().put("status", "success"));
            }
        }
        return error(400, "Unknown code.");
    }

    private synchronized Reply loadSettings(Request request) throws Exception {
        Integer id = userId(request);
        if (id == null) {
            return error(401, "Not signed in.");
        }
        Path file = dir.resolve("settings").resolve(id + ".json");
        return Reply.json(Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject());
    }

    private synchronized Reply saveSettings(Request request) throws Exception {
        Integer id = userId(request);
        if (id == null) {
            return error(401, "Not signed in.");
        }
        Path file = dir.resolve("settings").resolve(id + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, request.json().toString(2));
        return Reply.json(new JSONObject().put("status", "success"));
    }

    /**
     * The user id of a valid token in the Authorization header, else null.
     */
    private Integer userId(Request request) throws Exception {
        String header = request.header("Authorization");
        String[] parts = header == null ? new String[0] : header.replaceFirst("^Bearer ", "").split("\\.");
        if (parts.length != 3 || !sign(parts[0] + "." + parts[1]).equals(parts[2])) {
            return null;
        }
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return payload.getLong("exp") > System.currentTimeMillis() / 1000 ? payload.getJSONObject("data").getInt("id") : null;
    }

    private JSONObject users() throws Exception {
        Path file = dir.resolve("users.json");
        return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    private void saveUsers(JSONObject users) throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("users.json"), users.toString(2));
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        return Reply.json(status, new JSONObject().put("error", message));
    }
}
