/*
 * Holds one process-wide registry from key to Downloader and a two-thread pool whose waiting tasks
 * the priority queue orders by Downloader.compareTo.
 */
package com.bralerix.plugin.kika.download;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs downloaders by priority and keeps each under its key until it ends. */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    final Map<String, Downloader> mDownloaders = new HashMap<>();
    private final ThreadPoolExecutor mExecutor =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public Downloader getDownloader(String key) {
        return mDownloaders.get(key);
    }

    public void start(Downloader downloader) {
        mDownloaders.put(downloader.key, downloader);
        // execute queues the Downloader itself, so the queue can compare it; starting a key again
        // replaces its entry, and the older run then leaves that entry in place when it ends.
        mExecutor.execute(downloader);
    }
}
