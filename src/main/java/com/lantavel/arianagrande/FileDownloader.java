/*
 * Runs file downloads as queued intent-service work. onHandleIntent reads the source URI, target
 * path and options from each intent's extras. downloadToFile resolves the target file and passes
 * the transfer to UrlDownloader while holding a Wi-Fi lock. Each outcome goes out as a local
 * broadcast carrying the source intent's extras. CANCEL intents are handled in onStartCommand, on
 * the service's main thread, and raise the volatile cancelled flag and the reporter's aborted
 * flag, which the worker thread reads. onCreate must set broadcastManager before any broadcast is
 * sent.
 */
package com.lantavel.arianagrande;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the current download. They are written by the worker thread in
     * onHandleIntent and read by onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy. After downloadToFile returns, onHandleIntent
     * checks it to choose between the CANCELLED and DOWNLOADED broadcasts.
     */
    private volatile boolean cancelled;
    /**
     * Reporter for the current download, replaced for each download; both cancel paths set its
     * aborted flag.
     */
    ProgressReporter progress;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwriting is off. Returns null on null
     * arguments or on an IOException, after sending an ERROR broadcast. An
     * IllegalArgumentException escapes when no filename can be guessed for a directory target.
     */
    private File downloadToFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File targetFile = new File(toPath);
        // A directory target gets a name guessed from fromUri alone, with no content-disposition or
        // MIME type to go on.
        if (targetFile.isDirectory()) {
            String contentDisposition = null;
            String mimeType = null;

            String filename = URLUtil.guessFileName(fromUri, contentDisposition, mimeType);

            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            targetFile = new File(targetFile, filename);
        }

        // An existing file is returned as is, with no DOWNLOADING broadcast and no network use.
        // onHandleIntent then reports it as DOWNLOADED straight away.
        if (!overwriteExisting && targetFile.exists()) {
            return targetFile;
        }

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the single release in the finally block
                // frees it whatever number of acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String toPathFinal;
            try {
                toPathFinal = targetFile.getAbsolutePath();

                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.lantavel.arianagrande.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (sourceIntent != null) {
                    // Source extras are copied first, so the FROM_URI and TO_PATH values put below
                    // replace any keys with the same names.
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }

                broadcastIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lantavel.arianagrande.extra.TO_PATH", toPathFinal);

                broadcastManager.sendBroadcast(broadcastIntent);

                // The reporter gets a copy of the source intent, whose extras go into each
                // PROGRESS broadcast.
                progress = new ProgressReporter(fromUri, new Intent(sourceIntent));
                UrlDownloader.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, progress);

                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            }
        }
        finally {
            // Runs on every exit path, including the return and any thrown exception. The isHeld
            // check skips the release when the acquire failed.
            if(wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.lantavel.arianagrande.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }

        broadcastIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String error, Intent sourceIntent) {
        String action = "com.lantavel.arianagrande.FileDownloader.broadcast.ERROR";

        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }

        broadcastIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.lantavel.arianagrande.extra.ERROR_MESSAGE", error);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the abort so that ProgressReporter.onProgress returns true from now on and
        // onHandleIntent picks the CANCELLED outcome.
        cancelled = true;
        if (progress != null)
            progress.aborted = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL request is handled in onStartCommand; it is no download.
        if ("com.lantavel.arianagrande.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.lantavel.arianagrande.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.lantavel.arianagrande.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.lantavel.arianagrande.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.lantavel.arianagrande.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.lantavel.arianagrande.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the intent sets this extra to false.
        boolean overwriteExisting = intent.getBooleanExtra("com.lantavel.arianagrande.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            final File file = downloadToFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

            // A cancel takes precedence over success, so a file already returned when the flag is
            // seen is still reported as CANCELLED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.lantavel.arianagrande.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lantavel.arianagrande.extra.TO_PATH", file.getAbsolutePath());

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing, so the ERROR broadcast may carry a null
            // fromUri.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.lantavel.arianagrande.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.lantavel.arianagrande.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.lantavel.arianagrande.extra.TIMESTAMP", 0);

                // A timestamp of 0 on either side skips the check. Otherwise a cancel older than
                // the current download is ignored: a cancel at 900 against a current 1000 gives
                // false.
                boolean validTimestamp = true;
                if (timestamp != 0 && this.timestamp != 0) {
                    validTimestamp = timestamp >= this.timestamp;
                }

                // A cancel request without a URI cancels whatever is currently downloading
                if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && validTimestamp)) {
                    // Reached only when the URI is null, or is non-empty, equal to the current one
                    // and timestamp-valid. An empty string cancels nothing.
                    cancelled = true;
                    if (progress != null)
                        progress.aborted = true;
                    broadcastCancelled(this.fromUri, intent);
                    // Stops the service, which leads to onDestroy setting the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still passed on and queued, and onHandleIntent then
        // returns early for CANCEL actions.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Listener given to UrlDownloader for one download. It turns progress callbacks into PROGRESS
     * broadcasts and returns the abort flag on each one.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean aborted;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Report progress every 5% of the total size, but at least every 2 MB
        @Override
        public final int getProgressStep() {
            // A 100 MB total gives 5 MB steps. A 10 MB total gives 0.5 MB, so the 2 MB floor
            // applies. Before setTotalBytes runs, totalBytes is 0 and the step is 2 MB.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long writtenBytes) {
            // Once aborted, broadcasts stop, but each call still returns true to its caller.
            if (!aborted) {
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.lantavel.arianagrande.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (sourceIntent != null) {
                    broadcastIntent.putExtras(sourceIntent.getExtras());
                }

                broadcastIntent.putExtra("com.lantavel.arianagrande.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.lantavel.arianagrande.extra.PROGRESS_BYTES", writtenBytes);
                broadcastIntent.putExtra("com.lantavel.arianagrande.extra.TOTAL_BYTES", this.totalBytes);

                FileDownloader.this.broadcastManager.sendBroadcast(broadcastIntent);
            }

            return aborted;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Also read by getProgressStep, so this value sets the step size used from here on.
            this.totalBytes = totalBytes;
        }
    }
}
