/*
 * onHandleIntent runs the whole transfer on the service's worker thread and reports each stage
 * through reply. reply builds an intent whose action is BROADCAST plus the stage name and copies
 * every request extra onto it. sendError adds the message, and send hands the intent to
 * LocalBroadcastManager. Receivers tell stages apart by action and match a reply to its request
 * through the echoed extras.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH with HttpURLConnection, one request at a time.
 *
 * Sends DOWNLOADING at the start, PROGRESS as bytes arrive, then DOWNLOADED or ERROR (with
 * ERROR_MESSAGE) as local broadcasts; each carries the request's extras back. The body is written
 * to a ".part" file beside TO_PATH and moved there only once complete, so a failure leaves no
 * partial file at TO_PATH. Without OVERWRITE a file already at TO_PATH is kept and reported as
 * downloaded.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.example.audiocache.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audiocache.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // A null intent has no extras to echo back, so nothing is broadcast for it.
        if (request == null) {
            return;
        }
        // TO_PATH must be present, because new File(null) throws NullPointerException before any
        // broadcast is sent.
        final File toFile = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        send(reply(request, "DOWNLOADING"));
        // In this case a listener sees DOWNLOADING and then DOWNLOADED, with no PROGRESS in
        // between.
        if (toFile.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply(request, "DOWNLOADED"));
            return;
        }
        // The part file sits beside the target, so /x/a.mp3 is written as /x/a.mp3.part first.
        final File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Only 2xx codes count as success. A 404 sends ERROR with a message such as "HTTP 404
            // Not Found", and no file is written.
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased, so
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg". List entries must be lower case
            // to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength returns -1 when the server gives no length, and that -1 is passed
            // on as TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                final byte[] buffer = new byte[8192];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Each read sends one PROGRESS broadcast, and reads are at most 8192 bytes, so
                    // a 1 MB body sends at least 128. PROGRESS_BYTES is the running total.
                    send(reply(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename is turned into an IOException, so it is reported as ERROR like any
            // other transfer failure.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            send(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // This runs on every path. After a successful rename the part file no longer exists,
            // so it only removes what a failed transfer left behind.
            partFile.delete();
        }
    }

    private Intent reply(Intent request, String name) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
