package net.mivorio.dev715649.app1006548;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's metadata from its SHOUTcast server's status page, /7.html.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MS = 10000;
    /** The status page is a single short line; anything longer is not one. */
    private static final int MAX_PAGE_BYTES = 16384;

    public ShoutcastInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object read(String streamUri) {
        String page;
        try {
            page = fetch(getStatusPageUrl(streamUri));
        } catch (IOException | IllegalArgumentException e) {
            return ShoutcastMetadata.empty();
        }
        return parseStatusPage(page);
    }

    /**
     * Gets the status page of the server a stream comes from: "http://host:8000/stream" gives
     * "http://host:8000/7.html".
     */
    static String getStatusPageUrl(String streamUri) {
        Uri uri = Uri.parse(streamUri);
        if (uri.getScheme() == null || uri.getEncodedAuthority() == null) {
            throw new IllegalArgumentException("Not a stream URL: " + streamUri);
        }
        return uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status page not found");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1 && out.size() < MAX_PAGE_BYTES) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a status page, whose body reads "current listeners, status, peak, max, unique,
     * bitrate, song title", such as "<html><body>3,1,9,100,2,128,Artist - Song</body></html>".
     *
     * @return The metadata, or empty() when the page is not a status page.
     */
    static ShoutcastMetadata parseStatusPage(String page) {
        if (page == null) {
            return ShoutcastMetadata.empty();
        }
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
        return new ShoutcastMetadata(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], fields[6].trim());
    }
}
