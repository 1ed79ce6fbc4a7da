/*
 * Streams an HTTP answer into a file, with progress callbacks and an optional conditional request
 * through ETag. downloadFile is the plain GET form of download. The call blocks, and listener
 * calls happen on the calling thread: onProgress per chunk, then onComplete, or onError on
 * failure. Streams and the connection are closed in finally on every path.
 */
package com.rallano.octopus.sdk.util;

import android.text.TextUtils;

import com.rallano.octopus.sdk.lib.console.ConsoleLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file.
 */
public class DownloadUtils {

    public interface DownloadListener {
        void onProgress(long curLen, long totalLen);

        void onComplete(String savePath);

        void onError(Exception e);
    }

    /** ETag of the copy on disk; replaced by the server's after a download. */
    public static class DownloadInfo {
        public String etag;
    }

    /** GET url into file. listener may be null. */
    public static boolean downloadFile(String url, File file, DownloadListener listener) {
        return download(url, file, listener, null, null);
    }

    /**
     * POSTs postBody when it is non-null, else GETs; sends If-None-Match when info has an etag.
     * 200: the body is written to file, info.etag takes the response's ETag, true. Any other
     * answer (304 too) or an error: false.
     */
    public static boolean download(String url, File file, DownloadListener listener, DownloadInfo info,
                                   String postBody) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s between reads. A timeout throws, is caught below, and gives
            // false plus onError.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // The tag is sent only when non-empty; a null info makes a plain request.
            if (info != null && !TextUtils.isEmpty(info.etag)) {
                conn.setRequestProperty("If-None-Match", info.etag);
            }
            if (postBody != null) {
                // setRequestMethod must precede getOutputStream; the body is UTF-8.
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(postBody.getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                ConsoleLogger.debug("download " + url + " answered " + code);
                // A 304 skips onError, so a listener hears nothing when the copy on disk is
                // current, while other codes report an IOException.
                if (code != HttpURLConnection.HTTP_NOT_MODIFIED && listener != null) {
                    listener.onError(new IOException("HTTP " + code));
                }
                return false;
            }
            // -1 when the server sends no Content-Length, e.g. chunked, or when the length exceeds
            // int range, so onProgress may get a total of -1.
            long total = conn.getContentLength();
            in = conn.getInputStream();
            // A bare relative name has no parent, and the resulting NullPointerException is caught
            // below as a failure.
            file.getParentFile().mkdirs();
            // The file is truncated here, so a transfer that fails later leaves a partial file and
            // keeps the old etag.
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (listener != null) {
                    // Called once per read, e.g. done 8192, then 16384, for full 8 KB chunks.
                    listener.onProgress(done, total);
                }
            }
            out.close();
            // Closed inside try so a flush error counts as failure; setting null stops finally
            // from closing it again.
            out = null;
            if (info != null) {
                // An answer without ETag sets etag to null, so the next call sends no
                // If-None-Match.
                info.etag = conn.getHeaderField("ETag");
            }
            if (listener != null) {
                listener.onComplete(file.getAbsolutePath());
            }
            return true;
        } catch (Exception e) {
            // Exceptions thrown by listener callbacks also land here, so onError can follow
            // onProgress or even onComplete.
            ConsoleLogger.error(e);
            if (listener != null) {
                listener.onError(e);
            }
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
