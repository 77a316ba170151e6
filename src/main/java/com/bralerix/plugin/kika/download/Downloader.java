/*
 * DownloadManager.start registers it under its key and queues it, and run then streams the body in
 * 8 KB chunks on a pool thread. Every progress call and the outcome are posted to the main looper,
 * so listeners get them in order on one thread, all progress before the final success or failed,
 * and the registry entry is gone before that outcome call. Listeners may be added while a download
 * runs but miss the progress posted before.
 */
package com.bralerix.plugin.kika.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Fetches its URL over HTTP to a file and tells its listeners on the main thread. */
public class Downloader implements Runnable, Comparable<Downloader> {

    final String key;
    private final DownloadInfo mInfo;
    private final List<DownloadListener> mListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mPriority;

    public Downloader(String key, String url, String path) {
        this.key = key;
        mInfo = new DownloadInfo(url, path);
    }

    public DownloadInfo getLoadInfo() {
        return mInfo;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void putListener(DownloadListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        mListeners.remove(listener);
    }

    /** Higher priorities run first. */
    @Override
    public int compareTo(Downloader other) {
        // Priorities 5 and 1 give 1 - 5 = -4 for the priority-5 downloader, so it sorts ahead.
        return other.mPriority - mPriority;
    }

    /** Ends in success, or in failed with the HTTP status (0 when there is none). */
    @Override
    public void run() {
        int code = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mInfo.url).openConnection();
            // Read before streaming so a later failure still reports it; for a 404, getInputStream
            // throws and failed gets 404.
            code = connection.getResponseCode();
            long length = connection.getContentLength();
            new File(mInfo.path).getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mInfo.path)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Long math before narrowing: 8192 of 20000 bytes gives 819200 / 20000 = 40;
                    // with no length (-1) it stays 0.
                    final int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    // The percent goes into the shared info only on the main thread, right before
                    // listeners read it.
                    mMainHandler.post(() -> {
                        mInfo.percent = percent;
                        for (DownloadListener listener : mListeners) {
                            listener.processing(mInfo);
                        }
                    });
                }
            }
            end(true, code);
        } catch (IOException e) {
            end(false, code);
        }
    }

    private void end(boolean success, int code) {
        mMainHandler.post(() -> {
            // Only its own entry is removed, so a newer downloader under the same key stays
            // findable.
            if (DownloadManager.getInstance().mDownloaders.get(key) == this) {
                DownloadManager.getInstance().mDownloaders.remove(key);
            }
            for (DownloadListener listener : mListeners) {
                if (success) {
                    listener.success(this, mInfo);
                } else {
                    listener.failed(this, mInfo, code);
                }
            }
        });
    }
}
