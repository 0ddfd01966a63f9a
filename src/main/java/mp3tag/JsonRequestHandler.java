/*
 * Fetches a URL over HTTP and turns the response body into JSON. Every read method goes through
 * makeHTTPRequest, which opens the connection with createUrlConnection, applies the optional
 * headers, and then hands the connection to readResponse to collect the whole body as UTF-8 text.
 * The instance read methods are synchronized on the handler, so one handler runs only one request
 * at a time. The three variants differ in how they parse. The object variant swallows parse errors
 * and returns an empty object. The array variant returns an empty array only for an empty body.
 * The XML variant converts the markup with org.json's XML class.
 */
package mp3tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mp3tag.items.HeaderParameter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Receives json and xml requests.
 */
public class JsonRequestHandler {
    private final Logger logger = LogManager.getLogger(JsonRequestHandler.class);

    /**
     * Read Url response as StringBuilder.
     *
     * @param urlConnection HttpURLConnection connection to URL
     * @return Url response as StringBuilder.
     * @throws IOException cannot create input stream from urlConnection
     */
    @NotNull
    public static StringBuilder readResponse(HttpURLConnection urlConnection) throws IOException {
        // The body is always decoded as UTF-8, whatever charset the server declares.
        BufferedReader in = new BufferedReader(
                new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
        String inputLine;
        StringBuilder response = new StringBuilder();
        // readLine strips line terminators, so a multi-line body is joined without newlines; for
        // example "{\n\"a\":1\n}" becomes "{\"a\":1}", which still parses as JSON.
        try {
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } finally {
            in.close();
        }
        return response;
    }

    /**
     * Create a url connection from given url.
     *
     * @param url String url for the request.
     * @return HttpURLConnection connection to URL.
     * @throws IOException cannot open connection from url String.
     */
    public static HttpURLConnection createUrlConnection(String url) throws IOException {
        // A malformed string throws MalformedURLException, which is an IOException. The cast
        // assumes an http or https URL; any other scheme fails with ClassCastException.
        URL urlObject = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) urlObject.openConnection();
        // Timeouts are in milliseconds: 5 s to connect and 8 s between reads. Exceeding either
        // throws SocketTimeoutException out of the read methods.
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(8000);
        return urlConnection;
    }

    /**
     * Makes a HttpRequest for given url and header parameters.
     *
     * @param url                  String url for the request.
     * @param headerParameters     optional header parameter for HttpRequest.
     * @return JSONObject from response string, or an empty JSONObject if the response is not json.
     * @throws IOException   cannot read input stream for json from response stream or producing http connection.
     * @throws JSONException cannot produce JSONObject from input stream (not json object).
     */
    public synchronized JSONObject readJsonFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {
        logger.info("Load JSON from " + url);
        StringBuilder response = makeHTTPRequest(url, headerParameters);
        logger.info("Get Response " + response);
        try {
            // A body that is not a JSON object yields an empty object, so callers cannot tell a
            // bad response from a literal "{}". IOException from the request is not caught and
            // still propagates.
            return new JSONObject(response.toString());
        } catch (JSONException e) {
            logger.error("Not a json response", e);
            return new JSONObject();
        }
    }

    /**
     * Makes a HttpRequest for given url and header parameters.
     *
     * @param url                  String url for the request.
     * @param headerParameters     optional header parameter for HttpRequest.
     * @return JSONArray from response string.
     * @throws IOException   cannot read input stream for json from response stream or producing http connection.
     * @throws JSONException cannot produce JSONArray from input stream (not json array).
     */
    public synchronized JSONArray readJsonArrayFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {
        StringBuilder response = makeHTTPRequest(url, headerParameters);
        // Only an empty body maps to an empty array; any other text that is not a JSON array
        // throws JSONException to the caller.
        if (response.toString().isEmpty()) {
            return new JSONArray();
        }
        return new JSONArray(response.toString());
    }

    /**
     * Makes a HttpRequest for given url and header parameters.
     *
     * @param url                  String url for the request.
     * @param headerParameters     optional header parameter for HttpRequest.
     * @return JSONObject from response string.
     * @throws IOException   cannot read input stream for json from response stream or producing http connection.
     * @throws JSONException cannot produce JSONObject from input stream (not xml).
     */
    @Deprecated
    protected synchronized JSONObject readXMLFromUrl(String url, HeaderParameter... headerParameters) throws IOException, JSONException {
        logger.info("Load XML from " + url);
        StringBuilder response = makeHTTPRequest(url, headerParameters);
        // The second argument keeps values as strings, so numeric or boolean-looking XML text is
        // not converted.
        return XML.toJSONObject(response.toString(), true);
    }

    /**
     * Create a HttpConnection with optional header parameters for given url and do the request. Returns StringBuilder
     * from the response
     *
     * @param url              String url for the request.
     * @param headerParameters optional header parameter for HttpRequest.
     * @return StringBuilder from HttpRequest.
     * @throws IOException  cannot produce http connection.
     */
    @NotNull
    private synchronized StringBuilder makeHTTPRequest(String url, HeaderParameter[] headerParameters) throws IOException {
        logger.info("Read request from " + url);
        HttpURLConnection urlConnection = createUrlConnection(url);
        // The null check covers a null array being passed explicitly; a varargs call with no
        // arguments already gives an empty array.
        if (headerParameters != null)
            for (HeaderParameter headerParameter : headerParameters) {
                // setRequestProperty replaces any earlier value for the same key, so for duplicate
                // keys the last parameter wins.
                urlConnection.setRequestProperty(headerParameter.getKey(), headerParameter.getValue());
            }
        return readResponse(urlConnection);
    }

}
