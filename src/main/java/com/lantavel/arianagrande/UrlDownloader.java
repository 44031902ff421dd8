/*
 * Streams a URL's body into a ".part" file beside the target. Before reading, it checks the HTTP
 * status and any refused MIME type. Progress goes to an optional listener, which may abort. Only a
 * complete copy is renamed onto the target; an abort deletes the part file and returns normally,
 * with no exception. An HTTP connection is disconnected whichever way the call ends.
 */
package com.lantavel.arianagrande;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a URL into a file. The data goes to a ".part" file first and takes the target's name only
 * when it is complete, so an aborted or failed transfer leaves no partial target behind.
 */
final class UrlDownloader {
    /**
     * Called on the downloading thread: setTotalBytes once before any data, with 0 when the length
     * is unknown, then onProgress each time at least getProgressStep more bytes have been written.
     */
    interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressStep();

        /** Returns true to abort the transfer. */
        boolean onProgress(long writtenBytes);

        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    static void download(final String fromUri, final File target, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
        final URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException(fromUri + ": " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            final String contentType = connection.getContentType();
            // Parameters after the type are dropped and case is folded: "Text/HTML; charset=UTF-8"
            // is checked as "text/html".
            if (contentType != null && unacceptableMimeTypes != null) {
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                }
            }
            if (listener != null) {
                listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            }
            final File partFile = new File(target.getPath() + ".part");
            boolean aborted = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[8192];
                long written = 0;
                // With no listener the first report is never reached, so the loop never touches
                // the null listener.
                long nextReport = listener != null ? listener.getProgressStep() : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (written >= nextReport) {
                        if (listener.onProgress(written)) {
                            aborted = true;
                            break;
                        }
                        // The next report counts from the bytes already written: a step of 100000
                        // with 8192-byte reads first reports at 106496, then at or after 206496.
                        nextReport = written + listener.getProgressStep();
                    }
                }
            }
            // The caller learns of an abort only from its own onProgress answer.
            if (aborted) {
                partFile.delete();
                return;
            }
            // If the plain rename fails, the target is deleted and the rename tried once more; if
            // that fails too, the part file goes and the call throws.
            if (!partFile.renameTo(target) && !(target.delete() && partFile.renameTo(target))) {
                partFile.delete();
                throw new IOException("Unable to write " + target);
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
