package com.LanvoTor.LaguDJButuhKasihSayang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the stats of a live stream from its SHOUTcast server: the plain stats page "/7.html" on
 * the stream's host and port, whose body is "current,status,peak,max,unique,bitrate,song title".
 * A failure first reports {@link LoadCallback#onError} with the stream url and one of the codes
 * below, then {@link LoadCallback#onLoaded} with the empty stats (the server answered without
 * stats) or null (it could not be reached). Codes -1 and -3 mark a server that has no stats page,
 * so the screens keep the url and do not ask it again; -2 may pass, so they ask again next time.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The server answered with an HTTP status other than 200. */
    private static final int ERROR_HTTP_STATUS = -1;
    /** The stats page could not be fetched (bad url, no connection, read failure). */
    private static final int ERROR_IO = -2;
    /** The page is not a stats page: no body of seven comma-separated fields with numbers. */
    private static final int ERROR_BAD_PAGE = -3;

    /** Result of the fetch, called on the main thread. */
    public interface LoadCallback {
        void onLoaded(ShoutcastInfo info);

        /** The fetch of the stream at url failed; code tells how. */
        void onError(String url, int code);
    }

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    public MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // Kept for onPostExecute, which passes the url to onError.
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream url are kept, and its path and query
            // are dropped. A port of -1 gives the protocol's default port.
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            // A SHOUTcast v1 server sends the stream itself, not the page, to a client that is not
            // a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP_STATUS;
                    // The server was reached, so the callback gets empty stats rather than null.
                    return ShoutcastInfo.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        }

        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_BAD_PAGE;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // errorCode stays 0 on success, so onError is sent only after a failure, and always before
        // onLoaded.
        if (errorCode != 0) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The stats in the page's body, or null when it holds none. The song title may contain commas. */
    private static ShoutcastInfo parse(String page) {
        // The lower-case copy is used only to find the tags in any case. The fields are cut from
        // the original page, so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The end tag is searched only after the start tag. indexOf treats a start of -1 as 0, so
        // the start check below is still needed.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 leaves every comma after the sixth in the title: "1,1,5,100,3,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
