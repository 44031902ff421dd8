/*
 * Fetches a stream server's /7.html status page on the AsyncTask background thread and turns its
 * comma list into a LoadResult: the song becomes the title, and the counts, status and bitrate
 * fill its numeric fields. An HTTP error, a body with fewer than seven fields or a non-numeric
 * count, and a read failure each go through error(). error() tells the listener unless the task
 * was cancelled, then returns LoadResult.empty() for the inherited onPostExecute to deliver.
 */
package com.lantavel.arianagrande;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, /7.html, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class PlaylistLoadListener extends TrackInfoLoader<String> {
    public PlaylistLoadListener(final LoadListener listener) {
        super(listener);
    }

    @Override
    protected LoadResult doInBackground(final String... urls) {
        final String url = urls[0];
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any code outside 200 to 299 counts as an HTTP error.
                if (connection.getResponseCode() / 100 != 2) {
                    return error(url, ERROR_HTTP);
                }
                final ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[4096];
                    int count;
                    // Reading stops at end of stream, on cancel, or once 16384 bytes are held; the
                    // size check runs before each read, so up to 4095 more bytes can arrive.
                    while (page.size() < 16384 && (count = in.read(buffer)) != -1 && !isCancelled()) {
                        page.write(buffer, 0, count);
                    }
                }
                final String text = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
                // Tags are stripped first, and the limit of 7 keeps commas inside the song title:
                // "3,1,5,100,2,128,A, B" gives the title "A, B" and a bitrate of 128.
                final String[] fields = text.split(",", 7);
                if (fields.length < 7) {
                    return error(url, ERROR_NOT_A_STATUS_PAGE);
                }
                final LoadResult result = new LoadResult(fields[6].trim());
                result.currentListeners = Integer.parseInt(fields[0].trim());
                result.status = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            return error(url, ERROR_NOT_A_STATUS_PAGE);
        } catch (IOException e) {
            return error(url, ERROR_UNREADABLE);
        }
    }

    /** A cancelled load reports no error: what it read was cut short, not a bad status page. */
    private LoadResult error(final String url, final int code) {
        if (!isCancelled()) {
            listener.onError(url, code);
        }
        return LoadResult.empty();
    }
}
