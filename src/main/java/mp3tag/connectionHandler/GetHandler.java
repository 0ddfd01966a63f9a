package mp3tag.connectionHandler;

import java.io.IOException;

import mp3tag.JsonRequestHandler;

/**
 * Sends a GET request and returns the body of the answer.
 */
public class GetHandler {

    private final String url;

    public GetHandler(String url) {
        this.url = url;
    }

    /**
     * @return the body as text
     * @throws IOException when the request fails or the answer is not 2xx
     */
    public String sendGet() throws IOException {
        return JsonRequestHandler.readResponse(JsonRequestHandler.createUrlConnection(url)).toString();
    }
}
