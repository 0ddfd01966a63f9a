/*
 * Stand-in for the parts of the program's web service that serve the program itself: the current
 * release and its notes (rest.songeditor.example), the messages, the tip of the day and the support
 * forms (rest.tagtool.example) and the usage report (api.tagsuite.example). It answers from files
 * in the state folder that a tester writes, read on every request, and keeps what is posted there:
 * - releases.json: [{"version": "4.9.0", "notes": [{"type": "...", "textEn": "...", "textDe": "..."}]}, ...],
 *   oldest first; the last one is the current release
 * - messages.json: [{"version": "4.9.0", "language": "en", "text": "..."}, ...]
 * - tips.json: [{"en": "...", "de": "..."}, ...]
 * - contact.jsonl, error-reports.jsonl, usage-reports.jsonl: one posted object a line, with the
 *   time it was received
 */
package webservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import webservice.WebServiceStandIn.Reply;

final class ProgramEndpoints {

    private static final String RELEASES = "rest.songeditor.example";
    private static final String SUPPORT = "rest.tagtool.example";
    private static final Pattern E_MAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Random RANDOM = new Random();

    private ProgramEndpoints() {
    }

    static void register(WebServiceStandIn service) {
        Path state = service.getStateDir();
        service.route("GET", RELEASES, "/api/v1/release/current", request -> {
            JSONArray releases = read(state, "releases.json");
            if (releases.isEmpty()) {
                return Reply.json(404, error("no release"));
            }
            return Reply.json(new JSONObject().put("version", releases.getJSONObject(releases.length() - 1).getString("version")));
        });
        service.route("GET", RELEASES, "/api/v1/release/notes/([^/]+)", request -> {
            String version = request.path.group(1);
            for (Object release : read(state, "releases.json")) {
                if (version.equals(((JSONObject) release).getString("version"))) {
                    JSONArray notes = new JSONArray();
                    for (Object note : ((JSONObject) release).optJSONArray("notes", new JSONArray())) {
                        notes.put(new JSONObject(note.toString()).put("version", version));
                    }
                    return Reply.json(notes);
                }
            }
            return Reply.json(404, error("no release " + version));
        });
        service.route("GET", SUPPORT, "/api/v1/messages/([^/]+)/([^/]+)", request -> {
            JSONArray texts = new JSONArray();
            for (Object message : read(state, "messages.json")) {
                JSONObject entry = (JSONObject) message;
                if (request.path.group(1).equals(entry.optString("version")) && request.path.group(2).equals(entry.optString("language"))) {
                    texts.put(entry.getString("text"));
                }
            }
            return Reply.json(new JSONObject().put("messages", texts));
        });
        service.route("GET", SUPPORT, "/api/v1/tipoftheday/random", request -> {
            JSONArray tips = read(state, "tips.json");
            if (tips.isEmpty()) {
                return Reply.json(error("no tip"));
            }
            JSONObject tip = tips.getJSONObject(RANDOM.nextInt(tips.length()));
            JSONObject answer = new JSONObject();
            for (String language : tip.keySet()) {
                answer.put("test_" + language, tip.getString(language));
            }
            return Reply.json(answer);
        });
        service.route("POST", SUPPORT, "/api/v1/support/contact", request -> {
            JSONObject contact = request.json();
            if (!E_MAIL.matcher(contact.optString("email")).matches()) {
                return Reply.json(400, error("invalid e-mail"));
            }
            return store(state, "contact.jsonl", contact, "name", "subject");
        });
        service.route("POST", SUPPORT, "/api/v1/support/error-report",
                request -> store(state, "error-reports.jsonl", request.json(), "log_data", "version"));
        service.route("POST", "api.tagsuite.example", "/api/v1/user/analyze",
                request -> store(state, "usage-reports.jsonl", request.json(), "version", "os"));
    }

    private static JSONArray read(Path state, String file) throws IOException {
        Path path = state.resolve(file);
        return Files.exists(path) ? new JSONArray(Files.readString(path)) : new JSONArray();
    }

    /**
     * Appends what was posted to the file when it has the required fields.
     */
    private static synchronized Reply store(Path state, String file, JSONObject posted, String... required) throws IOException {
        for (String field : required) {
            if (posted.optString(field).isEmpty()) {
                return Reply.json(400, error("missing " + field));
            }
        }
        posted.put("received", Instant.now().toString());
        Files.writeString(state.resolve(file), posted + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return Reply.json(new JSONObject().put("status", "success"));
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", message);
    }
}
