/*
 * Posts a JSON object as a UTF-8 body and returns the answer's body as one string, reading the
 * error stream for statuses of 400 and above instead of failing.
 */
package mp3tag.connectionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import mp3tag.JsonRequestHandler;

import org.json.JSONObject;

/**
 * Sends a JSON object by POST and returns the body of the answer, also of an error answer (4xx, 5xx),
 * whose "error" field the callers read.
 */
public class PostHandler {

    private final String url;

    public PostHandler(String url) {
        this.url = url;
    }

    public String sendJSONPost(JSONObject body) throws IOException {
        HttpURLConnection connection = JsonRequestHandler.createUrlConnection(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            // The body must be fully written and the stream closed before the response code is
            // read.
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading an error status through getInputStream would throw, so the error stream is read
        // instead and the server's error JSON reaches the caller.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // The error stream can be null when the server sent no body.
        if (in == null) {
            throw new IOException("No answer from " + url + ", status " + connection.getResponseCode());
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            // The lines are joined without separators, so line breaks in the answer are dropped.
            return reader.lines().collect(Collectors.joining());
        }
    }
}
