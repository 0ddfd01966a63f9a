/*
 * Searches YouTube videos through the web service and turns each hit into a SongSearchObject with
 * a 100x100 thumbnail. It tries the search2 endpoint first, which returns a flat array, and falls
 * back to the search endpoint, whose items/snippet layout is read separately, only when the first
 * search returns nothing. It also fetches autocomplete suggestions and reads a video's title,
 * description, channel, tags and duration from its URL. Each web service request sends the JWT
 * from the UserController singleton as a bearer token. Caught failures are logged and give empty
 * lists, partial lists or null rather than being thrown.
 */
package mp3tag.songDownloader;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import mp3tag.JsonRequestHandler;
import mp3tag.connectionHandler.GetHandler;
import mp3tag.items.HeaderParameter;
import mp3tag.user.UserController;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeSearchController {

    public static final String YOUTUBE_DOWNLOAD_LOGGING = "https://api.audiometa.example/api/v1/songdownload/log";
    private static final Logger LOGGER = LogManager.getLogger(YoutubeSearchController.class);
    private static final String YOUTUBE_SEARCH_URL_API = "https://api.audiometa.example/api/v1/songdownload/search/youtube?q=";
    private static final String YOUTUBE_SEARCH_URL_DIRECTLY = "https://api.audiometa.example/api/v1/songdownload/search2/youtube?q=";
    private static final String YOUTUBE_AUTOCOMPLETE_URL = "http://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=";
    private static final String YOUTUBE_INFORMATION_URL = "https://api.audiometa.example/api/v1/songdownload/information/youtube/";


    /**
     * Searches for youtube videos based on a string to search for
     *
     * @param searchValue The information about the song to search for
     * @return List with songs and related information
     */
    public List<SongSearchObject> searchYoutubeVideo(String searchValue) {

        // Any non-empty result returns here. The second search runs only when the direct search
        // found nothing or failed before adding its first item, since that method catches its own
        // exceptions.
        List<SongSearchObject> songSearchObjects = searchYoutubeVideoDirectly(searchValue);

        if (songSearchObjects.size() > 0) {
            return songSearchObjects;
        }

        LOGGER.info("Search for a youtube video " + searchValue);
        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();

        List<SongSearchObject> songSearchResults = new ArrayList<>();
        try {

            // UTF-8 form encoding makes the text safe as a query value, e.g. "a b&c" becomes
            // "a+b%26c".
            String getParameterSearchValue = URLEncoder.encode(searchValue, StandardCharsets.UTF_8.toString());
            JSONObject jsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_SEARCH_URL_API + getParameterSearchValue, new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken()));

            JSONArray searchResults = jsonObject.getJSONArray("items");

            for (int i = 0; i < searchResults.length(); i++) {
                JSONObject searchItem = searchResults.getJSONObject(i);

                // Every item needs id.videoId and a snippet with publishedAt, title, description,
                // thumbnails.high.url and channelTitle. A missing key throws a JSONException,
                // which the IOException handler below does not catch. The thumbnail URL is read
                // twice: once kept as text, once loaded as an image scaled to fit 100x100 with its
                // ratio kept and smooth filtering.
                songSearchResults.add(new SongSearchObject(searchItem.getJSONObject("id").getString("videoId"), searchItem.getJSONObject("snippet").getString("publishedAt"),
                        searchItem.getJSONObject("snippet").getString("title"),
                        searchItem.getJSONObject("snippet").getString("description"),
                        searchItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url"),
                        new Image(searchItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url"), 100, 100, true, true),
                        searchItem.getJSONObject("snippet").getString("channelTitle")));
            }
        } catch (IOException e) {
            // Results gathered before the failure are still returned.
            LOGGER.error("Cannot search for youtube url", e);
        }

        return songSearchResults;
    }

    /**
     * Returns a list with possible words to search for from youtube
     *
     * @param searchText Text for the search
     * @return Autocomplete list
     */
    protected List<String> youtubeAutocompleteList(String searchText) {
        try {
            GetHandler getHandler = new GetHandler(YOUTUBE_AUTOCOMPLETE_URL + URLEncoder.encode(searchText, StandardCharsets.UTF_8.toString()));
            String s = getHandler.sendGet();
            s = StringEscapeUtils.unescapeJava(s);

            // The whole response must look like ["query",["s1","s2"],...]. Group 2 is the text
            // inside the inner brackets, e.g. "s1","s2" with its quotes.
            Pattern p = Pattern.compile("\\[\"(.*)\",\\[([^\\]]*)\\],?.*\\]");
            Matcher m = p.matcher(s);
            if (m.matches()) {
                String secondRegexGroup = m.group(2);

                if (secondRegexGroup.length() > 0) {
                    // Dropping the first and last quote and splitting on "," turns "s1","s2" into
                    // s1 and s2. An empty inner array skips this and ends in the empty list below.
                    String[] split = secondRegexGroup.substring(1, secondRegexGroup.length() - 1).split("\",\"");
                    return List.of(split);
                }
            }
        } catch (Exception e) {
            // Any failure, including a response the regex does not match, ends in an empty list.
            LOGGER.error("Error when getting autocompletion results from youtube", e);

        }
        return new ArrayList<>();
    }


    /**
     * Searches information for a youtube video
     *
     * @param videoUrl Url of the youtube video
     * @return VideoInformation object with the information or null
     */
    protected VideoInformation searchSongInformation(String videoUrl) {
        // An unrecognised source returns null without a request; a recognised one always gets at
        // least a VideoInformation holding only the source.
        VideoSource videoSource = YoutubeDownloader.getVideoSource(videoUrl);
        if (videoSource != VideoSource.NONE) {
            VideoInformation videoInformation = new VideoInformation(videoSource);
            try {
                String youtubeId = null;
                Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|\\/e\\/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*");
                Matcher matcher = compiledPattern.matcher(videoUrl);
                if (matcher.find()) {
                    youtubeId = matcher.group();
                }
                if (youtubeId == null) {
                    return videoInformation;
                }
                LOGGER.info("Youtube id is " + youtubeId);
                JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();

                JSONObject jsonObject = jsonRequestHandler.readJsonFromUrl(YOUTUBE_INFORMATION_URL + youtubeId, new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken()));

                if (jsonObject.getJSONArray("items").isEmpty()) {
                    return videoInformation;
                }

                JSONObject videoSnippet = jsonObject.getJSONArray("items").optJSONObject(0).getJSONObject("snippet");
                videoInformation = new VideoInformation(videoSource, videoSnippet.getString("title"), videoSnippet.getString("description"), videoSnippet.getString("channelTitle"), videoUrl);

                if (videoSnippet.has("tags")) {
                    // Tags become strings, and null elements stay null.
                    videoInformation.setTags(videoSnippet.getJSONArray("tags").toList().stream().map(o -> Objects.toString(o, null)).collect(Collectors.toList()));

                }

                // The duration comes from contentDetails of the same first item, in the form
                // PT1H2M3S.
                videoInformation.setLength(getYoutubeDurationInMilliseconds(jsonObject.getJSONArray("items").optJSONObject(0).getJSONObject("contentDetails").getString("duration")));

                return videoInformation;
            } catch (IOException e) {
                // After an I/O failure the method returns null, not the partly filled object.
                LOGGER.error("Cannot receive youtube information", e);
            }

        } else {
            return null;
        }
        return null;
    }

    private List<SongSearchObject> searchYoutubeVideoDirectly(String searchValue) {
        LOGGER.info("Search for a youtube video directly on youtube" + searchValue);

        JsonRequestHandler jsonRequestHandler = new JsonRequestHandler();

        List<SongSearchObject> songSearchResults = new ArrayList<>();
        try {

            String getParameterSearchValue = URLEncoder.encode(searchValue, StandardCharsets.UTF_8.toString());
            // This endpoint must answer with a top-level JSON array, not an object.
            JSONArray searchResults = jsonRequestHandler.readJsonArrayFromUrl(YOUTUBE_SEARCH_URL_DIRECTLY + getParameterSearchValue, new HeaderParameter("Authorization", "Bearer " + UserController.getInstance().getJwtToken()));

            for (int i = 0; i < searchResults.length(); i++) {
                JSONObject searchItem = searchResults.optJSONObject(i);
                // The first element that is not an object stops the loop, so the elements after it
                // are skipped.
                if (searchItem == null) {
                    LOGGER.warn("Cannot find search item");
                    return songSearchResults;
                }

                // optString gives "" for missing keys, so absent fields become empty strings
                // instead of errors. This form also carries length and view count.
                songSearchResults.add(new SongSearchObject(searchItem.optString("videoId"), searchItem.optString("publishedAt"),
                        searchItem.optString("title"),
                        searchItem.optString("description"), searchItem.optString("thumbnail"),
                        new Image(searchItem.optString("thumbnail"), 100, 100, true, true),
                        searchItem.optString("owner"), searchItem.optString("length"), searchItem.optString("viewCount")));
            }
        } catch (Exception e) {
            // Any exception, including JSON or image errors, keeps the results gathered so far.
            LOGGER.error("Cannot search for youtube url", e);
        }

        return songSearchResults;
    }

    /**
     * The first two characters ("PT") are removed, then hours, minutes and seconds are read in
     * that order. Each number in front of its letter is multiplied by seconds per unit and 1000,
     * and the text is cut after that letter. For "PT1H2M3S" this gives 3600000 + 120000 + 3000 =
     * 3723000; for "PT45S", only S matches and the result is 45000.
     */
    private long getYoutubeDurationInMilliseconds(String youtubeDuration) {
        String time = youtubeDuration.substring(2);
        long duration = 0;
        // Each row pairs a unit letter with its length in seconds. The rows must stay in H, M, S
        // order, because each match removes the text in front of the next unit.
        Object[][] indexs = new Object[][]{{"H", 3600}, {"M", 60}, {"S", 1}};
        for (Object[] index : indexs) {
            int temp = time.indexOf((String) index[0]);
            if (temp != -1) {
                String num = time.substring(0, temp);
                // For milliseconds
                duration += (Integer.parseInt(num) * (int) index[1] * 1000);

                time = time.substring(num.length() + 1);
            }
        }
        return duration;
    }

}
